/*
 * Handles leave request pushes. It stores the leave sent in the payload and, when another user
 * made the change, updates the open leave screen or the unread leave counters. For a teacher leave
 * push it also posts a status bar notification that opens the leave history. The notification
 * always uses one fixed id, so a new one replaces the previous one, and cancelNotification removes
 * it.
 */
package com.velvivo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVAnalytics;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.LeaveHistoryActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.dao.Leave;
import com.velvivo.dao.LeaveRels;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.service.LeaveCountService;
import com.velvivo.util.db.LeaveDBHelper;

import java.util.Date;

import org.json.JSONObject;

public class LeavePushReceiver extends BroadcastReceiver {
    private static final String LEAVE = "com.velvivo.avos.LEAVE";
    private static final String TEACHER_LEAVE = "com.velvivo.avos.TEACHERLEAVE";
    /**
     * Shared by notify and cancel so both refer to the same status bar entry.
     */
    private static final int LEAVE_NOTIFICATION_ID = 11122;

    /**
     * Called when the leave history is on screen, so the alert for an item already shown does not
     * stay in the status bar.
     */
    public static void cancelNotification() {
        NotificationManager manager = VelvivoApp.getInstance()
                .getNotificationManager();
        manager.cancel(LEAVE_NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            VelvivoApp app = VelvivoApp.getInstance();
            if (app.isLogin()) {
                String action = intent.getAction();
                if (action.equals(LEAVE) || action.equals(TEACHER_LEAVE)) {
                    JSONObject jsonObject = new JSONObject(intent
                            .getExtras().getString(
                                    "com.avos.avoscloud.Data"));
                    String content = jsonObject.getString("content");
                    Leave l = JSON.parseObject(content, Leave.class);
                    // The update time is set to the moment the push arrives, not taken from the
                    // payload.
                    l.setUpdateTime(new Date());

                    // Saved before the sender check, so the local copy stays current even for the
                    // user's own operations.
                    LeaveDBHelper.update(l);

                    // Only the first relation is read; its operator id decides whether the current
                    // user made this change.
                    LeaveRels rels = l.getRels().get(0);

                    // Changes made by the current user produce no notification and no unread
                    // count.
                    if (rels.getOperateAuthId() != VelvivoApp.getCurrentUserId()) {
                        if (action.equals(LEAVE)) {
                        } else if (action.equals(TEACHER_LEAVE)) {
                            Notification notification = new Notification();
                            String tricker = "您收到一条请假信息，请处理";
                            notification.icon = R.drawable.notification_icon;
                            notification.tickerText = tricker;
                            notification.when = System.currentTimeMillis();
                            // Auto cancel removes the entry once the user taps it.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            notification.number = 1;
                            // The LED fields are set only when the user's settings turn the light
                            // on.
                            if (VelvivoApp.getSettins().isLight()) {
                                notification.ledARGB = 0xff00ff00;
                                notification.ledOnMS = 500;
                                notification.ledOffMS = 100;
                            }

                            // A custom layout shows the same prompt text as the ticker, next to
                            // the app icon.
                            RemoteViews contentView = new RemoteViews(app
                                    .getPackageName(),
                                    R.layout.leave_notification);
                            contentView.setTextViewText(R.id.content, tricker);
                            contentView.setImageViewResource(
                                    R.id.notification_icon,
                                    R.drawable.ic_launcher);

                            notification.contentView = contentView;
                            Intent it = new Intent(app
                                    .getApplicationContext(), LeaveHistoryActivity.class);
                            it.addCategory(Intent.CATEGORY_LAUNCHER);
                            // NEW_TASK is needed because the activity is started from outside an
                            // activity context; SINGLE_TOP reuses a history screen that is already
                            // on top.
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            PendingIntent pendingIntent = PendingIntent
                                    .getActivity(app
                                            .getApplicationContext(), 105, it,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            notification.contentIntent = pendingIntent;

                            VelvivoApp.getSettins().vibrate();
                            VelvivoApp.getSettins().ring();

                            app
                                    .getNotificationManager()
                                    .notify(LEAVE_NOTIFICATION_ID, notification);
                        }
                        // When the history screen is open, it receives the leave directly, so the
                        // counter is not raised and the alert is cleared.
                        if (LeaveHistoryActivity.getInstance() != null) {
                            LeaveHistoryActivity.getInstance().notifyDataChange(
                                    l);
                            cancelNotification();
                        } else {
                            // Otherwise the unread count grows by one, and the new total is sent
                            // to each open screen that shows it.
                            LeaveCountService.increase(1);
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().setMybabyUnreadMessageCount(
                                        LeaveCountService.total());
                            }
                            if (AboutMeFragment.getInstance() != null) {
                                AboutMeFragment.getInstance()
                                        .setLeaveUnreadCount(LeaveCountService.total());
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            AVAnalytics.onError(context, e.getMessage());
        }
    }
}
