/*
 * Feeds a single-choice picture grid whose first tile is the camera and whose other tiles show
 * local pictures through ImageLoader. Positions are shifted by one against the list, so position n
 * shows list item n - 1, and getCount and getItem allow for the camera slot. Photo tiles carry
 * their path as tag and send taps to the host's listener, while the camera tile lets taps through
 * to the grid. The tile size is computed once, in pixels, from the screen density.
 */
package com.velvivo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velvivo.R;
import com.velvivo.bean.ImageItem;

import java.util.List;

/**
 * Single-choice picture grid. Position 0 is the camera tile (the host's item click handles it);
 * every other tile carries its picture path as tag and reports a tap to the click listener given
 * by the host.
 */
public class ShowImageSingleSelectChildAdapter extends BaseAdapter {

	private List<ImageItem> list;
	protected LayoutInflater mInflater;
	private View.OnClickListener clickListener;
	/**
	 * Tile side in pixels, computed in the constructor from standard (in dp) and the density.
	 */
	private int finalDimens = 0;
	private int standard = 113;
	DisplayImageOptions options;

	public ShowImageSingleSelectChildAdapter(Context context, List<ImageItem> list, View.OnClickListener clickListener) {
		this.list = list;
		this.clickListener = clickListener;
		mInflater = LayoutInflater.from(context);

		// Tiles are 113dp square, with the density truncated as in the multi-choice grid.
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		// 2.5 is raised to 3.0 before the cast, and (int) applies to density alone. So 1.5 gives 1
		// × 113 = 113 px, 2.0 gives 226 px and 2.5 gives 3 × 113 = 339 px.
		if (density == 2.5f) {
			density = 3.0f;
		}
		finalDimens = (int) density * standard;

		// Pictures are cached on disk but not in memory, decoded as RGB_565 and downsampled by an
		// integer factor, with placeholders for loading, empty and failed loads.
		// resetViewBeforeLoading clears a recycled tile before its new picture arrives.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.load_image_bg)
				.showImageForEmptyUri(R.drawable.no_local_picture).showImageOnFail(R.drawable.no_local_picture)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public void updateDatas(List<ImageItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// 增加一个拍照图片
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the camera slot and has no item, so it returns null. Position 3 maps to
		// list index 2.
		if (position == 0) {
			return null;
		}
		return list.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_show_photo_single_select_grid_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.child_image);
			// Both the picture and the camera layout get the square size only on inflation;
			// recycled tiles keep it.
			viewHolder.mImageView.setLayoutParams(new FrameLayout.LayoutParams(finalDimens, finalDimens));
			viewHolder.cameraLayout = (RelativeLayout) convertView.findViewById(R.id.camera);
			viewHolder.cameraLayout.setLayoutParams(new FrameLayout.LayoutParams(finalDimens, finalDimens));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (position > 0) {
			ImageItem item = list.get(position - 1);
			// Hidden on every photo tile because a recycled camera tile may still show it.
			viewHolder.cameraLayout.setVisibility(View.GONE);
			// The path in the tag tells the shared click listener which picture was tapped.
			// Setting the listener also makes the view clickable again after it served as the
			// camera tile.
			viewHolder.mImageView.setTag(item.imagePath);
			viewHolder.mImageView.setOnClickListener(clickListener);
			ImageLoader.getInstance().displayImage("file://" + item.imagePath, viewHolder.mImageView, options);
		} else {
			// The camera tile must let the tap through to the grid's item click.
			viewHolder.mImageView.setOnClickListener(null);
			// Removing the listener does not turn clickable off, so it is cleared here; otherwise
			// the image would take the tap away from the grid. The tag is reset so no stale path
			// remains.
			viewHolder.mImageView.setClickable(false);
			viewHolder.mImageView.setTag(null);
			viewHolder.mImageView.setImageResource(R.drawable.no_local_picture);
			viewHolder.cameraLayout.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public static class ViewHolder {
		public ImageView mImageView;
		public RelativeLayout cameraLayout;
	}
}
