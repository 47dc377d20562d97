/*
 * Shows and edits one lesson's attendance for the students of a course's class. onCreate reads
 * lessonId and courseId from the intent, clears the lesson's stored attendance, and builds
 * attendancesMap, the course and the student list from the local database. initView renders the
 * screen from that state at once. initData then fetches the lesson's records from the server,
 * merges them by student id and renders again. Tapping a student changes a record through the REST
 * API; on success the same map entry is updated, saved with AttendanceDBHelper.insertOrReplace and
 * redrawn with initView. The counts, the note list and the grid adapter all read the shared
 * attendancesMap.
 */
package com.velvivo.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.reply.LeaveTextView;
import com.velvivo.dao.Attendance;
import com.velvivo.dao.Course;
import com.velvivo.dao.Student;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.AttendanceDBHelper;
import com.velvivo.util.db.CourseDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.EditTextInputDialog;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceActivity extends BaseActivity {

	private ActionBarView title;
	private long lessonId;
	private long courseId;
	TextView className;
	TextView leaveStudentCount;
	TextView absenceStudentCount;
	LinearLayout leaveNoteList;
	NoScrollGridView studentsList;
	List<Student> students;
	private ProgressDialogUtil dialog;
	private Context context;
	/**
	 * Keyed by student unique id, with at most one record per student. The counts, the note list,
	 * the grid adapter and every click handler read it, so it must be updated before initView is
	 * called.
	 */
	private Map<Long, Attendance> attendancesMap;
	private Course course;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		context = getApplicationContext();
		// Missing extras default to 0.
		lessonId = getIntent().getLongExtra("lessonId", 0);
		courseId = getIntent().getLongExtra("courseId", 0);
		dialog = new ProgressDialogUtil(this);
		// The stored rows for this lesson are deleted before getAttendanceMap runs, so the map
		// reflects the store after that delete, and initData later fills it from the server.
		AttendanceDBHelper.deleteLessonAttendance(lessonId);
		attendancesMap = AttendanceDBHelper.getAttendanceMap(lessonId);
		course = CourseDBHelper.getCourse(courseId);
		students = StudentDBHelper.getClassStudents(course.getClazzId());
		// Any exception thrown during setup is reported to AVAnalytics with its message rather
		// than propagated.
		try {
			initTitle();
			// initView runs on local data first so the screen is populated before the network
			// reply; initData then redraws it.
			initView();
			initData();
		} catch (Exception e) {
			AVAnalytics.onError(this, e.getMessage());
		}
	}

	private void initTitle() {
		title = (ActionBarView) findViewById(R.id.title_bar);
		title.setTitleText(R.string.attendance);
		title.setLeft(R.drawable.back, R.string.back);
		title.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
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

	public void initData() {
		dialog.startProgressDialog("请稍候..");
		RestClient.get("attendance/lesson/" + lessonId,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						dialog.stopProgressDialog();
						List<Attendance> attendances = ResponseJsonParseUtil
								.parseAttendance(response);
						// Server records replace local ones with the same student id; students
						// missing from the response keep their existing entry.
						for (int i = 0; i < attendances.size(); i++) {
							attendancesMap.put(attendances.get(i)
									.getStudentId(), attendances.get(i));
						}
						initView();
					}

					// On failure the map is left as it is and the screen keeps its last render.
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						dialog.stopProgressDialog();
						super.onFailure(statusCode, headers, responseString,
								throwable);
					};

				});
	}

	/**
	 * Every change redraws the whole screen from attendancesMap, not just the changed row. Each
	 * call re-finds the views, rebuilds the note list and sets a new adapter.
	 */
	private void initView() {
		try {
			className = (TextView) findViewById(R.id.clazz_name);
			leaveStudentCount = (TextView) findViewById(R.id.leave_student_count);
			absenceStudentCount = (TextView) findViewById(R.id.absence_student_count);
			leaveNoteList = (LinearLayout) findViewById(R.id.leave_list);
			className.setText(course.getName() + "的考勤 (共" + students.size()
					+ "人)");
			leaveStudentCount.setText(getLeaveCount() + "人");
			absenceStudentCount.setText(getAbsenceCount() + "人");

			// Clearing is needed because initView runs repeatedly; without it, note rows would
			// pile up on each redraw.
			leaveNoteList.removeAllViews();
			for (Long sid : attendancesMap.keySet()) {
				// Records whose student is not found in the local student table are left out of
				// the note list.
				if (StudentDBHelper.getStudent(sid) != null) {
					LinearLayout ll = (LinearLayout) LayoutInflater
							.from(getApplicationContext()).inflate(
									R.layout.attendance_leave_item, null);
					LeaveTextView lt = (LeaveTextView) ll
							.findViewById(R.id.leave_text);
					// A note row appears only for a record whose status is not 1 and whose note is
					// non-empty.
					if (attendancesMap.get(sid).getStatus() != 1
							&& !StringUtil.isEmptyOrCharNull(attendancesMap
									.get(sid).getNote())) {
						lt.setAttendance(attendancesMap.get(sid));
						leaveNoteList.addView(ll);
					}
				}
			}

			studentsList = (NoScrollGridView) findViewById(R.id.student_list);
			final ClassStudentsAdapter adapter = new ClassStudentsAdapter(
					students, getApplicationContext());
			studentsList.setAdapter(adapter);
			studentsList.setSelector(getResources().getDrawable(
					R.drawable.gridview_item_selector_transparent));
			studentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final Student s = (Student) adapter.getItem(position);
					// A student with a record of status 0 is reset with a PUT to status 1 and an
					// empty note. Any other case opens the note dialog and POSTs: no record at
					// all, or a record with a status other than 0.
					if (attendancesMap.get(s.getUniqueId()) != null
							&& attendancesMap.get(s.getUniqueId()).getStatus() == 0) {
						dialog.startProgressDialog("发送中..");
						RequestParams p = new RequestParams();
						p.put("id", attendancesMap.get(s.getUniqueId()).getId());
						p.put("note", "");
						p.put("status", 1);
						RestClient.put("attendance", p,
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										Attendance a = attendancesMap.get(s
												.getUniqueId());
										a.setStatus(1);
										attendancesMap.put(s.getUniqueId(), a);
										AttendanceDBHelper.insertOrReplace(a);
										initView();
										dialog.stopProgressDialog();
									}

									public void onFailure(int statusCode,
											Header[] headers,
											String responseString,
											Throwable throwable) {
										// This string failure callback can receive status 200,
										// which the JSON handler reports when the body is not a
										// JSON object. That case is handled exactly like
										// onSuccess.
										if (statusCode == 200) {
											Attendance a = attendancesMap.get(s
													.getUniqueId());
											a.setStatus(1);
											attendancesMap.put(s.getUniqueId(),
													a);
											AttendanceDBHelper
													.insertOrReplace(a);
											initView();
											dialog.stopProgressDialog();
										} else {
											CustomToast.showToast(
													getApplicationContext(),
													"请稍后再试");
											dialog.stopProgressDialog();
										}
									}
								});
					} else {
						EditTextInputDialog d = new EditTextInputDialog(
								AttendanceActivity.this,
								R.style.listview_AlertDialog_style, "修改为缺勤状态，请添加备注", 100,"");
						d.setOperationListener(new EditTextInputDialog.OperationListener() {

							@Override
							public void onConfirm(final String text) {
								dialog.startProgressDialog("发送中..");
								RequestParams p = new RequestParams();
								// For an existing record the POST carries its id, the note and
								// status 1. For a new one it carries studentId, note and
								// lessonExtraId as strings, and the server creates the record.
								if (attendancesMap.get(s.getUniqueId()) != null) {
									p.put("id", attendancesMap.get(
											s.getUniqueId()).getId());
									p.put("note", text);
									p.put("status", 1);
								} else {
									p.put("studentId", s.getUniqueId()
											.toString());
									p.put("note", text);
									p.put("lessonExtraId", String.valueOf(lessonId));
								}

								RestClient.post("attendance", p,
										new JsonHttpResponseHandler() {
											@Override
											public void onSuccess(int statusCode,
													Header[] headers, String responseString) {
												Attendance a = null;
												if (attendancesMap.get(s.getUniqueId()) != null) {
													a = attendancesMap.get(s.getUniqueId());
												} else {
													a = new Attendance();
													a.setNote(text);
													a.setStudentId(s.getUniqueId());
													a.setLessonExtraId(lessonId);
													a.setId(Long.parseLong(responseString));
													a.setType(0);
												}
												// Both paths end with the typed note and status 0. A
												// new record also has type 0, so the grid and counts
												// show it as an absence.
												a.setNote(text);
												a.setStatus(0);
												AttendanceDBHelper.insertOrReplace(a);
												attendancesMap.put(s.getUniqueId(), a);
												initView();
												dialog.stopProgressDialog();
											}

											public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
												// Status 200 here is handled the same way as in
												// onSuccess; any other status only shows a retry
												// toast.
												if (statusCode == 200) {
													Attendance a = null;
													if (attendancesMap.get(s.getUniqueId()) != null) {
														a = attendancesMap.get(s.getUniqueId());
													} else {
														a = new Attendance();
														a.setNote(text);
														a.setStudentId(s.getUniqueId());
														a.setLessonExtraId(lessonId);
														a.setId(Long.parseLong(responseString));
														a.setType(0);
													}
													a.setNote(text);
													a.setStatus(0);
													AttendanceDBHelper.insertOrReplace(a);
													attendancesMap.put(s.getUniqueId(), a);
													initView();
													dialog.stopProgressDialog();
												}else {
													CustomToast.showToast(
															getApplicationContext(),
															"请稍后再试");
												}
												dialog.stopProgressDialog();
											}
										});
							}

							@Override
							public void onCancel() {

							}
						});
						d.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						d.show();
					}
				}
			});
			// The scroll is posted so it runs after the rebuilt layout is measured, bringing the
			// view back to the top after each redraw.
			final ScrollView s = (ScrollView) findViewById(R.id.scroll);
			s.post(new Runnable() {
				@Override
				public void run() {
					s.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			AVAnalytics.onError(context, e.getMessage());
		}
	}

	/**
	 * Counts leaves: type other than 0 and status other than 1. For example, records {type 0
	 * status 0, type 2 status 0, type 2 status 1} give 1 leave.
	 */
	private int getLeaveCount() {
		int i = 0;
		for (long sid : attendancesMap.keySet()) {
			if (attendancesMap.get(sid).getType() != 0
					&& attendancesMap.get(sid).getStatus() != 1) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Counts absences: type 0 with status exactly 0. The same example records give 1 absence, and
	 * a type 0 record with status 1 counts in neither total.
	 */
	private int getAbsenceCount() {
		int i = 0;
		for (long sid : attendancesMap.keySet()) {
			if (attendancesMap.get(sid).getType() == 0
					&& attendancesMap.get(sid).getStatus() == 0) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Grid adapter over the class students. Each getView reads the outer attendancesMap, so a
	 * redraw shows the current statuses without the adapter holding its own copy.
	 */
	class ClassStudentsAdapter extends BaseAdapter {
		List<Student> students;
		Context context;

		public ClassStudentsAdapter(List<Student> students, Context context) {
			this.students = students;
			this.context = context;
		}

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
			// The list position serves as the item id; clicks look the student up by position, not
			// by id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Student student = students.get(position);
			ViewHolder holder;
			// Inflated rows get a ViewHolder stored as their tag, so recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_attendance_student_grid_item, null);
				holder.avatar = (RoundImageView) convertView
						.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.absence = convertView.findViewById(R.id.status_absence);
				holder.leave = convertView.findViewById(R.id.status_leave);
				holder.normal = convertView.findViewById(R.id.status_normal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (!StringUtil.isEmptyOrCharNull(student.getPicture())) {
				ImageLoader.getInstance().displayImage(
						"http://image.school-app.example/" + student.getPicture(),
						holder.avatar);
			} else {
				ImageLoader.getInstance().displayImage("drawable://"+R.drawable.userpic,
						holder.avatar);
			}
			holder.name.setText(student.getUserName());
			// The condition reduces to: a record exists and its status is not 1. Type 0 then shows
			// the absence marker and any other type shows leave; no record or status 1 shows
			// normal.
			if (attendancesMap.get(student.getUniqueId()) != null
					&& !(attendancesMap.get(student.getUniqueId()) != null && attendancesMap
							.get(student.getUniqueId()).getStatus() == 1)) {
				if (attendancesMap.get(student.getUniqueId()).getType() == 0) {
					holder.absence.setVisibility(View.VISIBLE);
					holder.leave.setVisibility(View.GONE);
					holder.normal.setVisibility(View.GONE);
				} else {
					holder.absence.setVisibility(View.GONE);
					holder.leave.setVisibility(View.VISIBLE);
					holder.normal.setVisibility(View.GONE);
				}
			} else {
				holder.absence.setVisibility(View.GONE);
				holder.leave.setVisibility(View.GONE);
				holder.normal.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Caches the row's avatar, its name and its three status markers, exactly one of which is
		 * visible at a time.
		 */
		class ViewHolder {
			RoundImageView avatar;
			TextView name;
			View absence;
			View leave;
			View normal;
		}
	}
}
