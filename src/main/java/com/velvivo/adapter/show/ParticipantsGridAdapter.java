package com.velvivo.adapter.show;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.util.StringUtil;
import com.velvivo.view.RoundImageView;

/**
 * Avatars of the people who took part in a share or homework thread, in the order of the
 * participants list, so a grid position is also the participant's index.
 */
public class ParticipantsGridAdapter extends BaseAdapter {

	private String[] icons;
	private LayoutInflater inflater;

	/**
	 * icons are avatar names on the image host; an empty one shows the default avatar.
	 */
	public ParticipantsGridAdapter(String[] icons, Context context) {
		this.icons = icons;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return icons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoundImageView icon;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.participants_grid_item, parent, false);
			icon = (RoundImageView) convertView.findViewById(R.id.participant_icon);
			convertView.setTag(icon);
		} else {
			icon = (RoundImageView) convertView.getTag();
		}
		if (!StringUtil.isEmptyOrCharNull(icons[position])) {
			ImageLoader.getInstance().displayImage("http://image.example/" + icons[position], icon);
		} else {
			icon.setImageResource(R.drawable.avatar_default);
		}
		return convertView;
	}
}
