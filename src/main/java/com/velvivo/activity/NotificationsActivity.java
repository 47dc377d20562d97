/*
 * Shows the notification center behind the bell. A list header holds unread badges for likes,
 * replies and reminders, plus a block of join-class messages kept as JSON in preferences. Below it
 * is a list of pending-student messages loaded through DecidedMessageDBHelper. When the user views
 * a kind of message, its unread count is read first and subtracted from RemindCountService, and
 * only then is its source cleared or marked. The static getters compute the same counts without a
 * screen, getUnreadTotal adds them up, and the static instance lets other code refresh a
 * pending-student row through updateDecidedMessage.
 */
package com.velvivo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.DecidedMessageAdapter;
import com.velvivo.bean.MergenceMessage;
import com.velvivo.dao.DecidedMessage;
import com.velvivo.dao.FocusMessageDao;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.RemindMessageCountUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.SystemMessageCountUtil;
import com.velvivo.util.db.DecidedMessageDBHelper;
import com.velvivo.view.ActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心（首页和我的宝贝的铃铛）：收到的赞、评论、提醒，入班消息，待确认的学生信息。
 * 铃铛数 RemindCountService 在查看对应消息时减去。
 */
public class NotificationsActivity extends BaseActivity {

	/**
	 * Static handle to the live screen. It is null before onCreate and after this object's
	 * onDestroy, so callers must check it before using updateDecidedMessage.
	 */
	private static NotificationsActivity instance;

