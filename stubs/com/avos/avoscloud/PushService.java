// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: push channels of
// this device, and the in-process push service. sendPush is the service's side: a push whose JSON
// names an "action" becomes a broadcast of that action with the extras com.avos.avoscloud.Data (the
// JSON) and com.avos.avoscloud.Channel; one without an action shows its "alert" as a notification
// that opens the channel's (or the default) activity.
package com.avos.avoscloud;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushService {
    private static final String EXTRA_DATA = "com.avos.avoscloud.Data";
    private static final String EXTRA_CHANNEL = "com.avos.avoscloud.Channel";
    private static final String NOTIFICATION_CHANNEL = "avos_push";

    private static Class<? extends Activity> defaultCallback;
    private static final Map<String, Class<? extends Activity>> channelCallbacks = new HashMap<String, Class<? extends Activity>>();
    private static int notificationId = 0;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> callback) {
        AVOSCloud.keepContext(context);
        defaultCallback = callback;
    }

    /**
     * Pushes sent to the channel reach this device from now on; the installation's "channels" list
     * is updated and stored.
     */
    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> callback) {
        AVOSCloud.keepContext(context);
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        List<String> channels = installation.getList("channels");
        if (!channels.contains(channel)) {
            channels.add(channel);
            installation.put("channels", channels);
        }
        channelCallbacks.put(channel, callback);
        installation.saveInBackground();
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        AVOSCloud.keepContext(context);
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        List<String> channels = installation.getList("channels");
        if (channels.remove(channel)) {
            installation.put("channels", channels);
        }
        channelCallbacks.remove(channel);
        installation.saveInBackground();
    }

    /**
     * The push service sending a push to a channel (null: to every installation). It reaches this
     * device only when subscribed to the channel, and is delivered on the main thread after this call
     * returns.
     */
    public static void sendPush(Context context, final String channel, final String data) {
        AVOSCloud.keepContext(context);
        final Context app = AVOSCloud.applicationContext;
        if (channel != null) {
            List<String> channels = AVInstallation.getCurrentInstallation().getList("channels");
            if (!channels.contains(channel)) {
                LogUtil.avlog.d("push to " + channel + ": not subscribed here");
                return;
            }
        }
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                deliver(app, channel, data);
            }
        });
    }

    private static void deliver(Context context, String channel, String data) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            LogUtil.avlog.d("push is not JSON: " + data);
            return;
        }
        String action = json.optString("action");
        if (!AVUtils.isBlankString(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_DATA, data);
            intent.putExtra(EXTRA_CHANNEL, channel);
            context.sendBroadcast(intent);
            return;
        }
        Class<? extends Activity> callback = channel != null && channelCallbacks.get(channel) != null
                ? channelCallbacks.get(channel) : defaultCallback;
        String alert = json.optString("alert");
        if (callback == null || AVUtils.isBlankString(alert)) {
            LogUtil.avlog.d("push without action not shown: " + data);
            return;
        }
        Intent intent = new Intent(context, callback);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        int id = ++notificationId;
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, flags);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(json.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
                .setContentText(alert)
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
