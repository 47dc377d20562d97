/*
 * Lists the schedules the user can open. These are the followed students of the current user, read
 * from the local database, plus a leading "my schedule" entry when GroupDBHelper.getMyClassGroups
 * returns any groups. Tapping an entry starts ClassScheduleActivity. For a student it passes the
 * student's uniqueId as the studentId extra; for the leading entry it passes no extra, so that
 * activity loads the user's own schedule. When there is nothing to list, the list is hidden and a
 * tips view is shown instead.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Groups;
import com.velvivo.dao.Student;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.GroupDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.RoundImageView;

import java.util.List;

public class ClassScheduleChoiceActivity extends BaseActivity{

	private List<Student> students;
	private ListView list;
	private TextView tips;
	private ActionBarView titleBarView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_schedule_choice);
		initTitleView();
		initView();
		
	}
	
	private void initTitleView(){
		titleBarView=(ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText("请选择");
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
				
			}
		});
		titleBarView.setLeftIcon(R.drawable.back);
	}
	
	private void initView(){
		students = StudentDBHelper.getFcousStudents(VelvivoApp.getCurrentUserId());
		List<Groups> manageGroups = GroupDBHelper.getMyClassGroups();
		if(manageGroups != null && manageGroups.size()>0){
			// A synthetic Student with type 2 marks the own-schedule row. It uses the current
			// user's own picture and is inserted at position 0 so it shows first.
			Student s = new Student();
			s.setType(2);
			s.setUserName("我的课表");
			s.setUniqueId(1L);
			s.setPicture(ContactsCache.getSelf().getPicture());
			students.add(0, s);
		}
		list = (ListView)findViewById(R.id.list);
		tips = (TextView)findViewById(R.id.tips);
		// This is reached only when there are neither followed students nor managed groups.
		if(students == null || students.size() == 0){
			list.setVisibility(View.GONE);
			tips.setVisibility(View.VISIBLE);
		}else {
			list.setAdapter(new BabyAdapter());
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Student s = students.get(position);
					// The type-2 row sends no studentId, so ClassScheduleActivity reads the
					// default 0 and requests the user's own lessons.
					if(s.getType() == 2){
						Intent i = new Intent(ClassScheduleChoiceActivity.this.getApplicationContext(), ClassScheduleActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					}else{
						Intent i = new Intent(ClassScheduleChoiceActivity.this.getApplicationContext(), ClassScheduleActivity.class);
						i.putExtra("studentId", s.getUniqueId());
						startActivity(i);
						overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					}
					
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
	/**
	 * Reads the activity's students list directly, so row positions match the indices used by the
	 * click listener.
	 */
	class BabyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return students.size();
		}

		@Override
		public Object getItem(int position) {
			return students.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when there is no recycled view, and caches its child views in a
			// holder kept as the view's tag.
			if(convertView == null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.class_schedule_choice_item, null);
				holder = new ViewHolder();
				holder.avatar = (RoundImageView)convertView.findViewById(R.id.avatar);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			if(!StringUtil.isEmptyOrCharNull(students.get(position).getPicture())){
				ImageLoader.getInstance().displayImage("http://image.example-host.example/"+students.get(position).getPicture(), holder.avatar);
			}else{
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.chat_baby_icon, holder.avatar);
			}
			holder.name.setText(students.get(position).getUserName());
			// Hides the divider on the last row only.
			if(position == students.size()-1){
				holder.line.setVisibility(View.GONE);
			}else{
				holder.line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder{
			RoundImageView avatar;
			TextView name;
			View line;
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if(observer != null){
				super.unregisterDataSetObserver(observer);
			}
		}
	}
}
