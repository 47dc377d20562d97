/*
 * Backs a single-choice dialog list of groups in which only groups found in managerGroups can be
 * picked. Picking a row stores it as currentSelectedGroup and calls notifyDataSetChanged. Each
 * redraw then checks that row's radio button and unchecks the others. Rows outside managerGroups
 * show an inactive button that undoes any check and shows a toast. getSelectedGroup returns the
 * pick, or null before one is made.
 */
package com.velvivo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.dao.Groups;
import com.velvivo.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class ListViewSingleChoiceDialogAdapter extends BaseAdapter{
	
	protected LayoutInflater mInflater;

	private List<Groups> datas = new ArrayList<Groups>();
	
	/**
	 * The chosen group; null until a selectable row is checked.
	 */
	private Groups currentSelectedGroup;
	
	/**
	 * Groups that may be picked; membership is tested with List.contains, so it depends on how
	 * Groups defines equality.
	 */
	private List<Groups> managerGroups;

	private Context context;
	
	public ListViewSingleChoiceDialogAdapter() {
	}
	
	public ListViewSingleChoiceDialogAdapter(Context context,List<Groups> managerGroups,List<Groups> groups) {

		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.managerGroups = managerGroups;
		this.datas = groups;
	
	}
	

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	final Groups group = datas.get(position);
	ViewHolder viewHolder;

		// Rows are recycled through ViewHolder, so the drawable, listener and checked state are
		// set again for each position below.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.dialog_single_choice_groups_item, null);
			viewHolder = new ViewHolder();
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
			viewHolder.radioButton = (RadioButton) convertView
					.findViewById(R.id.group_radio);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
			
		if (managerGroups.contains(group)) {
			viewHolder.radioButton.setButtonDrawable(R.drawable.radio_selector);
			// A fresh listener bound to this position's group replaces any listener left on the
			// recycled button.
			viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@SuppressLint("ShowToast")
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (managerGroups.contains(group) && isChecked) {
						currentSelectedGroup = group;
						notifyDataSetChanged();
					}
					
				}
			});
		} else {
			
			//添加CheckBox的灰色状态下的点击/每点击一次，都会弹出一个Toast提示
			viewHolder.radioButton.setButtonDrawable(R.drawable.radiobutton_inactive);
			// Cleared before the new listener is attached; any listener left from a recycled row
			// ignores an uncheck, so no toast appears here.
			viewHolder.radioButton.setChecked(false);
			viewHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) return;
					// The check is reverted at once, so a row outside managerGroups never stays
					// checked.
					buttonView.setChecked(false);
					CustomToast.showToast(context, "您没有权限选择该亲友圈", 1);
				}
			});
		}

		viewHolder.groupName.setText(group.getName());
		
		// Until a group is picked, no row's checked state is touched here. Once one is, the
		// matching row is checked and the rest are cleared. Checking it runs the listener attached
		// above, which stores the same group and redraws once more.
		if (currentSelectedGroup != null) {
			if (group.getId() ==currentSelectedGroup.getId()) {
				if (!viewHolder.radioButton.isChecked()) {
					viewHolder.radioButton.setChecked(true);
				}
			}else {
				if (viewHolder.radioButton.isChecked()) {
					viewHolder.radioButton.setChecked(false);
				}
			}
		}
		
		
		return convertView;
	}
	
	
	public Groups getSelectedGroup(){
		return currentSelectedGroup;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    if (observer != null) {
	    	super.unregisterDataSetObserver(observer);
	    }
	}
	

	class ViewHolder {

		TextView groupName;
		RadioButton radioButton;

	}
	

}
