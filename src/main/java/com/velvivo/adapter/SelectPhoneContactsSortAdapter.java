package com.velvivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.bean.SortModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone contacts sorted by pinyin letter, each with an add button. The model's content is the
 * phone number. familyContacts maps a phone number to its invitation state: 0 waits for the other
 * side, 3 is already in the family; any other number can be invited.
 */
public class SelectPhoneContactsSortAdapter extends BaseAdapter {

	private List<SortModel> list;
	private Context mContext;
	private Map<String, Integer> familyContacts = new HashMap<String, Integer>();
	private OnSelectedListener selectedListener;

	public interface OnSelectedListener {
		void onSelected(String phone, String name, ViewHolder v);
	}

	public SelectPhoneContactsSortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public void setFamilyContacts(Map<String, Integer> familyContacts) {
		this.familyContacts = familyContacts;
	}

	public void setSelectedListener(OnSelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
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
		final ViewHolder viewHolder;
		final SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.select_phone_contacts_sort_item, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.sort_item_name);
			viewHolder.tvPhone = (TextView) view.findViewById(R.id.sort_item_content);
			viewHolder.add = (TextView) view.findViewById(R.id.accept);
			viewHolder.tips = (TextView) view.findViewById(R.id.tips);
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
		viewHolder.tvPhone.setText(mContent.getContent());

		Integer state = familyContacts == null ? null : familyContacts.get(mContent.getContent());
		if (state != null && state.intValue() == 0) {
			viewHolder.add.setVisibility(View.GONE);
			viewHolder.tips.setVisibility(View.VISIBLE);
			viewHolder.tips.setText("等待验证");
		} else if (state != null && state.intValue() == 3) {
			viewHolder.add.setVisibility(View.GONE);
			viewHolder.tips.setVisibility(View.VISIBLE);
			viewHolder.tips.setText("已添加");
		} else {
			// No invitation yet (or one in another state): the number can be invited.
			viewHolder.tips.setVisibility(View.GONE);
			viewHolder.add.setVisibility(View.VISIBLE);
			viewHolder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedListener != null) {
						selectedListener.onSelected(mContent.getContent(), mContent.getName(), viewHolder);
					}
				}
			});
		}
		return view;
	}

	public static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		TextView tvPhone;
		public TextView add;
		public TextView tips;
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
