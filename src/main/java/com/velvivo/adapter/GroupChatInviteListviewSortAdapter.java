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
import com.velvivo.bean.SortModel;
import com.velvivo.util.StringUtil;

import java.util.List;

/**
 * Contacts to invite into a new group chat, sorted by pinyin letter. The first row of each letter
 * shows the letter as a header; the mark on the right shows the model's selected flag.
 */
public class GroupChatInviteListviewSortAdapter extends BaseAdapter {

	private List<SortModel> list;
	private Context mContext;

	public GroupChatInviteListviewSortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Redraws after a model's selected flag was changed elsewhere (the avatar strip). The rows hold
	 * the same model objects, so the new flag is already in place.
	 */
	public void someItemChange(SortModel model) {
		notifyDataSetChanged();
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
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder;
		final SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.group_chat_invite_sort_item, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.avatar = (ImageView) view.findViewById(R.id.sort_item_avatar);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.sort_item_name);
			viewHolder.tvContent = (TextView) view.findViewById(R.id.sort_item_content);
			viewHolder.selectMark = (ImageView) view.findViewById(R.id.sort_item_select);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The row that starts a letter's block shows the letter.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvTitle.setText(mContent.getName());
		viewHolder.tvContent.setText(StringUtil.getTextWithDefaultValue(mContent.getContent(), ""));
		if (!StringUtil.isEmptyOrCharNull(mContent.getImage())) {
			ImageLoader.getInstance().displayImage("http://image.example/" + mContent.getImage(), viewHolder.avatar);
		} else {
			viewHolder.avatar.setImageResource(R.drawable.avatar_default);
		}
		if (mContent.isSelected()) {
			viewHolder.selectMark.setImageResource(R.drawable.selected_group_icon);
		} else {
			viewHolder.selectMark.setImageResource(R.drawable.select_group_icon);
		}
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		ImageView avatar;
		TextView tvTitle;
		TextView tvContent;
		ImageView selectMark;
	}

	/**
	 * The char code of the first letter of the row's sort letters, e.g. 'Z' for "Z".
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * The first row whose sort letter is section, or -1 when none.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
}
