/*
 * Builds the "baby box" screen: a title bar with a remind badge and a profile button, rows that
 * open settings, leave history, work and schedule screens, a leave unread badge, and a list of
 * followed students read from the local database. onCreateView inflates the layout, wires the
 * views, fills the list from the database, registers listeners with RemindCountService and
 * LeaveCountService, publishes itself as the static instance and then requests the user's data
 * from the server. On a successful response the students, classes, schools and focus rows are
 * written to the database and initBabyList runs again. The init flag tells a first empty load,
 * which shows a spinner, from an empty result after the request, which hides the card. onDestroy
 * clears the static instance and unregisters both listeners.
 */
package com.velvivo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.AllSettingActivity;
import com.velvivo.activity.ClassScheduleChoiceActivity;
import com.velvivo.activity.LeaveHistoryActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NotificationsActivity;
import com.velvivo.activity.PersonalInfoEditActivity;
import com.velvivo.activity.StudentInfoActivity;
import com.velvivo.activity.WorkActivity;
import com.velvivo.bean.UserInfo;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Focus;
import com.velvivo.dao.Student;
import com.velvivo.dao.StudentClass;
import com.velvivo.dao.StudentClassRel;
import com.velvivo.dao.StudentSchool;
import com.velvivo.net.RestClient;
import com.velvivo.service.LeaveCountChangeListener;
import com.velvivo.service.LeaveCountService;
import com.velvivo.service.RemindChangeListener;
import com.velvivo.service.RemindCountService;
import com.velvivo.task.InitUserInfo;
import com.velvivo.util.CharacterParser;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.FocusDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomListView;
import com.velvivo.view.RoundImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code reaches the live fragment through the static instance, which onCreateView sets and
 * onDestroy clears, and can call initFocusBaby, babyInfoChange or setLeaveUnreadCount on it.
 */
public class AboutMeFragment extends Fragment {

	private ActionBarView titleBarView;
	
	private BabyAdapter adapter;

	private View babyView;
	
	private View baseView;

	private CustomListView babyList;

	private Map<String, Integer> relation;

	private ProgressBar bar;

	private Context context;

	private RemindChangeListener listener;

	private LeaveCountChangeListener leaveListener;

	/**
	 * Stays false until the user request finishes, on success or failure, and decides what
	 * initBabyList shows when no students are stored.
	 */
	private boolean init = false;
	
	private static AboutMeFragment instance;
	
	private View leaveUnread;
	
	private View leaveNext;
	
