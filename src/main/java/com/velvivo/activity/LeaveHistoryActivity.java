/*
 * Shows a list of leave requests kept in a local database and lets the user approve, reject or
 * reply to them. onCreate works out whether the user is a teacher, loads the followed students,
 * builds the title bar and the list header, then fills the list from the database and starts a
 * server fetch. The fetch result goes through a Handler that writes each leave to the database and
 * then re-queries for the selected student. The activity's `leaves` field is shared state: both
 * adapters and every refresh method read or replace it, and each change must be followed by
 * notifyDataSetChanged on the list adapter. A static instance reference lets code elsewhere push
 * new or changed leaves in through notifyDataChange while the screen is open.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.reply.ReplyTextView;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Leave;
import com.velvivo.dao.LeaveRels;
import com.velvivo.dao.Reply;
import com.velvivo.dao.Student;
import com.velvivo.net.RestClient;
import com.velvivo.push.LeavePushReceiver;
import com.velvivo.util.DateUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.db.LeaveDBHelper;
import com.velvivo.util.db.StudentDBHelper;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.RoundImageView;
import com.velvivo.view.dialog.ChoiceStudentDialog;
import com.velvivo.view.dialog.TextInputDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveHistoryActivity extends Activity {

	/**
	 * The header view is added before the adapter is set, so getAdapter() on this list returns a
	 * HeaderViewListAdapter wrapping the LeaveListAdapter, and the refresh code unwraps it.
	 */
	private ListView leaveHistory;
	/**
	 * Set at the end of onCreate and cleared in finish, so getInstance returns null once this
	 * screen has closed.
	 */
	private static LeaveHistoryActivity instance;
	/**
	 * Rows shown by LeaveListAdapter. Query results replace this field instead of filling the list
	 * in place, which works because the adapter reads the field on every call.
	 */
	private List<Leave> leaves = new ArrayList<Leave>();
	private static final int what_success = 110;
	private static final int what_failed = 111;
	private Context mContext;
	private ActionBarView titleBar;
	/**
	 * Students shown in the header strip; for a teacher, index 0 holds a synthetic type 3 entry
	 * that stands for the approval queue.
	 */
	private List<Student> students;
	private boolean isTeacher = false;
	/**
	 * Copy taken before the synthetic entry is inserted, so it holds only the user's real
	 * students; the title bar's apply button uses it.
	 */
	private List<Student> myStudents;
	/**
	 * Decides which query fills the list: type 3 loads every leave awaiting processing, any other
	 * type loads that student's leaves.
	 */
	private Student choiceStudent;
	private TextView name;
	private TextView tips;
	/**
	 * Grid position of the highlighted avatar; it starts at 0 because BabyAdapter colours position
	 * 0 as selected.
	 */
	private int lastPosition;
	NoScrollGridView avatarView;
	private ProgressBar loading;
	private ProgressDialogUtil dialog;
	/**
	 * Runs on the main thread, so the database writes and view updates below do not race with the
	 * UI. Both success and failure messages end by hiding the loading spinner and scrolling to the
	 * top; only a success message carries data.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == what_success) {
				JSONArray response;
				try {
					response = (JSONArray) msg.obj;
					JSONObject o;
					for (int i = 0; i < response.length(); i++) {
						o = response.getJSONObject(i);
						// Each array element is parsed into a Leave and stored before the list is
						// re-queried, so the list always shows database contents, not the raw
						// response.
						Leave leave = JSON.parseObject(o.toString(), Leave.class);
						// The update time is copied from the creation time before saving.
						leave.setUpdateTime(leave.getCreateTime());
						LeaveDBHelper.update(leave);
					}
					// Reloads from the database for the current selection, which also toggles the
					// empty-list tip.
					switchLeavesOfStudent(choiceStudent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			loading.setIndeterminate(false);
			loading.setVisibility(View.INVISIBLE);
			// Position 0 is the header row, so this scrolls back to the top of the screen.
			leaveHistory.setSelection(0);
		}
	};
	/**
	 * Order matters here: the students lists and choiceStudent must exist before initTitle and
	 * initView read them, and initView inflates the header whose views the handler uses later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_history);
		dialog = new ProgressDialogUtil(this);
		mContext = this;
		String managerGroupIds = PreferencesUtil.getString(getApplicationContext(), PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
		// A non-empty stored manager group value marks the user as a teacher; empty or missing
		// means an ordinary user.
		if (!StringUtil.isEmptyOrCharNull(managerGroupIds)) {
			isTeacher = true;
		}
		students = StudentDBHelper.getFcousStudents(VelvivoApp.getCurrentUserId());
		myStudents = new ArrayList<Student>(students.size());
		myStudents.addAll(students);
		if (isTeacher) {
			Student my = new Student();
			my.setType(3);
			// The approval-queue entry gets a fixed label and the default avatar path so it
			// renders like a student in the avatar grid.
			my.setUserName("我的审批");
			my.setPicture("/avatar/avatar_default.png");
			students.add(0, my);
			choiceStudent = my;
		}
		initTitle();
		initView();
		instance = this;
		// Clears any pending leave notification, since the user is now looking at the list.
		LeavePushReceiver.cancelNotification();
	}
	
	/**
	 * Returns null when the activity is not open; callers must check before calling
	 * notifyDataChange.
	 */
	public static LeaveHistoryActivity getInstance() {
		return instance;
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
	 * The back button and the back key both finish with the same exit animation. The apply button
	 * appears only when the user has at least one real student.
	 */
	private void initTitle() {
		titleBar = (ActionBarView)findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.leave_history);
		titleBar.setLeft(R.drawable.back, R.string.baby_box);
		titleBar.setLeftOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeaveHistoryActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
		if (myStudents.size() > 0) {
			titleBar.setRightText(R.string.ask_leave);
			titleBar.setRightOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A real student (type 1) already selected opens the apply screen for that
					// student. Otherwise, with the approval queue selected for example, the user
					// picks from a dialog when there are several students, or the single student
					// is used directly.
					if (null != choiceStudent && choiceStudent.getType() == 1) {
						Intent i = new Intent(getApplicationContext(), LeaveApplyActivity.class);
						i.putExtra("student", choiceStudent);
						startActivity(i);
						overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					} else if (myStudents.size() > 1){
						ChoiceStudentDialog sd = new ChoiceStudentDialog(LeaveHistoryActivity.this, R.style.listview_AlertDialog_style,
								myStudents);
						sd.show();
					} else if (myStudents.size() == 1) {
						Intent i = new Intent(getApplicationContext(), LeaveApplyActivity.class);
						i.putExtra("student", myStudents.get(0));
						startActivity(i);
						overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
					}
				}
			});
		}
		
	}
	
	/**
	 * Any exception while building the list is reported to analytics instead of crashing; the list
	 * then stays empty.
	 */
	private void initView() {
		try {
			leaveHistory = (ListView)findViewById(R.id.leave_history_list);
			View headerView = getHeader();
			// The header must be added before setAdapter; this is also why later refresh code has
			// to unwrap a HeaderViewListAdapter.
			leaveHistory.addHeaderView(headerView);
			LeaveListAdapter adapter = new LeaveListAdapter();
			leaveHistory.setAdapter(adapter);
			// With no selection, or the approval queue selected, all leaves awaiting processing
			// are shown; otherwise only the selected student's leaves.
			if (null != choiceStudent && choiceStudent.getType() != 3) {
				leaves = LeaveDBHelper.queryAllByStudent(choiceStudent.getUniqueId());
			} else {
				leaves = LeaveDBHelper.queryAllProcess();
			}
			if (null == leaves || leaves.size() == 0) {//无请假历史，显示提示
				tips.setVisibility(View.VISIBLE);
			}
			// Local rows are shown first; the server fetch then refreshes them through the
			// handler.
			loadLeaveData();
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	/**
	 * Re-queries the database for the given selection and redraws the list. A null student only
	 * shows the empty tip and leaves the current rows in place.
	 */
	private void switchLeavesOfStudent(Student student) {
		try {
			if (null == student) {
				tips.setVisibility(View.VISIBLE);
				return;
			}
			if (student.getType() == 3) {
				leaves = LeaveDBHelper.queryAllProcess();
			} else {
				leaves = LeaveDBHelper.queryAllByStudent(student.getUniqueId());
			}
			if (leaves.size() > 0) {
				Adapter adapter = leaveHistory.getAdapter();
				if (adapter == null) {
					leaveHistory.setAdapter(new LeaveListAdapter());
				} else {
					// Casts assume the wrapped adapter is always a LeaveListAdapter, which
					// initView and notifyDataChange both guarantee.
					if (adapter instanceof HeaderViewListAdapter) {
						((LeaveListAdapter)((HeaderViewListAdapter)leaveHistory.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					} else {
						((LeaveListAdapter)adapter).notifyDataSetChanged();
					}
				}
				tips.setVisibility(View.GONE);
			} else {
				tips.setVisibility(View.VISIBLE);
				((LeaveListAdapter)((HeaderViewListAdapter)leaveHistory.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	/**
	 * Inflates the list header and saves its tips, name, avatar grid and spinner views into fields
	 * that the handler and refresh methods use later. When there are students it selects the first
	 * one and sets up the avatar grid.
	 */
	private RelativeLayout getHeader() {
		RelativeLayout header;
		header = (RelativeLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_leave_history_header, null);
		final View line1 = header.findViewById(R.id.line1);
		final View babyList = header.findViewById(R.id.baby_list);
		tips = (TextView)header.findViewById(R.id.tips);
		name = (TextView)header.findViewById(R.id.name);
		avatarView = ((NoScrollGridView)header.findViewById(R.id.baby_head_gv));
		loading = (ProgressBar)header.findViewById(R.id.loadding);
		if (null != students && students.size() > 0) {
			// Replaces the choice made in onCreate; for a teacher index 0 is the same synthetic
			// entry, so the selection does not change.
			choiceStudent = students.get(0);
			final BaseAdapter a = new BabyAdapter();
			// Column count equals the student count, capped at 4: three students give three
			// columns, six give four columns and two rows.
			switch (a.getCount()) {
			case 0:
				header.findViewById(R.id.line1).setVisibility(View.GONE);
				break;
			case 1:
				avatarView.setNumColumns(1);
				break;
			case 2:
				avatarView.setNumColumns(2);;
				break;
			case 3:
				avatarView.setNumColumns(3);
				break;
			default:
				avatarView.setNumColumns(4);
				break;
			}
			avatarView.setAdapter(a);
			avatarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the already highlighted avatar does nothing. Otherwise the old
					// child's name turns gray, the new one turns green, the list reloads for the
					// new student and the header name is updated.
					if (lastPosition != position) {
						View last = avatarView.getChildAt(lastPosition);
						BabyAdapter.ViewHolder lastHolder = (BabyAdapter.ViewHolder)last.getTag();
						lastHolder.name.setTextColor(getResources().getColor(R.color.gray_font));
						View v = avatarView.getChildAt(position);
						BabyAdapter.ViewHolder holder = (BabyAdapter.ViewHolder)v.getTag();
						choiceStudent = (Student) a.getItem(position);
						switchLeavesOfStudent(choiceStudent);
						holder.name.setTextColor(getResources().getColor(R.color.green_text));
						name.setText(choiceStudent.getUserName());
						lastPosition = position;
					}
				}
			});
			name.setText(choiceStudent.getUserName());
		}
		// With one student or fewer there is nothing to switch between, so the divider and avatar
		// strip are hidden.
		if (null == students || students.size() <= 1) {
			line1.setVisibility(View.GONE);
			babyList.setVisibility(View.GONE);
		}
		return header;
	}
	
	/**
	 * Fetches all leaves from the server. Success is delivered to the handler after 1000 ms and
	 * failure after 100 ms; either way the handler stops the spinner.
	 */
	private void loadLeaveData() {
		RestClient.get("leave", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				Message m = new Message();
				m.what = what_success;
				m.obj = response;
				handler.sendMessageDelayed(m, 1000);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				handler.sendEmptyMessageDelayed(what_failed, 100);
			}
			
		});
	}
	
	/**
	 * Binds each Leave in the activity's `leaves` field to a row. Leaves where the current user is
	 * an approver use a different layout and get approve and reject buttons.
	 */
	class LeaveListAdapter extends BaseAdapter {
		
		class ViewHolder {
			public TextView reject;
			public TextView agree;
			public RoundImageView avatar;
			public TextView leaveType;
			ImageView leaveTypeIcon;
			public TextView name;
			public TextView startTime;
			public TextView endTime;
			public TextView note;
			public TextView recordTime;
			LinearLayout operation;
			LinearLayout status;
			Button replyButton;
			LinearLayout replyll;
			View line;
		}
		
		/**
		 * Type 1 means the current user is a teacher on one of the leave's approval entries; type
		 * 0 is everything else. Each type has its own layout, so recycled views always match their
		 * holder.
		 */
		@Override
		public int getItemViewType(int position) {
			Leave leave = leaves.get(position);
			for (LeaveRels r : leave.getRels()) {
				if (r.getTeacherId().intValue() == VelvivoApp.getCurrentUserId()) {
					return 1;
				}
			}
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must stay in step with the two values getItemViewType returns.
			return 2;
		}
		
		@Override
		public int getCount() {
			return leaves.size();
		}

		@Override
		public Object getItem(int position) {
			return leaves.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row relies on the leave having at least one approval entry, since the student
			// name and icon come from entry 0.
			final Leave leave = leaves.get(position);
			int type = getItemViewType(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case 0:
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_history_list_item_from, null);
					break;
				case 1:
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_history_list_item_to, null);
					break;
				}
				holder.reject = (TextView)convertView.findViewById(R.id.reject);
				holder.agree = (TextView)convertView.findViewById(R.id.agree);
				holder.operation = (LinearLayout)convertView.findViewById(R.id.operation);
				holder.avatar = (RoundImageView)convertView.findViewById(R.id.avatar);
				holder.leaveTypeIcon = (ImageView)convertView.findViewById(R.id.leave_type_icon);
				holder.leaveType = (TextView)convertView.findViewById(R.id.leave_type);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.startTime = (TextView)convertView.findViewById(R.id.start_time);
				holder.endTime = (TextView)convertView.findViewById(R.id.end_time);
				holder.note = (TextView)convertView.findViewById(R.id.note);
				holder.status = (LinearLayout)convertView.findViewById(R.id.status);
				holder.replyButton = (Button)convertView.findViewById(R.id.reply_button);
				holder.replyll = (LinearLayout)convertView.findViewById(R.id.replies);
				holder.recordTime = (TextView)convertView.findViewById(R.id.record_time);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.name.setText(leave.getRels().get(0).getStudentName());
			if (!StringUtil.isEmptyOrCharNull(leave.getRels().get(0).getStudentIcon())) {
				// With no icon path the row falls back to a fixed built-in drawable.
				ImageLoader.getInstance().displayImage("http://image.host.example/"+leave.getRels().get(0).getStudentIcon(), holder.avatar);
			} else {
				ImageLoader.getInstance().displayImage("drawable://2130837528", holder.avatar);
			}
			// Absence type 1 gets one label and icon; every other value gets the second pair.
			if (leave.getAbsentType() == 1) {
				holder.leaveType.setText("事假");
				holder.leaveTypeIcon.setImageResource(R.drawable.case_icon);
			} else {
				holder.leaveType.setText("病假");
				holder.leaveTypeIcon.setImageResource(R.drawable.sick_icon);
			}
			holder.note.setText(leave.getRemark());
			holder.recordTime.setText(DateUtils.format("MM-dd HH:mm", leave.getCreateTime()));
			holder.startTime.setText(DateUtils.format("MM/dd HH:mm", leave.getStartTime()));
			holder.endTime.setText(DateUtils.format("MM/dd HH:mm", leave.getEndTime()));
			// Final copies let the reply callbacks redraw this row's reply area after the network
			// call returns.
			final LinearLayout templl = holder.replyll;
			final View line = holder.line;
			// The listener is set on every bind because a recycled row may hold a listener for a
			// different leave.
			holder.replyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextInputDialog d = new TextInputDialog(LeaveHistoryActivity.this, R.style.listview_AlertDialog_style, "回复", "", 200, "");
					d.setInputType(InputType.TYPE_CLASS_TEXT);
					d.setOperationListener(new TextInputDialog.OperationListener() {

						@Override
						public void onConfirm(String text) {
							// Empty or blank replies are dropped without a request.
							if (!StringUtil.isEmptyOrCharNull(text)) {
								reply(leave.getId(), text, leave, templl, line);
							}
						}

						@Override
						public void onCancel() {
						}
					});
					d.show();
				}
			});
			showReplies(holder.replyll, leave, holder.line);
			// An approver sees only their own status line. The approve and reject buttons show
			// only while that status is 0 (pending); -1, 1 and 2 hide them.
			if (needIApprover(leave)) {
				LeaveRels myStatus = getMyProcessStatus(leave);
				if (null != myStatus) {
					showStatus(holder.status, Arrays.asList(myStatus));
					switch (myStatus.getStatus()) {
					case -1:
						holder.operation.setVisibility(View.GONE);
						break;
					case 0:
						holder.operation.setVisibility(View.VISIBLE);
						break;
					case 1:
						holder.operation.setVisibility(View.GONE);
						break;
					case 2:
						holder.operation.setVisibility(View.GONE);
						break;
					}
				} else {
					holder.operation.setVisibility(View.GONE);
				}
				holder.reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Marks the user's own entry as rejected (2) before the request is sent;
						// commit sets it back to 0 if the request fails.
						if (null != leave.getStatus() && leave.getRels().size() > 0) {
							for (int i = 0; i < leave.getRels().size(); i++) {
								if (leave.getRels().get(i).getTeacherId().intValue() == (int) VelvivoApp.getCurrentUserId()) {
									leave.getRels().get(i).setStatus(2);
								}
							}
						}
						commit(leave, 2);
					}
				});
				holder.agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Marks the user's own entry as approved (1) before sending; on failure
						// commit resets it to 0.
						if (null != leave.getStatus() && leave.getRels().size() > 0) {
							for (int i = 0; i < leave.getRels().size(); i++) {
								if (leave.getRels().get(i).getTeacherId().intValue() == (int) VelvivoApp.getCurrentUserId()) {
									leave.getRels().get(i).setStatus(1);
								}
							}
						}
						commit(leave, 1);
					}
				});
			} else {
				// Non-approvers get no buttons and see one status line per approval entry.
				holder.operation.setVisibility(View.GONE);
				showStatus(holder.status, leave.getRels());
			}
			return convertView;
		}
		
		/**
		 * Posts a reply with atUserid fixed at 0. On success the response body is parsed as the
		 * new reply's id, so a non-numeric body would throw. The reply is then stored locally,
		 * appended to the leave and the row's reply area is redrawn.
		 */
		private void reply(final long leaveId, final String content, final Leave leave, final LinearLayout ll, final View line) {
			RequestParams p = new RequestParams();
			p.put("replyUserid", VelvivoApp.getCurrentUserId());
			p.put("atUserid", 0);
			p.put("relationId", leaveId);
			p.put("replyUsername", ContactsCache.getSelf().getUserName());
			p.put("content", content);
			RestClient.post("leave/reply", p, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					System.out.println(responseString);
					CustomToast.showToast(getApplicationContext(), "请求失败，请稍后再试", 1);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					Reply r = new Reply();
					r.setId(Long.parseLong(responseString));
					r.setType(4);
					r.setContent(content);
					r.setReplyUsername(ContactsCache.getSelf().getUserName());
					r.setReplyTime(new Date());
					r.setStatus(0);
					r.setMemberOf(VelvivoApp.getCurrentUser());
					r.setRelationId(leaveId);
					r.setReplyUserid((int)VelvivoApp.getCurrentUserId());
					// Saved to the local reply table so it stays after a reload, alongside the
					// in-memory list update below.
					VelvivoApp.getInstance().getDaoSession().getReplyDao().insert(r);
					if (null == leave.getReplys()) {
						List<Reply> rs = new ArrayList<Reply>();
						rs.add(r);
						leave.setReplys(rs);
					} else {
						leave.getReplys().add(r);
					}
					showReplies(ll, leave, line);
				}
			});;
		}
		
		/**
		 * The divider shows only when the leave has replies. The container is cleared every time
		 * because a recycled row may still hold another leave's replies.
		 */
		private void showReplies(LinearLayout ll, Leave leave, View line) {
			if (null != leave.getReplys() && leave.getReplys().size() > 0) {
				if (line.getVisibility() != View.VISIBLE) {
					line.setVisibility(View.VISIBLE);
				}
			} else {
				if (line.getVisibility() != View.GONE) {
					line.setVisibility(View.GONE);
				}
			}
			ll.removeAllViews();
			if (null != leave.getReplys() && leave.getReplys().size() > 0) {
				for (Reply r : leave.getReplys()) {
					LinearLayout tv = addReplyShowTextView(r);
					ll.addView(tv);
				}
			}
		}
		
		/**
		 * Each reply is inflated into its own view, and ReplyTextView formats the reply's text.
		 */
		private LinearLayout addReplyShowTextView(Reply r) {
			LinearLayout replySimple = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.reply_simple, null);
			ReplyTextView replyContent = (ReplyTextView)replySimple.findViewById(R.id.reply_content);
			replyContent.setHtmlText(r);
			return replySimple;
		}

		private boolean getStatus(Leave leave) {
			boolean status = true;
			if (null != leave.getStatus() && leave.getRels().size() > 0) {
				for (LeaveRels s : leave.getRels()) {
					if (s.getStatus() == 0 || s.getStatus() == 2) {
						status = false;
						break;
					}
				}
			}
			return status;
		}
		
		/**
		 * Null observers are ignored instead of being passed to the base class. BabyAdapter
		 * overrides this the same way.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (null != observer) {
				super.unregisterDataSetObserver(observer);
			}
		}
	}
		
	/**
	 * True when any approval entry belongs to the current user, which compares ids as ints.
	 */
	private boolean needIApprover(Leave leave) {
		for (LeaveRels s : leave.getRels()) {
			if (s.getTeacherId().intValue() == (int) VelvivoApp.getCurrentUserId()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first approval entry for the current user, or null if there is none.
	 */
	private LeaveRels getMyProcessStatus(Leave leave) {
		for (LeaveRels s : leave.getRels()) {
			if (s.getTeacherId().intValue() == (int) VelvivoApp.getCurrentUserId()) {
				return s;
			}
		}
		
		return null;
	}

	/**
	 * Public entry point for code outside the screen, reached through getInstance. An empty list
	 * gets a fresh adapter. Otherwise every entry with a matching id (nulls match each other) is
	 * replaced, and a new leave goes to the top.
	 */
	public void notifyDataChange(Leave leave) {
		try {
			if (leaves.size() == 0) {
				tips.setVisibility(View.GONE);
				leaves.add(leave);
				leaveHistory.setAdapter(new LeaveListAdapter());
			} else {
				boolean exist = false;
				for (int i = 0; i < leaves.size(); i++) {//存在，则修改之
					if (leaves.get(i).getId() == null ? leave.getId() == null : leaves.get(i).getId().equals(leave.getId())) {
						leaves.remove(i);
						leaves.add(i, leave);
						exist = true;
					}
				}
				if (!exist) {//不存在，则添加到最前
					leaves.add(0, leave);
				}
				((LeaveListAdapter)((HeaderViewListAdapter)leaveHistory.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	/**
	 * Replaces only the first leave with the same id and redraws. The adapter may be wrapped or
	 * bare, so both cases are handled. A leave not in the list is ignored.
	 */
	private void notifyItemChange(Leave leave) {
		try {
			for (int i = 0; i < leaves.size(); i++) {
				if (leave.getId() == null ? leaves.get(i).getId() == null : leave.getId().equals(leaves.get(i).getId())) {//存在，则修改之
					leaves.remove(i);
					leaves.add(i, leave);
					if (leaveHistory.getAdapter() instanceof LeaveListAdapter) {
						((LeaveListAdapter)leaveHistory.getAdapter()).notifyDataSetChanged();
					} else {
						((LeaveListAdapter)((HeaderViewListAdapter)leaveHistory.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
					return;
				}
			}
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	/**
	 * Feeds the header avatar grid from `students`. Position 0 is drawn green to match the initial
	 * lastPosition of 0.
	 */
	class BabyAdapter extends BaseAdapter {

		class ViewHolder {
			TextView name;
			RoundImageView avatar;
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
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_baby_list_item, null);
				holder = new ViewHolder();
				holder.avatar = (RoundImageView)convertView.findViewById(R.id.avatar);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			if (0 == position) {
				holder.name.setTextColor(getResources().getColor(R.color.green_text));
			} else {
				holder.name.setTextColor(getResources().getColor(R.color.gray_font));
			}
			// A missing picture path falls back to the same built-in drawable the leave rows use.
			if (!StringUtil.isEmptyOrCharNull(students.get(position).getPicture())) {
				ImageLoader.getInstance().displayImage("http://image.host.example/"+students.get(position).getPicture(), holder.avatar);
			} else {
				ImageLoader.getInstance().displayImage("drawable://2130837528", holder.avatar);
			}
			holder.name.setText(students.get(position).getUserName());
			return convertView;
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (null != observer) {
				super.unregisterDataSetObserver(observer);
			}
		}
	}
	

	/**
	 * Clearing the static reference first stops outside code from updating a closing screen.
	 */
	@Override
	public void finish() {
		instance = null;
		super.finish();
	}
	
	
	/**
	 * Adds one status line per approval entry whose teacher is found in the contacts cache;
	 * entries with unknown teachers are skipped. Cancelled (-1) shows no name and keeps the
	 * default colour; 0, 1 and 2 show the teacher's name with gray, green or orange text.
	 */
	private void showStatus(LinearLayout ll, List<LeaveRels> rels) {
		try {
			ll.removeAllViews();
			if (null != rels && rels.size() > 0) {
				View view;
				TextView v;
				for (int i = 0; i < rels.size(); i++) {
					view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.leave_history_list_item_status, null);
					v = (TextView)view.findViewById(R.id.status);
					Contacts c = ContactsCache.get(rels.get(i).getTeacherId().intValue());
					if (c != null) {
						String name = c.getUserName();
						switch (rels.get(i).getStatus()) {
						case -1:
							v.setText("已取消");
							break;
						case 0:
							v.setText(name+"处理中");
							v.setTextColor(getResources().getColor(R.color.gray));
							break;
						case 1:
							v.setText(name+"已批准");
							v.setTextColor(getResources().getColor(R.color.green_text));
							break;
						case 2:
							v.setText(name+"已拒绝");
							v.setTextColor(getResources().getColor(R.color.orange_content_text));
							break;
						}
						ll.addView(view);
					}
				}
			}
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}
	
	/**
	 * Sends the new status as a PUT to the leave's path and shows a progress dialog until it
	 * finishes. On success the already changed leave is saved and its row redrawn; on failure the
	 * user's own entry goes back to pending (0) and a toast is shown.
	 */
	private void commit(final Leave leave, int status) {
		dialog.startProgressDialog("正在发送...");
		RequestParams p = new RequestParams();
		p.add("status", String.valueOf(status));
		RestClient.put("leave/"+leave.getId(), p, new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				for (LeaveRels r : leave.getRels()) {
					if (r.getTeacherId().intValue() == (int) VelvivoApp.getCurrentUserId()) {
						r.setStatus(0);
					}
				}
				CustomToast.showToast(getApplicationContext(), "请求失败，请稍后再试", 1);
				dialog.stopProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LeaveDBHelper.update(leave);
				notifyItemChange(leave);
				dialog.stopProgressDialog();
			}
		});
	}
	
	/**
	 * Goes through finish so the static instance is cleared, then plays the same exit animation as
	 * the title bar's back button.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
	}
}
