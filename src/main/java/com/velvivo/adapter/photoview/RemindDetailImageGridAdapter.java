package com.velvivo.adapter.photoview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.util.DensityUtil;

/**
 * Pictures of the subject quoted in a reminder's detail: small square tiles, display only (a tap
 * on the subject opens its own detail screen).
 */
public class RemindDetailImageGridAdapter extends BaseAdapter {

	private String[] urls;
	private LayoutInflater inflater;
	private int finalDimens;

	public RemindDetailImageGridAdapter(String[] urls, Context context) {
		this.urls = urls;
		inflater = LayoutInflater.from(context);
		// The quoted subject sits in an indented box, so the tiles are a bit smaller than in the
		// feed.
		finalDimens = (DensityUtil.getWidthPixels(context) - DensityUtil.dip2px(context, 120)) / 3;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_grid_item, parent, false);
			image = (ImageView) convertView.findViewById(R.id.image_grid_item_iv);
			image.setLayoutParams(new LinearLayout.LayoutParams(finalDimens, finalDimens));
			convertView.setTag(image);
		} else {
			image = (ImageView) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(urls[position], image);
		return convertView;
	}
}
