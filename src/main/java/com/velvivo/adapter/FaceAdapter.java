package com.velvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvivo.R;
import com.velvivo.bean.ChatFace;

import java.util.List;

/**
 * One page of the emoji panel. Items are shown by their drawable id; padding items (id 0) stay
 * blank, and the delete key is an item whose id is the delete icon.
 */
public class FaceAdapter extends BaseAdapter {

	private List<ChatFace> data;
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<ChatFace> list) {
		this.inflater = LayoutInflater.from(context);
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatFace emoji = data.get(position);
		ImageView face;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_face_item, parent, false);
			face = (ImageView) convertView.findViewById(R.id.face_item_iv);
			convertView.setTag(face);
		} else {
			face = (ImageView) convertView.getTag();
		}
		if (emoji.getId() == 0) {
			face.setImageDrawable(null);
		} else {
			face.setImageResource(emoji.getId());
		}
		return convertView;
	}
}
