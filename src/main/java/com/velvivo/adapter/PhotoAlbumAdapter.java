/*
 * Fills the gallery's album list from ImageBucket objects. Each row shows the folder name, its
 * picture count in parentheses, and the first picture as cover, loaded from a local file through
 * ImageLoader. Rows reuse their child views through a ViewHolder kept in the view's tag.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.bean.ImageBucket;
import com.velvivo.bean.ImageItem;
import com.velvivo.util.StringUtil;

import java.util.List;

/**
 * Album list of the gallery: one row per folder, with its first picture as cover, its name and
 * its picture count.
 */
public class PhotoAlbumAdapter extends BaseAdapter {

	private List<ImageBucket> list;
	private LayoutInflater mInflater;

	public PhotoAlbumAdapter(Context context, List<ImageBucket> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view comes in. A recycled view brings its holder
		// in the tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_album_list_item, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.album_cover);
			holder.name = (TextView) convertView.findViewById(R.id.album_name);
			holder.count = (TextView) convertView.findViewById(R.id.album_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageBucket bucket = list.get(position);
		holder.name.setText(bucket.bucketName);
		// A bucket with a count of 12 shows "(12)".
		holder.count.setText("(" + bucket.count + ")");
		// Every field is set on each call because a recycled row still shows the previous bucket.
		// A null or empty picture list falls back to the no-picture image.
		if (bucket.imageList != null && bucket.imageList.size() > 0) {
			// The gallery's thumbnail is used when it has one, the picture itself otherwise.
			ImageItem first = bucket.imageList.get(0);
			String path = StringUtil.isEmptyOrCharNull(first.thumbnailPath) ? first.imagePath : first.thumbnailPath;
			ImageLoader.getInstance().displayImage("file://" + path, holder.cover);
		} else {
			holder.cover.setImageResource(R.drawable.no_local_picture);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
