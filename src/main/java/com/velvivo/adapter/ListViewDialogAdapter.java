/*
 * Backs a multi-select dialog list of groups and tracks the chosen ones in a map keyed by group
 * id. The map starts from the groups passed in as already selected. Each row's checkbox edits that
 * map and keeps the dialog's check-all box in step, while selectAll and unseletAll reset the map
 * and redraw. getSelectedGroup reads the map out at the end.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.velvivo.R;
import com.velvivo.dao.Groups;
import com.velvivo.view.dialog.ChoiceGroupsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//群组多选对话框的adapter
public class ListViewDialogAdapter extends BaseAdapter{
	
	protected LayoutInflater mInflater;

	private List<Groups> datas = new ArrayList<Groups>();
	
	private List<Groups> currentSelectedGroup = new ArrayList<Groups>();
	
	/**
	 * Selection keyed by group id, so a group is held at most once; row state and getSelectedGroup
	 * both read from here.
	 */
	private Map<Long, Groups> selectedGroupsMap = new HashMap<Long, Groups>();
	
	CheckBox checkAll;
	
	ChoiceGroupsDialog dialog;
	
	public ListViewDialogAdapter() {
	}
	
	public ListViewDialogAdapter(Context context,List<Groups> selectedGroups,List<Groups> groups,CheckBox checkAll,
			ChoiceGroupsDialog dialog) {
		this.mInflater = LayoutInflater.from(context);
		this.checkAll = checkAll;
		this.datas = groups;
		this.dialog = dialog;
		
		// Seeds the selection; groups sharing an id collapse into one entry.
		for(Groups g:selectedGroups){
			selectedGroupsMap.put(g.getId(), g);
		}
	
	}
	
	/** 全选 **/
	public void selectAll(){
		selectedGroupsMap.clear();
		for(Groups g:datas){
			selectedGroupsMap.put(g.getId(), g);
		}
		// Redraws the rows so each checkbox picks up the new map.
		notifyDataSetChanged();
	}
	
	/** 全不选 **/
	public void unseletAll(){
		selectedGroupsMap.clear();
		
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused. Its checkbox
		// therefore has no listener yet when its initial state is set below, and those setChecked
		// calls do not touch the map.
		final View view = mInflater.inflate(R.layout.dialog_choice_groups_item,
				null);

		TextView groupName = (TextView) view.findViewById(R.id.group_name);
		
		final CheckBox checkbox = (CheckBox) view.findViewById(R.id.group_checkbox);
				
		if(selectedGroupsMap.get(datas.get(position).getId()) != null){
			checkbox.setChecked(true);
			// Check-all turns on only when the selection count equals the list size; it compares
			// counts, not which ids are held.
			if(selectedGroupsMap.size() == datas.size()){
				checkAll.setChecked(true);
			}
		}else {
			checkbox.setChecked(false);
			// Unchecking check-all is wrapped in setNeedCheckAllStatus(false) before and
			// setNeedCheckAllStatus(true) after; keep that order in both places it occurs.
			dialog.setNeedCheckAllStatus(false);
			checkAll.setChecked(false);
			dialog.setNeedCheckAllStatus(true);
		}

		//单项选择监听，同步全选状态
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				//动画
				addAnimation(checkbox);
				
				
				// Every change first plays the scale animation. Checking adds the group only if
				// its id is missing, then turns on check-all once every row is selected;
				// unchecking drops the id and clears check-all.
				if (isChecked) {
					if(selectedGroupsMap.get(datas.get(position).getId()) == null){
						selectedGroupsMap.put(datas.get(position).getId(),datas.get(position));
						if(selectedGroupsMap.size() == datas.size()){
							checkAll.setChecked(true);
						}
					}
				} else {
					selectedGroupsMap.remove(datas.get(position).getId());
					dialog.setNeedCheckAllStatus(false);
					checkAll.setChecked(false);
					dialog.setNeedCheckAllStatus(true);
				}
			}
		});

		groupName.setText(datas.get(position).getName());

		// 点击选择
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//切换checkbox状态，由其监听处理选择
				if (!checkbox.isChecked()) {
					checkbox.setChecked(true);

				} else {
					checkbox.setChecked(false);
				}

			}
		});
		return view;
	}
	
	//选中checkbox时的缩放动画
	private void addAnimation(View view) {
		// Fourteen scale keyframes over 150 ms grow the view from half size to 1.3 and ease it
		// back to 1, on both axes at once.
		float [] values={0.5f ,0.6f ,0.7f ,0.8f ,0.9f ,1f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1f};
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX",values),
                ObjectAnimator.ofFloat(view, "scaleY", values)
        );
        set.setDuration(150);
        set.start();
    }
	
	/**
	 * 获取选择的群组
	 */
	
	public List<Groups> getSelectedGroup(){
		// Builds a fresh list on each call, in HashMap key order, which need not match the order
		// of the rows.
		currentSelectedGroup = new ArrayList<Groups>();
		Set<Long> set = selectedGroupsMap.keySet();
		for(Long id:set){
			currentSelectedGroup.add(selectedGroupsMap.get(id));
		}
		return currentSelectedGroup;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    if (observer != null) {
	    	super.unregisterDataSetObserver(observer);
	    }
	}
	

}
