/*
 * Shows the details of one Lesson, passed as a serializable extra: its name, its address, its
 * teachers from LessonDBHelper and its course's date span from CourseDBHelper. With studentId 0
 * (own schedule), the screen offers an attendance button that opens AttendanceActivity. Otherwise
 * it offers a leave button that opens LeaveApplyActivity with the student, the lesson's start and
 * end times and the lesson id. Exceptions during title and view setup are reported to AVAnalytics
 * instead of ending the activity.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.dao.Course;
import com.velvivo.dao.Lesson;
import com.velvivo.dao.Student;
import com.velvivo.dao.TeacherLessonRel;
import com.velvivo.util.DateUtils;
import com.velvivo.util.db.CourseDBHelper;
import com.velvivo.util.db.LessonDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;

import java.util.Date;
import java.util.List;

public class ClassScheduleDetailActivity extends BaseActivity {
	Button leave;
	Button attendance;
	
	private TextView lessonName;
	private TextView lessonAddress;
	private TextView lessonCount;// 课时安排
	private TextView lessonTeacher;
	private TextView lessonWeek;
	
	private Lesson lesson;
	private Course course;
	
	private long studentId;
	private ActionBarView title;
	
	/**
	 * Pattern used for the course's first and last dates in getCourseWeek.
	 */
	private String default_format = "yyyy年MM月dd日";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_class_schedule_detail);
		// The lesson extra is required: the course lookup below and every view call read it.
		lesson = (Lesson)getIntent().getSerializableExtra("lesson");
		studentId = getIntent().getLongExtra("studentId", 0);
		// getLessonId is used as the course key here, and the attendance button also sends it
		// under courseId.
		course = CourseDBHelper.getCourse(lesson.getLessonId());
		
		try {
			initTitle();
			initView();
		} catch (Exception e) {
			AVAnalytics.onError(this, e.getMessage());
		}
		
	}
	
	private void initTitle(){
		title = (ActionBarView)findViewById(R.id.title_bar);
		title.setTitleText(lesson.getLessonName());
		title.setLeft(R.drawable.back, R.string.back);
		title.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClassScheduleDetailActivity.this.finish();
				ClassScheduleDetailActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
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
	private void initView(){
		lessonName = (TextView)findViewById(R.id.lesson_name);
		lessonAddress = (TextView)findViewById(R.id.lesson_address);
		lessonCount = (TextView)findViewById(R.id.lesson_count);
		lessonTeacher = (TextView)findViewById(R.id.lesson_teacher);
		lessonWeek = (TextView)findViewById(R.id.lesson_week);
		leave = (Button)findViewById(R.id.leave);
		attendance = (Button)findViewById(R.id.attendance);
		
		lessonName.setText(lesson.getLessonName());
		lessonAddress.setText(lesson.getAddress());
		lessonTeacher.setText(getTeacherNames());
		lessonWeek.setText(getCourseWeek());
		// The lesson-hours field always gets a fixed "no lesson-hour info found" text.
		lessonCount.setText("未查询到课时信息");
		
		
		// A studentId of 0 means the user's own schedule, as in ClassScheduleActivity, so the user
		// takes attendance. A student's schedule offers a leave request instead.
		if(studentId == 0){// 我的课表
			leave.setVisibility(View.GONE);
			attendance.setVisibility(View.VISIBLE);
			attendance.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ClassScheduleDetailActivity.this.getApplicationContext(), AttendanceActivity.class);
					// getId identifies this lesson instance, while getLessonId is sent as the
					// course id.
					i.putExtra("lessonId", lesson.getId());
					i.putExtra("courseId", lesson.getLessonId());
					startActivity(i);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		}else{// 宝贝课表
			attendance.setVisibility(View.GONE);
			leave.setVisibility(View.VISIBLE);
			leave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Student s = StudentDBHelper.getStudent(studentId);
					Date[] dates = getLessonTime();
					Intent i = new Intent(ClassScheduleDetailActivity.this.getApplicationContext(), LeaveApplyActivity.class);
					i.putExtra("student", s);
					i.putExtra("startDate", dates[0]);
					i.putExtra("endDate", dates[1]);
					i.putExtra("lessonId", lesson.getId());
					startActivity(i);
					overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
				}
			});
		}
	}
	
	/**
	 * Joins the lesson day, formatted as "yyyy-MM-dd " with a trailing space, with the begin and
	 * end times plus ":00". It expects times as HH:mm, so "09:30" becomes "<day> 09:30:00", which
	 * matches the parse pattern. Index 0 is the start and index 1 is the end.
	 */
	private Date[]getLessonTime(){
		String day = DateUtils.formatTimeMillis("yyyy-MM-dd ", lesson.getLessonDate());
		String beginTime = day + lesson.getBeginTime() + ":00";
		String endTime = day + lesson.getEndTime() + ":00";
		Date[] dates = new Date[2];
		dates[0] = DateUtils.stringToDate(beginTime, "yyyy-MM-dd HH:mm:ss");
		dates[1] = DateUtils.stringToDate(endTime, "yyyy-MM-dd HH:mm:ss");
		return dates;
	}
	/**
	 * Joins the names of the teachers linked to this lesson with commas, for example "A,B". It
	 * returns an empty string when there are none.
	 */
	private String getTeacherNames(){
		List<TeacherLessonRel> ts = LessonDBHelper.getLessonTeacherRels(lesson.getId());
		StringBuilder sb = new StringBuilder();
		for(TeacherLessonRel t: ts){
			sb.append(t.getUserName()).append(",");
		}
		// drop the trailing separator
		if(sb.length() > 0){
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
		
	}
	/**
	 * Converts the course's start and finish values through DateUtils.formatTimeMillis, formats
	 * both with default_format and joins them with "-".
	 */
	private String getCourseWeek(){
		String firstWeek = DateUtils.format(default_format, DateUtils.formatTimeMillis(course.getStartDate()));
		String lastWeek = DateUtils.format(default_format, DateUtils.formatTimeMillis(course.getFinishDate()));
		
		StringBuilder sb = new StringBuilder();
		sb.append(firstWeek).append("-").append(lastWeek);
		return sb.toString();
		
	}
}
