/*
 * Feeds a picture grid with one tile per selected local file path, followed by an add tile. The
 * tile size is fixed at construction from the screen density, and the add tile is hidden once six
 * pictures are selected.
 */
package com.velvivo.adapter.show;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPictureGridAdapter extends BaseAdapter {
	private List<String> paths = new ArrayList<String>();
	private LayoutInflater inflater;
	private SelectPictureGridAdapter adapter;
	private boolean shape;
	private Context context;
	private float density = 0F;// 像素密度
	private int finalDimens = 0;
	/**
	 * Base tile size, multiplied by the screen density to get pixels.
	 */
	private int standard = 80;

	public List<String> getPaths() {
		return paths;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	/**
	 * The context must be an Activity, because the display metrics are read through its window
	 * manager.
	 */
	public SelectPictureGridAdapter(Context context) {
		super();
		this.context = context;
		adapter = this;
		inflater = LayoutInflater.from(context);
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		density = metric.density;
		// A density of 2.5 is raised to 3.0 before sizing.
		if (density == 2.5F) {
			density = 3.0F;
		}
		// The cast applies to density alone, so its fraction is dropped before multiplying:
		// density 3.0 gives 240 pixels, and density 1.5 gives 1 × 80 = 80.
		finalDimens = (int) density * standard;
	}

	@Override
	public int getCount() {
		// One extra slot for the add tile, so an empty path list still shows one tile.
		return paths.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call; convertView is never reused.
		View view = inflater.inflate(R.layout.select_picture_grid_item,
				parent, false);
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) view.findViewById(R.id.item_grid_image);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				finalDimens, finalDimens);
		holder.image.setLayoutParams(ll);
		// The tile after the last path is the add tile. With six paths it sits at position 6 and
		// is hidden, so six is the most pictures the grid offers.
		if (position == paths.size()) {// 添加按钮
			holder.image.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.show_image_add));
			if (position == 6) {// 最大数置空
				holder.image.setVisibility(View.GONE);
			}
		} else {
			String sdCardPrefix = "file://";
			String url = sdCardPrefix + paths.get(position);
			ImageLoader.getInstance().displayImage(url, holder.image);
		}
		return view;
	}

	public class ViewHolder {
		public ImageView image;
	}
}