	private ActionBarView titleBar;
	private ListView decidedMessageList;
	private DecidedMessageAdapter adapter;
	private TextView likesUnreadCount;
	private TextView replysUnreadCount;
	private TextView remindUnreadCount;

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static NotificationsActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		instance = this;
		initTitle();
		initView();
	}

	private void initTitle() {
		titleBar = (ActionBarView) findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setTitleText(R.string.notifications_title);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.zoomout);
			}
		});
	}

	private void initView() {
		decidedMessageList = (ListView) findViewById(R.id.decided_message_list);
		View header = LayoutInflater.from(this).inflate(R.layout.notifications_header, null);
		likesUnreadCount = (TextView) header.findViewById(R.id.likes_unread_count);
		replysUnreadCount = (TextView) header.findViewById(R.id.replys_unread_count);
		remindUnreadCount = (TextView) header.findViewById(R.id.remind_unread_count);

		// Each tap reads the badge count from the database and subtracts it from the bell. The
		// badge itself is recomputed in onResume when the user comes back. Type 0 opens the like
		// list and type 1, below, the reply list.
		header.findViewById(R.id.likes_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 赞列表打开时把未读的赞标为已读
				RemindCountService.decrease(getLikeUnreadCount());
				startLikeReplyMessage(0);
			}
		});
		header.findViewById(R.id.replys_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemindCountService.decrease(getReplyUnreadCount());
				startLikeReplyMessage(1);
			}
		});
		header.findViewById(R.id.remind_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is read before clear() so the full number is subtracted; the badge
				// source is then reset before RemindMessageActivity opens.
				RemindCountService.decrease(RemindMessageCountUtil.getRemindMessageCount());
				RemindMessageCountUtil.clear();
				Intent i = new Intent(NotificationsActivity.this, RemindMessageActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});

		// The join-class rows go into the header before the header is attached to the list.
		initJoinClazzMessages(header);

		// The header is added before setAdapter, which older ListView versions require. Passing
		// false keeps the header from being selectable as a list item.
		decidedMessageList.addHeaderView(header, null, false);
		List<DecidedMessage> messages = DecidedMessageDBHelper.loadAll();
		adapter = new DecidedMessageAdapter(messages, this);
		decidedMessageList.setAdapter(adapter);
		// An empty table hides the pending-students title, leaving only the header sections.
		if (messages.size() == 0) {
			header.findViewById(R.id.decided_message_title).setVisibility(View.GONE);
		}
		// 待确认学生的消息在这里都已看到
		RemindCountService.decrease(SystemMessageCountUtil.getDecidedMessageCount());
		// Cleared only after its value was subtracted, so neither the bell nor getUnreadTotal
		// counts these messages again.
		SystemMessageCountUtil.clearDecidedMessageCount();
	}

	/**
	 * 入班消息：显示保存的全部，未读的标为已读
	 */
	private void initJoinClazzMessages(View header) {
		LinearLayout joinClazzList = (LinearLayout) header.findViewById(R.id.join_clazz_list);
		List<MergenceMessage> records = loadJoinClazzMessages();
		if (records.size() == 0) {
			header.findViewById(R.id.join_clazz_title).setVisibility(View.GONE);
			return;
		}
		// Status 0 means unread, and each such record is switched to 1 in memory while its row is
		// added. For example, three stored records of which two have status 0 give unread = 2.
		int unread = 0;
		for (MergenceMessage m : records) {
			View item = LayoutInflater.from(this).inflate(R.layout.join_clazz_message_item, null);
			((TextView) item.findViewById(R.id.content)).setText(m.getMessageContent());
			joinClazzList.addView(item);
			int status = m.getStatus();
			if (status == 0) {
				m.setStatus(1);
				unread++;
			}
		}
		// The list is written back under the key loadJoinClazzMessages reads, but only when a
		// status changed. The bell then drops by the same number (2 in the example), so
		// getUnreadTotal stops counting these records.
		if (unread > 0) {
			PreferencesUtil.putString(VelvivoApp.getInstance(),
					PreferencesUtil.getKey("values_key_my_baby_unhandle_data"),
					JSON.toJSONString(records), "app_values");
			RemindCountService.decrease(unread);
		}
	}

	private void startLikeReplyMessage(int type) {
		Intent i = new Intent(this, LikeReplyMessageActivity.class);
		i.putExtra("type", type);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
		// Counts are re-read on every resume, so the badges show what the like, reply and remind
		// screens changed while this one was covered.
		MainActivity.showCount(likesUnreadCount, getLikeUnreadCount());
		MainActivity.showCount(replysUnreadCount, getReplyUnreadCount());
		MainActivity.showCount(remindUnreadCount, RemindMessageCountUtil.getRemindMessageCount());
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The handle is cleared only if it still points here, so a newer instance that set it in
		// its own onCreate keeps it when an older one is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 待确认学生消息的状态或已读改变后刷新该行
	 */
	public void updateDecidedMessage(DecidedMessage message) {
		// Replaces the first row whose id matches, in the adapter's own list. With no match the
		// list is unchanged but still redrawn.
		List<DecidedMessage> data = adapter.getData();
		long id = message.getId();
		for (int i = 0; i < data.size(); i++) {
			long _id = data.get(i).getId();
			if (_id == id) {
				data.set(i, message);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 未读的赞（status 0）
	 */
	public static int getLikeUnreadCount() {
		// Counts the current user's FocusMessage rows with IsLike true and Status 0, narrowing the
		// long count to int. getReplyUnreadCount runs the same query with IsLike false.
		return (int) VelvivoApp.getInstance().getDaoSession().getFocusMessageDao().queryBuilder()
				.where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
						FocusMessageDao.Properties.IsLike.eq(true),
						FocusMessageDao.Properties.Status.eq(0)).count();
	}

	/**
	 * 未读的评论（status 0）
	 */
	public static int getReplyUnreadCount() {
		return (int) VelvivoApp.getInstance().getDaoSession().getFocusMessageDao().queryBuilder()
				.where(FocusMessageDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser()),
						FocusMessageDao.Properties.IsLike.eq(false),
						FocusMessageDao.Properties.Status.eq(0)).count();
	}

	/**
	 * 推送保存在 app_values 中的入班消息
	 */
	private static List<MergenceMessage> loadJoinClazzMessages() {
		List<MergenceMessage> records = new ArrayList<MergenceMessage>();
		String src = PreferencesUtil.getString(VelvivoApp.getInstance(),
				PreferencesUtil.getKey("values_key_my_baby_unhandle_data"), "app_values");
		// A string that StringUtil.isEmptyOrCharNull rejects yields an empty list. Otherwise each
		// array element is re-serialized and bound to MergenceMessage one by one.
		if (!StringUtil.isEmptyOrCharNull(src)) {
			JSONArray array = JSON.parseArray(src);
			for (int i = 0; i < array.size(); i++) {
				records.add(JSON.parseObject(array.getJSONObject(i).toJSONString(), MergenceMessage.class));
			}
		}
		return records;
	}

	/**
	 * 保存下来尚未查看的消息总数，用于启动时的铃铛数
	 */
	public static int getUnreadTotal() {
		// Join-class records still at status 0 count as unread here, since only
		// initJoinClazzMessages switches them to 1.
		int joinClazzUnread = 0;
		for (MergenceMessage m : loadJoinClazzMessages()) {
			int status = m.getStatus();
			if (status == 0) {
				joinClazzUnread++;
			}
		}
		// Adds the five sources; this screen subtracts each one from the bell when the matching
		// messages are viewed.
		return RemindMessageCountUtil.getRemindMessageCount()
				+ SystemMessageCountUtil.getDecidedMessageCount()
				+ getLikeUnreadCount() + getReplyUnreadCount() + joinClazzUnread;
	}
}
