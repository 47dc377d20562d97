/*
 * Handles the app's cloud push broadcasts, choosing a branch by intent action once a user is
 * logged in with a nonzero id. Notice and baby-show pushes from other users refresh unread marks
 * and open lists, and notices with a positive isMain also post a custom notification. Family
 * apply/invite, class-group join, forced logout, remind and alarm pushes each parse the
 * "com.avos.avoscloud.Data" extra, then update local storage, counters, open screens or dialogs.
 * Alarms may be deferred through a Handler and then go through alarm(), which marks the remind on
 * the device and on the server before showing a dialog. The static cancel methods clear this
 * receiver's fixed notification ids.
 */
package com.velvivo.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.LogUtil;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NewFamilyActivity;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.bean.JoinClazzGroupMessage;
import com.velvivo.bean.MergenceMessage;
import com.velvivo.bean.Subject;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.FamilyMemberRecord;
import com.velvivo.dao.Remind;
import com.velvivo.dao.RemindDao;
import com.velvivo.fragment.GroupContactsFragment;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.fragment.show.CookbookListFragment;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;
import com.velvivo.message.ChatMessageReceiver;
import com.velvivo.message.ChatMessageService;
import com.velvivo.net.RestClient;
import com.velvivo.notification.ChatMessageNotification;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.DateUtils;
import com.velvivo.util.ExitAppUtils;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.RemindMessageCountUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.SystemMessageCountUtil;
import com.velvivo.util.db.FamilyRecordDBHelper;
import com.velvivo.util.db.RemindDBHelper;
import com.velvivo.view.dialog.AlarmDialog;
import com.velvivo.view.dialog.ChoiceGroupsDialog;
import com.velvivo.view.dialog.LoginStatusLostDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AVOSPushReceiver extends BroadcastReceiver{
    private static final String SSO_LOGIN_ACTION = "com.velvivo.avos.EXIT";
    private static final String INVITE_ACTION = "com.velvivo.avos.INVITE2";
    private static final String BABYSHOW_ACTION = "com.velvivo.avos.BABYSHOW";
    private static final String NOTICE_ACTION = "com.velvivo.avos.NOTICE";
    private static final String JOINCLAZZGROUP_ACTION = "com.velvivo.avos.JOINCLAZZGROUP";
    private static final String APPLY_ACTION = "com.velvivo.avos.APPLY";
    private static final String REMIND = "com.velvivo.avos.REMIND";
    private static final String ALARM = "com.velvivo.avos.CLOCK";
    /**
     * Message code for deferred alarms: onReceive posts it with the payload, and the handler sends
     * only messages with this code on to alarm().
     */
    private static final int alarm_what = 1001;
    private static final String TAG = "APP-PUSH";
    /**
     * Fixed notification ids, so each new post of one kind replaces the last one, and the cancel
     * methods below can remove them by id.
     */
    private static final int NOTIFICATION_ID = 11112;
    private static final int APPLY_INVITE_NOTIFICATION = 11110;
    private static final int NOTICE_NOTIFICATION_ID = 11122;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that creates this
     * receiver; deferred alarm messages run there.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            Remind r;
            Context c;
            Intent i;
            if (msg.what == alarm_what) {
                // The array order (remind, context, intent) must match the order packed in the
                // ALARM branch of onReceive.
                Object[] obs = (Object[]) msg.obj;
                r = (Remind) obs[0];
                c = (Context) obs[1];
                i = (Intent) obs[2];
                alarm(r, c, i);
            }
        };
    };
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Nothing is handled while logged out; a current user id of 0 below is treated the
            // same way.
            if (!VelvivoApp.getInstance().isLogin()) {
                return;
            }
            String action = intent.getAction();
            if (VelvivoApp.getCurrentUserId() == 0) {
                return;
            }
            // First pass for notice and baby-show pushes: it only marks items unread and refreshes
            // any list fragment that is open. A return inside this try leaves onReceive entirely,
            // so the notice notification further down is skipped as well.
            if (action.equals(NOTICE_ACTION) || action.equals(BABYSHOW_ACTION)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras()
                            .getString("com.avos.avoscloud.Data"));
                    // Pushes about the current user's own post are ignored.
                    if (json.getLong("postUserid") == VelvivoApp.getCurrentUserId()) {
                        return;
                    }
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showUnReadImage(0);
                    }
                    // Routing by type: NOTICE type 2 marks tab 0 and refreshes notices, NOTICE
                    // type 3 marks tab 2 and refreshes cookbooks, BABYSHOW type 1 marks tab 1 and
                    // refreshes works, BABYSHOW type 0 marks tab 2 and refreshes shows. Other
                    // types only set the unread image.
                    int type = json.getInt("type");
                    if (action.equals(NOTICE_ACTION)) {
                        if (type == 2) {
                            if (ShowTopFragment.getInstance() != null) {
                                ShowTopFragment.getInstance().showUnreadMark(0);
                            }
                            if (NoticeListFragment.getInstance() != null) {
                                NoticeListFragment.getInstance().onRefresh();
                            }
                        } else if (type == 3) {
                            if (ShowTopFragment.getInstance() != null) {
                                ShowTopFragment.getInstance().showUnreadMark(2);
                            }
                            if (CookbookListFragment.getInstance() != null) {
                                CookbookListFragment.getInstance().onRefresh();
                            }
                        }
                    }
                    if (action.equals(BABYSHOW_ACTION)) {
                        if (type == 1) {
                            if (ShowTopFragment.getInstance() != null) {
                                ShowTopFragment.getInstance().showUnreadMark(1);
                            }
                            if (WorkListFragment.getInstance() != null) {
                                WorkListFragment.getInstance().onRefresh();
                            }
                        } else if (type == 0) {
                            if (ShowTopFragment.getInstance() != null) {
                                ShowTopFragment.getInstance().showUnreadMark(2);
                            }
                            if (ShowListFragment.getInstance() != null) {
                                ShowListFragment.getInstance().onRefresh();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AVAnalytics.onError(context, e.getMessage());
                }
            }
            // Second pass for notices, which builds the system notification; the payload is parsed
            // again because the first pass keeps no state.
            if (action.equals(NOTICE_ACTION)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                    String channel = intent.getExtras().getString("com.avos.avoscloud.Channel");
                    if (json.getLong("postUserid") == VelvivoApp.getCurrentUserId()) {
                        return;
                    }
                    int isMain = json.getInt("isMain");
                    int type = json.getInt("type");
                    // When isMain is 0 or less, no notification is posted, although the first pass
                    // has already updated the unread marks.
                    if (isMain <= 0) {
                        return;
                    }
                    LogUtil.log.d(TAG, "receive push from channel "
                            + channel + ",content: " + json.toString());
                    Notification notification = new Notification();
                    String title = "";
                    int fragmentIndex = 0;
                    // Type 1 opens tab 1 with the homework title, type 3 opens tab 2 with the
                    // cookbook title, and any other type opens tab 0 with the notice title.
                    if (type == 1) {
                        fragmentIndex = 1;
                        title = "作业";
                    } else if (type == 3) {
                        fragmentIndex = 2;
                        title = "食谱";
                    }else{
                        title = "通知";
                    }
                    String tricker = "您有一条新" + title +",请注意查看";
                    notification.icon = R.drawable.notification_icon;
                    notification.tickerText = tricker;
                    notification.when = System.currentTimeMillis();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.number = 1;
                    // LED blinking is set only when the user's light setting is on: green, 500 ms
                    // on and 100 ms off.
                    if (VelvivoApp.getSettins().isLight()) {
                        notification.ledARGB = Color.GREEN;
                        notification.ledOnMS = 500;
                        notification.ledOffMS = 100;
                    }
                    RemoteViews contentView = new RemoteViews(
                            VelvivoApp.getInstance().getPackageName(),
                            R.layout.message_notification);
                    contentView.setTextViewText(R.id.notification_title, title);
                    contentView.setTextViewText(R.id.notification_content,
                            json.getString("content"));
                    contentView.setTextViewText(R.id.notification_time,
                            DateUtils.format("HH:mm", null));
                    contentView.setTextViewText(R.id.notification_unread_count,
                            String.valueOf(1));
                    contentView.setImageViewResource(R.id.notification_icon,
                            R.drawable.ic_launcher);
                    notification.contentView = contentView;


                    Intent i = new Intent(VelvivoApp.getInstance()
                            .getApplicationContext(), MainActivity.class);
                    // The target tab is passed to MainActivity through a shared slot in
                    // VelvivoApp, not through intent extras, so the slot holds whatever the most
                    // recent notice set.
                    Map<String, Object> extraParam = new HashMap<String, Object>();
                    extraParam.put("first_location", R.id.baby_show_btn);
                    extraParam.put("fragment_index", fragmentIndex);
                    VelvivoApp.setExtraParam(extraParam);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 102 with FLAG_UPDATE_CURRENT means every notice reuses one
                    // PendingIntent instead of creating a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            VelvivoApp.getInstance()
                                    .getApplicationContext(), 102, i,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.contentIntent = pendingIntent;
                    VelvivoApp.getSettins().vibrate();
                    VelvivoApp.getSettins().ring();
                    VelvivoApp.getInstance().getNotificationManager()
                            .notify(NOTICE_NOTIFICATION_ID, notification);
                }catch (Exception e) {
                    e.printStackTrace();
                    AVAnalytics.onError(context, e.getMessage());
                }
            }else if(action.equals(APPLY_ACTION) || action.equals(INVITE_ACTION)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras()
                            .getString("com.avos.avoscloud.Data"));
                    // Unread image index 1 is used for family apply/invite pushes, while notices
                    // and shows use index 0.
                    if(MainActivity.getInstance() != null){
                        MainActivity.getInstance().showUnReadImage(1);
                    }
                    String content = json.getString("content");
                    FamilyMemberRecord f = JSON.parseObject(content, FamilyMemberRecord.class);
                    // A record id already stored locally means this push was already shown, so
                    // repeated pushes for one record produce one notification.
                    if(FamilyRecordDBHelper.get(f.getId()) == null){
                        Notification notification = new Notification();
                        String tricker = "";
                        tricker = f.getInitiatorUsername()+"邀请你加入他的亲友圈";
                        notification.icon = R.drawable.notification_icon;
                        notification.tickerText = tricker;
                        notification.when = System.currentTimeMillis();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification.number = 1;
                        if (VelvivoApp.getSettins().isLight()) {
                            notification.ledARGB = Color.GREEN;
                            notification.ledOnMS = 500;
                            notification.ledOffMS = 100;
                        }
                        RemoteViews contentView = new RemoteViews(
                                VelvivoApp.getInstance().getPackageName(),
                                R.layout.apply_and_invite_notification);
                        contentView.setTextViewText(R.id.content,
                                tricker);
                        contentView.setImageViewResource(R.id.notification_icon,
                                R.drawable.ic_launcher);
                        notification.contentView = contentView;

                        Intent i = new Intent(VelvivoApp.getInstance()
                                .getApplicationContext(), NewFamilyActivity.class);
                        // The parsed record travels as an intent extra, so NewFamilyActivity opens
                        // on this record when the notification is tapped.
                        i.putExtra("record", f);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                VelvivoApp.getInstance()
                                        .getApplicationContext(), 105, i,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.contentIntent = pendingIntent;
                        VelvivoApp.getSettins().vibrate();
                        VelvivoApp.getSettins().ring();
                        VelvivoApp.getInstance().getNotificationManager()
                                .notify(APPLY_INVITE_NOTIFICATION, notification);
                        // The record is saved after the notification is posted; this save is what
                        // makes the duplicate check above skip later copies.
                        FamilyRecordDBHelper.insertOrReplace(f);
                        // When NewFamilyActivity is the foreground screen, the record is appended
                        // to its list directly. Otherwise the system message count goes up by 1
                        // and the contacts and main screen badges are recomputed.
                        if(NewFamilyActivity.class.getName().equals(VelvivoApp.getInstance().runningInForceClass())){
                            NewFamilyActivity.getInstance().addFamilyMemberRecord(Arrays.asList(f));
                        }else{
                            SystemMessageCountUtil.increateSystemMessageCount(1);
                            if (GroupContactsFragment.getInstance() != null) {
                                GroupContactsFragment.getInstance().setNewFamilyUnreadCount();
                            }
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().setUnreadMessageCount(MessageCountCache.getAllUnreadCount() + SystemMessageCountUtil.getSystemMessageCount());
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    AVAnalytics.onError(context, e.getMessage());
                }
            }else if (action.equals(JOINCLAZZGROUP_ACTION)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                    // The content field is itself a JSON string, and its joinClazzGroupMessage
                    // field holds another JSON string, so it is parsed in two steps.
                    String content = JSON.parseObject(json.getString("content")).getString("joinClazzGroupMessage");
                    JoinClazzGroupMessage jgm = JSON.parseObject(content, JoinClazzGroupMessage.class);
                    MergenceMessage _m = new MergenceMessage();
                    // A join request is stored as a merged message with status 0 and type 2.
                    _m.setStatus(0);
                    _m.setType(2);
                    _m.setGroupMaps(jgm.getGroupMaps());
                    _m.setMessageContent(jgm.getMessageContent());

                    // Append the new message to the stored list of unhandled messages
                    List<MergenceMessage> records = new ArrayList<MergenceMessage>();
                    // The pending list is kept as a JSON array string in the "app_values"
                    // preferences. An empty or missing string, or an empty array, starts a new
                    // list.
                    String src = PreferencesUtil.getString(VelvivoApp.getInstance(), PreferencesUtil.getKey("values_key_my_baby_unhandle_data"), "app_values");
                    if (StringUtil.isEmptyOrCharNull(src) || JSON.parseArray(src).size() == 0) {
                    } else {
                        JSONArray array = JSON.parseArray(src);
                        for (int i = 0; i < array.size(); i++) {
                            com.alibaba.fastjson.JSONObject obj = array.getJSONObject(i);
                            MergenceMessage info = JSON.parseObject(obj.toJSONString(), MergenceMessage.class);
                            records.add(info);
                        }
                    }
                    // The whole list is re-serialized and rewritten, so the stored array grows by
                    // one entry for each join push.
                    records.add(_m);
                    String result = JSON.toJSONString(records);
                    PreferencesUtil.putString(VelvivoApp.getInstance(), PreferencesUtil.getKey("values_key_my_baby_unhandle_data"), result, "app_values");
                    // Both the remind counter and the system message counter go up by 1 for each
                    // join push.
                    RemindCountService.increase(1);
                    SystemMessageCountUtil.increateSystemMessageCount(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    AVAnalytics.onError(context, e.getMessage());
                }
            } else if(action.equals(SSO_LOGIN_ACTION)){
                // This branch has no inner try: a JSONException here reaches the outer catch and
                // is only printed.
                JSONObject json = new JSONObject(intent.getExtras()
                        .getString("com.avos.avoscloud.Data"));
                String content = json.getString("content");
                JSONObject j = new JSONObject(content);
                String modle = j.getString("deviceInfo");
                long time = j.getLong("exitTime");
                    // The dialog text shows exitTime, formatted with the pattern yyyy-MM-dd HH:mm,
                    // and the deviceInfo model of the other device.
                    String tip_content = "您的账号已于"+DateUtils.formatTimeMillis("yyyy-MM-dd HH:mm ",time) +"在另一台设备" + modle + "登录,如果这不是你的操作,请尽快修改密码.请重新登录.";
                // Teardown runs before any UI. It closes the chat session, clears the login flag,
                // cancels chat and push notifications and destroys the chat receiver, then removes
                // the stored password, user id and account and resets the app.
                ChatMessageService.closeSession();
                PreferencesUtil.putBoolean(context, "login_state", false,
                        "share_current_login_user_info");
                ChatMessageNotification.getInstance().cancleAllnotification();
                cancleAllNotification();
                ChatMessageReceiver.getReceiver().distroy();
                PreferencesUtil.putBoolean(VelvivoApp.getInstance(), "login_state", false, "share_current_login_user_info");
                PreferencesUtil.remove(VelvivoApp.getInstance(), "password", "share_current_login_user_info");
                PreferencesUtil.remove(VelvivoApp.getInstance(), "userid", "share_current_login_user_info");
                PreferencesUtil.remove(VelvivoApp.getInstance(), "userAccount", "share_current_login_user_info");
                VelvivoApp.resetApp();
                // The logout dialog appears only while MainActivity exists; otherwise the session
                // is still cleared, but no prompt is shown.
                if(MainActivity.getInstance() != null){
                    LoginStatusLostDialog dialog = new LoginStatusLostDialog(MainActivity.getInstance(),
                            R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
                        @Override
                        public void onDone(Object param) {
                            // Confirming opens LoginActivity from MainActivity if it still exists,
                            // or from the application context with FLAG_ACTIVITY_NEW_TASK, and
                            // then finishes MainActivity.
                            Intent intent = new Intent(VelvivoApp.getInstance(), LoginActivity.class);
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().startActivity(intent);
                                MainActivity.getInstance().overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                VelvivoApp.getInstance().startActivity(intent);
                            }
                            if(MainActivity.getInstance() != null){
                                MainActivity.getInstance().finish();
                            }
                        }
                        @Override
                        public void onCancle() {

                        }
                    });
                    dialog.setContent(tip_content);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

            } else if(action.equals(REMIND)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras()
                            .getString("com.avos.avoscloud.Data"));
                    String content = json.getString("content");
                    Remind remind = JSON.parseObject(content, Remind.class);
                    // Reminds the current user created are not stored again or counted.
                    if (remind.getCreateAuthId().longValue() != VelvivoApp.getCurrentUserId()) {
                        // The raw subject JSON is kept as a string on the remind; the ALARM branch
                        // falls back to this stored string.
                        String subjectString = new JSONObject(content).getString("subject");
                        remind.setSubjectString(subjectString);
                        QueryBuilder<Remind> rqb = VelvivoApp.getInstance().getDaoSession().getRemindDao().queryBuilder();
                        rqb.where(RemindDao.Properties.Owner.eq(VelvivoApp.getCurrentUser()),
                                RemindDao.Properties.Id.eq(remind.getId()));
                        // If no local remind exists for this owner and id, both remind counters go
                        // up by 1. The remind is saved in either case, so a repeated push for the
                        // same id is counted once.
                        Remind r = rqb.unique();
                        if (r == null) {
                            RemindMessageCountUtil.increateRemindMessageCount(1);
                            RemindCountService.increase(1);
                        }
                        RemindDBHelper.save(remind);
                    }
                } catch (Exception e) {
                    AVAnalytics.onError(context, e.getMessage());
                }
            }else if (ALARM.equals(action)) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras()
                            .getString("com.avos.avoscloud.Data"));
                    String content = json.getString("content");
                    Remind remind = JSON.parseObject(content, Remind.class);
                    // Alarms are handled only for reminds already stored on this device.
                    if (RemindDBHelper.getRemind(remind.getId()) != null) {
                        JSONObject o = new JSONObject(content);
                        String subjectString = o.getString("subject");
                        // An empty subject in the alarm payload falls back to the subject string
                        // saved when the remind push arrived.
                        if (StringUtil.isEmptyOrCharNull(subjectString)) {
                            subjectString = RemindDBHelper.getRemind(remind.getId()).getSubjectString();
                        }
                        Subject s = JSON.parseObject(subjectString, Subject.class);
                        remind.setSubject(s);
                        // Without a running MainActivity, show the alarm after a delay
                        if (MainActivity.getInstance() == null) {
                            // The delay is 10000 ms, or 10 seconds; alarm() still returns before
                            // its dialog if MainActivity is missing at that point.
                            Message msg = new Message();
                            msg.obj = new Object[] { remind, context, intent };
                            msg.what = alarm_what;
                            handler.sendMessageDelayed(msg, 10000);
                        } else {
                            alarm(remind, context, intent);
                        }
                    }
                } catch (Exception e) {
                    AVAnalytics.onError(context, e.getMessage());
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Marks the remind with status 2 locally and on the server, brings the app's task forward,
     * then shows a non-cancelable alarm dialog over MainActivity when one exists.
     */
    private void alarm(final Remind remind, Context context, Intent intent) {
        RemindDBHelper.changeMyStatus(remind, 2);
        changeMyRemindStatus(remind, 2);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        // Looks through up to 20 running tasks; only the first whose top activity is in the
        // "com.velvivo" package is used.
        List<ActivityManager.RunningTaskInfo> task_info = activityManager
                .getRunningTasks(20);
        for (int i = 0; i < task_info.size(); i++) {
            if (!"com.velvivo".equals(task_info.get(i).topActivity
                    .getPackageName())) {
                continue;
            }
            task_info.get(i).topActivity.getClassName();
            // The incoming push intent is reused and pointed at MainActivity as a launcher MAIN
            // intent, with flags that reorder the existing task to the front instead of starting a
            // new one.
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(context, MainActivity.class));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            break;
        }
        // Runs whether or not a task was found. The dialog then needs a live MainActivity and is
        // skipped without one.
        ExitAppUtils.getInstance().clearTop();
        if (MainActivity.getInstance() == null) {
            return;
        }
        AlarmDialog dialog = new AlarmDialog(MainActivity.getInstance(), R.style.listview_AlertDialog_style, new ChoiceGroupsDialog.DialogDoneListener() {
            @Override
            public void onDone(Object param) {
            }
            @Override
            public void onCancle() {
                // Dismissing through cancel opens RemindCreateActivity with the remind's subjectId
                // and type.
                Intent i = new Intent(MainActivity.getInstance(),RemindCreateActivity.class);
                i.putExtra("subjectId",remind.getSubjectId());
                i.putExtra("type",remind.getType());
                MainActivity.getInstance().startActivity(i);
            }
        }, remind);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Sends PUT /remind/{id} with the status as a string, for example "2" for a fired alarm. A
     * plain JsonHttpResponseHandler is passed, so nothing here acts on the reply.
     */
    private void changeMyRemindStatus(Remind remind, int status) {
        RequestParams p = new RequestParams();
        p.put("status", String.valueOf(status));
        RestClient.put("/remind/" + remind.getId(), p, new JsonHttpResponseHandler());
    }


    /**
     * Each cancel method does nothing when the application's notification manager is null.
     */
    public static void cancelNoticeNotification() {
        if(VelvivoApp.getInstance().getNotificationManager() != null)
        VelvivoApp.getInstance().getNotificationManager().cancel(NOTICE_NOTIFICATION_ID);
    }
    public static void cancelApplyInviteNotification() {
        if(VelvivoApp.getInstance().getNotificationManager() != null)
        VelvivoApp.getInstance().getNotificationManager().cancel(APPLY_INVITE_NOTIFICATION);
    }

    /**
     * Clears all three ids this receiver defines; the forced-logout branch calls it during
     * teardown.
     */
    public static void cancleAllNotification() {
        if(VelvivoApp.getInstance().getNotificationManager() != null) {
            VelvivoApp.getInstance().getNotificationManager().cancel(NOTIFICATION_ID);
            VelvivoApp.getInstance().getNotificationManager().cancel(APPLY_INVITE_NOTIFICATION);
            VelvivoApp.getInstance().getNotificationManager().cancel(NOTICE_NOTIFICATION_ID);
        }

    }
}
