/*
 * Shows one day's lessons for a student, split into a morning list and an afternoon list. initView
 * loads the lessons for the date and student set through setDateAndStudentId, splits them by the
 * hour of their begin time, and sorts each half with LessonCompare. Each half is then bound to its
 * own DayScheduleAdapter, or replaced by a no-class tip when it is empty. Tapping a row opens the
 * lesson detail screen and passes the lesson and the student id.
 */
package com.velvivo.fragment.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.activity.ClassScheduleDetailActivity;
import com.velvivo.dao.Course;
import com.velvivo.dao.Lesson;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.CourseDBHelper;
import com.velvivo.util.db.LessonDBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DayScheduleFragment extends Fragment {
	
	private View baseView;
	private Date date;
	private ListView amList;
	private ListView pmList;
	private TextView amTips;
	private TextView pmTips;
	/**
	 * Stays 0 unless setDateAndStudentId supplies a value.
	 */
	private long studentId = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.fragment_day_schedule, null);
		initView();
		return baseView;
	}
	
	/**
	 * Must be called before the view is created, because initView reads both values once during
	 * onCreateView.
	 */
	public void setDateAndStudentId(Date date, long studentId) {
		this.date = date;
		this.studentId = studentId;
	}

	public void initView() {
		amTips = (TextView)baseView.findViewById(R.id.am_no_class_tip);
		pmTips = (TextView)baseView.findViewById(R.id.pm_no_class_tip);
		pmList = (ListView)baseView.findViewById(R.id.pm_list);
		amList = (ListView)baseView.findViewById(R.id.am_list);
		// The same loaded list is filtered twice, once for the morning list and once for the
		// afternoon list.
		List<Lesson> lessons = LessonDBHelper.getLessons(date, studentId);
		final List<Lesson> amLessons = getAmLessons(lessons);
		// An empty half hides its list and shows its tip instead, so each half always shows
		// exactly one of the two.
		if (amLessons == null || amLessons.size() == 0) {
			amList.setVisibility(View.GONE);
			amTips.setVisibility(View.VISIBLE);
		}else {
			amList.setVisibility(View.VISIBLE);
			amTips.setVisibility(View.GONE);
			DayScheduleAdapter amAdapter = new DayScheduleAdapter(amLessons, getActivity());
			amList.setAdapter(amAdapter);
			amList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent i = new Intent(getActivity(), ClassScheduleDetailActivity.class);
					// The position indexes the sorted amLessons list that backs the adapter, so
					// the row tapped is the lesson sent. The lesson is passed as a Serializable
					// extra.
					i.putExtra("lesson", (Serializable)amLessons.get(position));
					i.putExtra("studentId", studentId);
					startActivity(i);
					getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}});
		}
		
		final List<Lesson> pmLessons = getPmLessons(lessons);
		if (pmLessons == null || pmLessons.size() == 0) {
			pmList.setVisibility(View.GONE);
			pmTips.setVisibility(View.VISIBLE);
		}else {
			pmList.setVisibility(View.VISIBLE);
			pmTips.setVisibility(View.GONE);
			DayScheduleAdapter pmAdapter = new DayScheduleAdapter(pmLessons, getActivity());
			pmList.setAdapter(pmAdapter);
			pmList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent i = new Intent(getActivity(), ClassScheduleDetailActivity.class);
					i.putExtra("lesson", (Serializable)pmLessons.get(position));
					i.putExtra("studentId", studentId);
					startActivity(i);
					getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}});
		}
	}
	
	class DayScheduleAdapter extends BaseAdapter {

		private Context context;
		private List<Lesson> lessons;
		
		public DayScheduleAdapter(List<Lesson> lessons, Context context) {
			this.lessons = lessons;
			this.context = context;
		}
		@Override
		public int getCount() {
			return lessons.size();
		}

		@Override
		public Object getItem(int position) {
			return lessons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Lesson lesson = lessons.get(position);
			ViewHolder h;
			// A recycled row reuses the ViewHolder stored in its tag, so the findViewById lookups
			// run only when a row is first inflated.
			if (convertView == null) {
				h = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.day_class_schedule_list_item, null);
				h.startTime = (TextView)convertView.findViewById(R.id.start_time);
				h.endTime = (TextView)convertView.findViewById(R.id.end_time);
				h.lessonAddress = (TextView)convertView.findViewById(R.id.lesson_address);
				h.lessonName = (TextView)convertView.findViewById(R.id.lesson_name);
				h.className = (TextView)convertView.findViewById(R.id.class_name);
				convertView.setTag(h);
			}else {
				h = (ViewHolder)convertView.getTag();
			}
			h.startTime.setText(lesson.getBeginTime());
			h.endTime.setText(lesson.getEndTime());
			String address;
			// Falls back to the text meaning "no address filled in" when the address is empty or
			// the string "null".
			if (StringUtil.isEmptyOrCharNull(lesson.getAddress())) {
				address = "未填写地址";
			}else {
				address = lesson.getAddress();
			}
			h.lessonAddress.setText(address);
			// A database lookup runs every time a row is bound. The class name is cleared when no
			// course exists for the lesson.
			Course c = CourseDBHelper.getCourseByLessonId(lesson.getId());
			if (c != null) {
				h.className.setText(c.getClazzName());
			}else {
				h.className.setText("");
			}
			h.lessonName.setText(lesson.getLessonName());
			return convertView;
		}
		
		class ViewHolder {
			TextView startTime, endTime, lessonName, className, lessonAddress;
		}
		
	}
	
	private List<Lesson> getAmLessons(List<Lesson> lessons) {
		List<Lesson> amLessons = new ArrayList<Lesson>();
		for (Lesson l : lessons) {
			// Expects begin times with a two-digit hour, such as "09:30". An hour of 12 or less
			// counts as morning, so "12:30" goes here and "13:00" goes to the afternoon. A time
			// like "9:30" would fail to parse.
			if (Integer.parseInt(l.getBeginTime().substring(0, 2)) <= 12) {
				amLessons.add(l);
			}
		}
		Collections.sort(amLessons, new LessonCompare());
		return amLessons;
	}
	
	private List<Lesson> getPmLessons(List<Lesson> lessons) {
		List<Lesson> pmLessons = new ArrayList<Lesson>();
		for (Lesson l : lessons) {
			if (Integer.parseInt(l.getBeginTime().substring(0, 2)) > 12) {
				pmLessons.add(l);
			}
		}
		Collections.sort(pmLessons, new LessonCompare());
		return pmLessons;
	}
	
	class LessonCompare implements Comparator<Lesson> {
		@Override
		public boolean equals(Object object) {
			return false;
		}
		@Override
		public int compare(Lesson lhs, Lesson rhs) {
			// Splits "HH:MM" on the colon and compares hours first, then minutes. For example,
			// "09:05" against "09:30" has equal hours and 5 < 30, so the result is -1 and 09:05
			// sorts first.
			String[] start = lhs.getBeginTime().split(":");
			int startH = Integer.parseInt(start[0]);
			int startM = Integer.parseInt(start[1]);
			String[] start1 = rhs.getBeginTime().split(":");
			int startH1 = Integer.parseInt(start1[0]);
			int startM1 = Integer.parseInt(start1[1]);
			int result = 0;
			if (startH == startH1) {
				if (startM == startM1) {
					result = 0;
				}else if (startM > startM1) {
					result = 1;
				}else {
					result = -1;
				}
			}else if (startH > startH1) {
				result = 1;
			}else {
				result = -1;
			}
			return result;
		}
		
	}

}
