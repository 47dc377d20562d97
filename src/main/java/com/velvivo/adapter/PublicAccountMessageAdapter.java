/*
 * Lists public account messages, showing each one's title, summary, display date and cover image.
 * A detail link opens the message content in WebViewActivity. The list is swapped in by setData,
 * and rows reuse their views through ViewHolder.
 */
package com.velvivo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.activity.WebViewActivity;
import com.velvivo.dao.PublicAccountMessage;
import com.velvivo.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountMessageAdapter extends BaseAdapter {

	private Context context;
	
	private List<PublicAccountMessage> messages = new ArrayList<PublicAccountMessage>();
	
	public PublicAccountMessageAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the list the adapter reads from, so changes made through it show after the next
	 * notify.
	 */
	public List<PublicAccountMessage> getData() {
		return this.messages;
	}
	
	/**
	 * Replaces the list by reference and does not call notifyDataSetChanged itself.
	 */
	public void setData(List<PublicAccountMessage> messages) {
		this.messages = messages;
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PublicAccountMessage message = messages.get(position);
		ViewHolder h;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.public_account_message_list_item, null);
			h.content = (TextView) convertView.findViewById(R.id.content);
			h.coverImage = (ImageView) convertView.findViewById(R.id.cover_image);
			h.date = (TextView) convertView.findViewById(R.id.date);
			h.detail = (TextView) convertView.findViewById(R.id.detail);
			h.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		
		h.title.setText(message.getTitle());
		h.content.setText(message.getSummary());
		// Expects a non-null create date; its millisecond time is formatted by DateUtils.
		h.date.setText(DateUtils.toSimpleDisplayTime(message.getCreateDate().getTime()));
		// The cover and content addresses are the message's stored names appended to a fixed image
		// host prefix.
		ImageLoader.getInstance().displayImage("http://img.example/" + message.getCoverPicture(), h.coverImage);
		
		// A new click listener is bound on every call, so a recycled detail view opens the message
		// at its current position.
		h.detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, WebViewActivity.class);
				i.putExtra("url", "http://img.example/" + message.getContentUrl());
				i.putExtra("title", message.getTitle());
				// The context must be an Activity, because it is cast after the start call to set
				// the zoom-in and fade-out transition.
				context.startActivity(i);
				((Activity)context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		
		return convertView;
	}
	
	class ViewHolder {
		TextView title;
		TextView content;
		TextView date;
		TextView detail;
		ImageView coverImage;
	}

}