	private TextView leaveUnreadCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host activity serves as the context for every intent and for the adapter's
		// inflation, and some click handlers cast it back to Activity.
		context = getActivity();
		// Inflated with a null parent, so the layout parameters on the root element are not
		// applied from the container.
		baseView = inflater.inflate(R.layout.fragment_babybox, null);
		initTitleView();
		initView();
		// Must run after initView, because initBabyList uses the progress bar, card and list that
		// initView looks up.
		initBabyList();
		addRemindCountListener();
		instance = this;
		// The request is asynchronous, so the list built just above shows what the database
		// already held until the response is stored and the list is rebuilt.
		getUserinfo();
		new InitUserInfo().initTeacherClass();
		return baseView;
	}
	
	public static AboutMeFragment getInstance(){
		return instance;
	}

	private void initTitleView() {

		titleBarView = (ActionBarView) baseView.findViewById(R.id.title_bar);
		titleBarView.setTitleText(R.string.baby_box);
		titleBarView.setRightIcon(R.drawable.man_icon);
		titleBarView.setLeftIcon(R.drawable.remind);
		titleBarView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PersonalInfoEditActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.zoomin,	R.anim.fade_out);
			}
		});
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, NotificationsActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		// Seeds the badge with the current total, and the listener registered in
		// addRemindCountListener then moves it by deltas.
		titleBarView.setLeftNumber(RemindCountService.getCount());
	}

	private void initView() {
		baseView.findViewById(R.id.settings_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(context, AllSettingActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		
		baseView.findViewById(R.id.leave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The leave count is cleared before the history screen opens.
				LeaveCountService.clear();
				Intent i = new Intent(context, LeaveHistoryActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		
		leaveNext = baseView.findViewById(R.id.leave_next);
		leaveUnread = baseView.findViewById(R.id.leave_unread);
		leaveUnreadCount = (TextView)baseView.findViewById(R.id.leave_unread_count_text);
		// Seeded with the current total before registering, so the badge is right before any
		// change callback arrives. The listener of an earlier view of this fragment goes first.
		setLeaveUnreadCount(LeaveCountService.total());
		LeaveCountService.unregisteListener(leaveListener);
		leaveListener = new LeaveCountChangeListener() {
			@Override
			public void increase(int count) {
				setLeaveUnreadCount(LeaveCountService.total());
				// Both the fragment badge and the main activity's count are set from the service
				// total rather than moved by count, so they stay equal to that total.
				MainActivity.getInstance().setMybabyUnreadMessageCount(LeaveCountService.total());
			}
			@Override
			public void clear() {
				setLeaveUnreadCount(0);
				MainActivity.getInstance().setMybabyUnreadMessageCount(0L);
			}
			@Override
			public void decrease(int count) {
				setLeaveUnreadCount(LeaveCountService.total());
				MainActivity.getInstance().setMybabyUnreadMessageCount(LeaveCountService.total());
			}
		};
		LeaveCountService.registeListener(leaveListener);
		
		baseView.findViewById(R.id.work_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent	intent = new Intent(context,WorkActivity.class);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			}
		});
		baseView.findViewById(R.id.schedule_rl).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ClassScheduleChoiceActivity.class);
				startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		bar = (ProgressBar) baseView.findViewById(R.id.loadding);
		babyView = baseView.findViewById(R.id.baby_card);
		babyList = (CustomListView) baseView.findViewById(R.id.baby_list);
	}
	
	/**
	 * Example: 0 or a negative count shows the next arrow, 5 shows "5", and 150 shows "..."
	 * because only two digits fit.
	 */
	public void setLeaveUnreadCount(int count){
		if(count <= 0){
			showLeaveNext();
		}else if(count > 0 && count <= 99){
			leaveUnreadCount.setText(String.valueOf(count));
			showLeaveUnread();
		}else if(count > 99){
			leaveUnreadCount.setText("...");
			showLeaveUnread();
		}
	}
	
	/**
	 * Each visibility is changed only when it differs, so repeated updates cost no extra layout
	 * calls.
	 */
	private void showLeaveUnread(){
		if(leaveUnread.getVisibility() != View.VISIBLE)
			leaveUnread.setVisibility(View.VISIBLE);
		if(leaveNext.getVisibility() == View.VISIBLE)
			leaveNext.setVisibility(View.GONE);
	}
	
	private void showLeaveNext(){
		if(leaveUnread.getVisibility() == View.VISIBLE)
			leaveUnread.setVisibility(View.GONE);
		if(leaveNext.getVisibility() != View.VISIBLE)
			leaveNext.setVisibility(View.VISIBLE);
	}

	private void addRemindCountListener() {
		// The listener from an earlier view, null on the first call, is removed first so a
		// recreated view does not leave two listeners changing the badge.
		RemindCountService.unregisteListener(listener);
		listener = new RemindChangeListener() {
			@Override
			public void increase(int count) {
				if (titleBarView != null){
					// Unlike the leave listener, this one moves the title bar number by the delta
					// it is given instead of reading a total.
					titleBarView.setLeftAddNumber(count);
				}
			}
			@Override
			public void clear() {
				if (titleBarView != null){
					titleBarView.setLeftNumber(0);
				}
			}
			@Override
			public void decrease(int count) {
				if (titleBarView != null){
					titleBarView.setLeftSubtractNumber(count);
				}
			}
		};
		RemindCountService.registeListener(listener);
	}

	public void initBabyList() {
		// Reads the students the current user follows from the local database.
		List<Student> students = StudentDBHelper.getFcousStudents(VelvivoApp.getCurrentUserId());

		// With no students, the spinner shows until the server request has finished, and after
		// that the whole card is hidden.
		if (students == null || students.size() == 0) {
			if (!init) {
				bar.setVisibility(View.VISIBLE);
				bar.setIndeterminate(true);
				babyList.setVisibility(View.GONE);
			}else{
				babyView.setVisibility(View.GONE);
			}
			return;
		}

		bar.setVisibility(View.GONE);
		babyView.setVisibility(View.VISIBLE);
		babyList.setVisibility(View.VISIBLE);
		// A new adapter is built on each call, and babyInfoChange edits the list held by this
		// adapter.
		adapter = new BabyAdapter(context, students);
		babyList.setAdapter(adapter);
		babyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, StudentInfoActivity.class);
				// The student is passed to the detail screen by unique id under the "student"
				// extra.
				i.putExtra("student", ((Student) adapter.getItem(position)).getUniqueId());
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	/**
	 * @param student  只有名字、关系、头像改变了
	 */
	public void babyInfoChange(Student student) {
		// Requires an adapter from initBabyList. Only visible rows are scanned, and a row's child
		// view index is its position minus the first visible position. Example: rows 3 to 6
		// visible and a match at 5 gives child 2. The student is also replaced in the adapter's
		// list at the same index, so later getView calls show the new data.
		if (adapter.getCount() > 0) {
			int first = babyList.getFirstVisiblePosition();
			int end = babyList.getLastVisiblePosition();

			for (int i = first; i <= end; i++) {
				if (adapter.getStudents().get(i).getUniqueId().longValue() == student.getUniqueId().longValue()) {
					adapter.getStudents().remove(i);
					adapter.getStudents().add(i, student);
					View item = babyList.getChildAt(i - first);

					RoundImageView avatar = (RoundImageView) item.findViewById(R.id.avatar);
					TextView name = (TextView) item.findViewById(R.id.name);
					TextView relation = (TextView) item.findViewById(R.id.relation);

					if (!StringUtil.isEmptyOrCharNull(student.getPicture())) {
						// Uses the picture path appended to the image host when present, and
						// otherwise the bundled default drawable.
						ImageLoader.getInstance().displayImage("http://img.example/" + student.getPicture(), avatar);
					} else {
						ImageLoader.getInstance().displayImage("drawable://2130837528", avatar);
					}
					name.setText(student.getUserName());
					// The relation comes from the database for the current user and this student.
					relation.setText(new StringBuffer().append("关系:我是").append(student.getUserName()).append("的").
							append(StudentDBHelper.getFoucsStudentRelation(VelvivoApp.getCurrentUserId(), student.getUniqueId())));
				}
			}
		}
	}

	public void initFocusBaby() {
		// Public entry point that refreshes the followed students from the server, and the list is
		// rebuilt when the response is stored.
		getUserinfo();
	}

	private void getUserinfo() {
		// Requests user/<current user id>, and the handler works on the parsed JSON object.
		RestClient.get("user/" + VelvivoApp.getCurrentUserId(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The whole response maps to UserInfo, and the point value is read separately and
				// stored under the current user plus "_point". A JSON error there is only logged,
				// and the rest of the response is still saved.
				UserInfo info = JSON.parseObject(response.toString(), UserInfo.class);
				try {
					int point = response.getJSONObject("user").getInt("point");
					PreferencesUtil.putInt(VelvivoApp.getInstance(), VelvivoApp.getCurrentUser()+"_point", point);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The user's own contact record is saved tagged with the current user.
				Contacts self = info.getUser();
				if (self != null) {
					self.setMemberOf(VelvivoApp.getCurrentUser());
					VelvivoApp.getInstance().getDaoSession().getContactsDao().insertOrReplace(self);
				}

				// All of the user's focus rows are deleted first and then recreated from the
				// response, so a student missing from it loses its focus row. Student rows are
				// only inserted or replaced, never deleted here.
				FocusDBHelper.deleteAllFocusInfoOfMine();
				for (Student s : info.getStudents()) {
					s.setMemberOf(VelvivoApp.getCurrentUser());
					VelvivoApp.getInstance().getDaoSession().getStudentDao().insertOrReplace(s);
					Focus f = new Focus();
					f.setFocusUserId(s.getUniqueId());
					f.setFocusUserName(s.getUserName());
					f.setTimestamp(new Date());
					f.setType(0);
					// A focus row is written only when the response carried the user's own record,
					// because it needs that id and name.
					if (self != null) {
						f.setUserId(self.getUniqueId());
						f.setUserName(self.getUserName());
						f.setRelation(s.getAppellation());
						FocusDBHelper.insertOrUpdateFocus(f);
					}
					// Each class's school is saved first so its id can be set as the class's
					// school id, and then the student-to-class link row is created.
					for (StudentClass c : s.getStudentClass()) {
						StudentSchool ss = c.getSchool();
						VelvivoApp.getInstance().getDaoSession().getStudentSchoolDao().insertOrReplace(ss);
						c.setSchoolId(ss.getId());
						VelvivoApp.getInstance().getDaoSession().getStudentClassDao().insertOrReplace(c);
						StudentClassRel scr = new StudentClassRel();
						scr.setClassId(c.getClassId());
						scr.setStudentId(s.getUniqueId());
						StudentDBHelper.createRelsStudentClass(scr);
					}
				}
				// init is set before the rebuild, so an empty result hides the card instead of
				// showing the spinner again.
				init = true;
				initBabyList();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// On failure the list is not rebuilt, so the screen stays as it was; the flag only
				// changes what a later initBabyList shows.
				init = true;
			}
		});
	}

	private List<Student> orderStudent(List<Student> _students) {
		String _relation = PreferencesUtil.getString(VelvivoApp.getInstance(), "my_child_relation",VelvivoApp.getCurrentUser());
		if (!StringUtil.isEmptyOrCharNull(_relation)) {
			relation = (Map) JSON.parse(_relation);
		}
		String manageStr = PreferencesUtil.getString(VelvivoApp.getInstance(), "child_manager",VelvivoApp.getCurrentUser());
		Map<String, Boolean> management = (Map) JSON.parse(manageStr);

		List<Student> temp1 = new ArrayList<Student>();
		List<Student> temp2 = new ArrayList<Student>();
		List<Student> temp3 = new ArrayList<Student>();
		for (Student s : _students) {
			if (management.get(String.valueOf(s.getUniqueId()))) {
				temp2.add(s);
				continue;
			}
			if (relation != null && relation.get(String.valueOf(s.getUniqueId())) == -1) {
				temp3.add(s);
				continue;
			}
			if (relation != null && relation.get(String.valueOf(s.getUniqueId())) != -1) {
				temp1.add(s);
				continue;
			}
			temp1.add(s);
		}
		Comparator<Student> comparator = new Comparator<Student>() {
			@Override
			public int compare(Student lhs, Student rhs) {
				if (relation.get(String.valueOf(rhs.getUniqueId())) == relation.get(String.valueOf(lhs.getUniqueId()))) {
					CharacterParser p = CharacterParser.getInstance();
					String l = p.getSelling(lhs.getUserName());
					String r = p.getSelling(rhs.getUserName());
					return l.compareTo(r);
				} else {
					if (relation.get(String.valueOf(rhs.getUniqueId())) == -1
							&& relation.get(String.valueOf(lhs.getUniqueId())) != -1) {
						return -1;
					} else if (relation.get(String.valueOf(rhs.getUniqueId())) != -1
							&& relation.get(String.valueOf(lhs.getUniqueId())) == -1) {
						return 1;
					} else {
						return relation.get(String.valueOf(lhs.getUniqueId())) > relation.get(String.valueOf(rhs
								.getUniqueId())) ? 1 : -1;
					}
				}
			}
		};

		List<Student> ordered = new ArrayList<Student>();
		Collections.sort(temp1, comparator);
		Collections.sort(temp3, comparator);
		Collections.sort(temp2, comparator);
		ordered.addAll(temp1);
		ordered.addAll(temp3);
		ordered.addAll(temp2);
		return ordered;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// Cleared so getInstance no longer hands out a destroyed fragment. The remind and leave
		// listeners are unregistered so the services stop calling into this fragment.
		instance = null;
		// Runs after the static instance is cleared and before the listeners are removed.
		super.onDestroy();
		RemindCountService.unregisteListener(listener);
		LeaveCountService.unregisteListener(leaveListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferencesUtil.getLong(getActivity(),"baby_last_refresh_time");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDetach() {	
		super.onDetach();
		// Reset the support library's child fragment manager so a re-attached fragment does not reuse a stale one
		try {
			 // Reflection on the support Fragment's private field; a missing or inaccessible field
			 // is rethrown as a RuntimeException.
			 Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
			 childFragmentManager.setAccessible(true);  
			 childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			 throw new RuntimeException(e);  
		} catch (IllegalAccessException e) {
			 throw new RuntimeException(e); 
		}  
	}

	/**
	 * Holds the list it is given, and getStudents returns that same list, so babyInfoChange's
	 * edits are what later getView calls render.
	 */
	class BabyAdapter extends BaseAdapter {
		private List<Student> students;

		private Context context;

		BabyAdapter(Context context, List<Student> students) {
			this.context = context;
			this.students = students;
		}

		public List<Student> getStudents() {
			return students;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return students == null ? 0 : students.size();
		}

		@Override
		public Object getItem(int position) {
			return students.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so it changes when rows are reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Student s = students.get(position);
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered, and its child views are
			// cached in a ViewHolder tag so reused rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.babybox_baby_list_item, null);
				holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.relation = (TextView) convertView.findViewById(R.id.relation);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (!StringUtil.isEmptyOrCharNull(s.getPicture())) {
				ImageLoader.getInstance().displayImage("http://img.example/" + s.getPicture(), holder.avatar);
			} else {
				ImageLoader.getInstance().displayImage("drawable://2130837528", holder.avatar);
			}

			holder.name.setText(s.getUserName());
			// The relation is read from the database on every bind, not from the Student object.
			String relation = StudentDBHelper.getFoucsStudentRelation(VelvivoApp.getCurrentUserId(), s.getUniqueId());

			// Shown only when the relation is non-empty and not "unknown" in any letter case, and
			// otherwise the not-filled text is used.
			if (!StringUtil.isEmptyOrCharNull(relation) && !relation.toLowerCase().equals("unknown")) {
				relation = new StringBuffer().append("关系:我是").append(s.getUserName()).append("的").append(relation)
						.toString();
			} else {
				relation = "未填写";
			}
			holder.relation.setText(relation);

			// The divider is hidden on the last row only, and set visible again on a recycled view
			// that was last before.
			if (position == students.size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			RoundImageView avatar;

			TextView name;

			TextView relation;

			View line;

		}

	}
}
