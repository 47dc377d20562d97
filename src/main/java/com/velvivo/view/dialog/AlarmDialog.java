/*
 * Shows a due remind (creator's avatar and name, the note, the linked subject or a deleted notice,
 * and the remind time) while it sounds the app alarm and flashes a red LED notification. onCreate
 * starts the alarm, schedules its later stop, restart and stop on one Timer, and posts the
 * notification. The done button, the delay button and the missed-reminds tip each cancel the
 * notification, the timer and the alarm before dismissing. Done reports onDone(null) to the
 * listener and delay reports onCancle().
 */
package com.velvivo.view.dialog;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.RemindMessageActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Remind;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.DateUtils;
import com.velvivo.util.RemindMessageCountUtil;
import com.velvivo.view.RoundImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 一个自定义的提醒提示框。
 */
public class AlarmDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private ChoiceGroupsDialog.DialogDoneListener listener;

	private Remind remind;

	/**
	 * Shared by the three scheduled alarm steps and cancelled on each dismiss path; once
	 * cancelled, a Timer accepts no new tasks.
	 */
	private Timer timer = new Timer();

	private int missRemindCount = 0;

	NotificationManager nm;

	/**
	 * Notification id used both to post the LED notification and to cancel it, so both calls must
	 * use the same value.
	 */
	private int id = 20015;


	public AlarmDialog(Context context) {
		super(context);
	}

	public AlarmDialog(Context context, int theme,
			ChoiceGroupsDialog.DialogDoneListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;

	}

	public AlarmDialog(Context context, int theme,
			ChoiceGroupsDialog.DialogDoneListener listener, Remind remind) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.remind = remind;
	}

	// 设置错过的提醒数目
	public void setMissRemindCount(int missRemindCount) {
		// Read only in onCreate, so it has to be set before the dialog is first shown for the
		// missed-reminds tip to appear.
		this.missRemindCount = missRemindCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_remind_alarm);

		findViewById(R.id.rl_done).setOnClickListener(this);
		findViewById(R.id.rl_delay).setOnClickListener(this);
		// 加载提醒人信息，刷新UI
		RoundImageView avatar = (RoundImageView) findViewById(R.id.avatar);
		TextView sender = (TextView) findViewById(R.id.sender);
		TextView content = (TextView) findViewById(R.id.remind_content);
		TextView remindHour = (TextView) findViewById(R.id.remind_time_hh);
		TextView remindMonth = (TextView) findViewById(R.id.remind_time_mm);
		TextView remindDay = (TextView) findViewById(R.id.remind_time_dd);

		View subjectView = findViewById(R.id.subject_content_display);
		TextView deleteTips = (TextView) findViewById(R.id.delete_tips);
		TextView subjectSender = (TextView) findViewById(R.id.subject_sender);
		TextView subjectContent = (TextView) findViewById(R.id.subject_content);

		// Creator looked up by id; if the cache has no entry, the avatar and sender keep their
		// layout defaults.
		Contacts c = ContactsCache.get(remind.getCreateAuthId().intValue());

		if (c != null) {
			ImageLoader.getInstance().displayImage(
					"http://image.example/" + c.getPicture(), avatar);
			sender.setText(c.getRelationShow());
		}

		content.setText(remind.getNote());

		// 提醒事项赋值
		if (remind.getSubject() == null) {
			// A null subject shows the deleted notice in place of the subject block.
			subjectView.setVisibility(View.GONE);
			deleteTips.setVisibility(View.VISIBLE);
		} else {
			subjectView.setVisibility(View.VISIBLE);
			deleteTips.setVisibility(View.GONE);
			Contacts sc = ContactsCache.get(remind.getSubject().getPostUserid());
			if (sc != null) {
				subjectSender.setText(sc.getRelationShow());
			}
			subjectContent.setText(remind.getSubject().getContent());
		}

		remindHour.setText(DateUtils.format("HH:mm", remind.getRemindTime()));
		remindMonth.setText(DateUtils.format("M月", remind.getRemindTime()));
		remindDay.setText(DateUtils.format("dd", remind.getRemindTime()));

		View missTips = findViewById(R.id.miss_tips);

		if (missRemindCount > 0) {
			missTips.setVisibility(View.VISIBLE);
			missTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, RemindMessageActivity.class);
					context.startActivity(i);
					// The current RemindMessageCountUtil count is passed to
					// RemindCountService.decrease before clear(), so it is read before it is
					// reset.
					RemindCountService.decrease(
							RemindMessageCountUtil.getRemindMessageCount());
					RemindMessageCountUtil.clear();
					nm.cancel(id);
					timer.cancel();
					timer.purge();
					VelvivoApp.getSettins().stopAlarm();
					dismiss();
				}
			});
		}
		
		// Timeline in milliseconds from here: sound now, stop at 40000, sound again at 100000,
		// stop at 140000; the tasks run on the Timer's own thread.
		VelvivoApp.getSettins().alarm();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				VelvivoApp.getSettins().stopAlarm();
			}
		}, 40000);

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				VelvivoApp.getSettins().alarm();
			}
		}, 100000);

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				VelvivoApp.getSettins().stopAlarm();
			}
		}, 140000);
		
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
	    Notification notification = new  Notification();        
	    // LED-only notification: red light, 400 ms on and 200 ms off, posted under id and
	    // cancelled with it on dismiss.
	    notification.ledARGB = context.getResources().getColor(R.color.red);           
	    notification.ledOnMS = 400;    
	    notification.ledOffMS = 200;      
	    notification.flags = Notification.FLAG_SHOW_LIGHTS;  
	    nm.notify(id , notification);

	}

	@Override
	public void onClick(View v) {

		// Every click first ends the LED, the timer and the alarm; only the two button ids also
		// notify the listener and dismiss.
		nm.cancel(id);
		timer.cancel();
		timer.purge();
		VelvivoApp.getSettins().stopAlarm();
		switch (v.getId()) {
		case R.id.rl_done:
			listener.onDone(null);
			dismiss();
			break;
		case R.id.rl_delay:
			listener.onCancle();
			dismiss();
			break;
		default:
			break;
		}

	}

}
