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
 * Picture grid of a notice, homework or post. The hosts set the column count (1 to 3) and the
 * click handling; this only draws the square tiles. A single picture gets a bigger tile.
 */
public class ImageGridAdapter extends BaseAdapter {

	private String[] urls;
	private LayoutInflater inflater;
	private int finalDimens;

	/**
	 * urls are full addresses, or local paths for a post that is not uploaded yet.
	 */
	public ImageGridAdapter(String[] urls, Context context) {
		this.urls = urls;
		inflater = LayoutInflater.from(context);
		// Three tiles with the avatar column beside them fill about the screen width.
		if (urls.length == 1) {
			finalDimens = DensityUtil.getWidthPixels(context) / 2;
		} else {
			finalDimens = (DensityUtil.getWidthPixels(context) - DensityUtil.dip2px(context, 90)) / 3;
		}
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image_grid_item_iv);
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(finalDimens, finalDimens));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(toUri(urls[position]), holder.image);
		return convertView;
	}

	/**
	 * A path without a scheme is a local file.
	 */
	static String toUri(String url) {
		if (url != null && !url.contains("://")) {
			return "file://" + url;
		}
		return url;
	}

	class ViewHolder {
		ImageView image;
	}
}
