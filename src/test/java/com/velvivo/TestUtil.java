package com.velvivo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivo.activity.AllSettingActivity;
import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Message;
import com.velvivo.net.AsyncHttpClientFactory;
import com.velvivo.net.RestClient;
import com.velvivo.service.LeaveCountService;
import com.velvivo.service.RemindCountService;
import com.velvivo.util.GroupQueryUtil;
import com.velvivo.util.PreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/**
 * The steps the tests share: waiting for the app's background work, fresh statics, logging in as a
 * user does, opening the screens the app starts, finding views by the words they show, and
 * stopping the backend.
 */
public final class TestUtil {

    private static final String USER_FILE = "share_current_login_user_info";

    private TestUtil() {
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most (a slow machine takes longer). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    // ---- app state and backend

    /**
     * Each test has its own app and database, but the app keeps its database session, user, unread
     * counts and counters in statics, and the realtime service its sessions and history: start them
     * afresh, as a freshly installed app would have them and as a fresh backend is started for each test.
     */
    public static void freshStatics() throws Exception {
        setStatic(VelvivoApp.class, "daoMaster", null);
        setStatic(VelvivoApp.class, "daoSession", null);
        VelvivoApp.resetApp();
        setStatic(MessageCountCache.class, "owner", 0L);
        // a new process has a new shared client, with no connection kept alive to an earlier test's backend
        setStatic(RestClient.class, "client", AsyncHttpClientFactory.createClient());
        setStatic(LeaveCountService.class, "total", 0);
        ((List<?>) getStatic(LeaveCountService.class, "listeners")).clear();
        setStatic(RemindCountService.class, "count", 0);
        ((List<?>) getStatic(RemindCountService.class, "listeners")).clear();
        Class<?> realtime = Class.forName("com.avos.avoscloud.RealtimeServer");
        for (String name : new String[]{"sessions", "groups", "history"}) {
            Object v = getStatic(realtime, name);
            if (v instanceof Map) {
                ((Map<?, ?>) v).clear();
            } else {
                ((List<?>) v).clear();
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Lets the app's queued background tasks (database writes, sync requests) finish against this
     * test's backend before it stops, so none of them is left retrying a closed port into the next test.
     */
    public static void stopAfterQueuedTasks(BackendServer server) throws Exception {
        final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        server.stop();
    }

    /** Stores the login of a seeded account as an earlier session of the app left it. */
    public static void storeLogin(BackendServer server, long userId, String phone) {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesUtil.putString(app, "babyzone_app_key", server.appKey(userId), USER_FILE);
        PreferencesUtil.putLong(app, "userid", userId, USER_FILE);
        PreferencesUtil.putString(app, "userAccount", phone, USER_FILE);
    }

    /**
     * A call to the backend as another device of the given account makes it (e.g. the teacher
     * posting from her phone); answers the response body.
     */
    public static String callAs(BackendServer server, long account, String method, String path, String form)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/support/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("app_key", server.appKey(account));
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    // ---- logging in and out

    /**
     * Logs in with a seeded account (password 123456) on the login screen, opens the main screen it
     * starts, as after a user's login, and waits for the account's groups and contacts. The app's
     * user statics are reset first, as a new process would have them.
     */
    public static MainActivity loginToMain(String phone) throws Exception {
        VelvivoApp.resetApp();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // screens started before (the login screen a log-out opens) are not the one awaited here
        while (started(login) != null) {
        }
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent main = waitStarted(login);
        if (!main.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("login did not open the main screen: " + main);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> !GroupQueryUtil.getMyGroups().isEmpty() && ContactsCache.getSelf() != null);
        return activity;
    }

    /** A message as the app on the sender's device makes it, sent now. */
    public static Message message(String sender, String objectId, int type, String content, String chatId, int chatType) {
        Message m = new Message();
        m.setObjectId(objectId);
        m.setType(type);
        m.setContent(content);
        m.setSender(sender);
        m.setChatId(chatId);
        m.setChatType(chatType);
        m.setChatTime(System.currentTimeMillis());
        return m;
    }

    /** The system reports this screen on top of the app's task. */
    public static void inFront(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Logs out as a user switching accounts does: My baby → settings → log out. */
    public static void logOut(MainActivity main) {
        main.findViewById(R.id.baby_box_btn).performClick();
        main.findViewById(R.id.settings_rl).performClick();
        AllSettingActivity settings = open(main, AllSettingActivity.class);
        settings.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- screens the app starts

    /** The next activity the given one (or the app) started, or null. */
    public static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the given activity (or the app) to start the next one; answers its intent. */
    public static Intent waitStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue("no screen was started", waitFor(() -> (next[0] = started(from)) != null));
        return next[0];
    }

    /** Opens what the given activity started, as Android would. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = started(from);
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, delivered(next)).setup().get();
    }

    /** The intent as the other side gets it: Android hands it over as a parcel (extras copied). */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The intent a posted notification opens the given screen with, or null. */
    public static Intent notified(NotificationManager manager, Class<?> screen) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Intent open = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (open != null && open.getComponent() != null && screen.getName().equals(open.getComponent().getClassName())) {
                return open;
            }
        }
        return null;
    }

    // ---- dialogs

    /** The dialog shown last, after the main looper has run. */
    public static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return d;
    }

    /** Clicks the confirming button of the dialog shown last. */
    public static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_done).performClick();
    }

    // ---- views by the words they show

    /** The first visible view under root showing exactly this text (a TextView or Button), or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a visible TextView under root shows text containing this part. */
    public static boolean showsTextContaining(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsTextContaining(group.getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the visible view showing this text: the list row that holds it, or the clickable view. */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (v.getParent() instanceof View && !v.isClickable()) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent;
        }
        v.performClick();
    }

    /** The row (child of the first list under root) that shows the text, or null. */
    public static View rowWith(View root, String text) {
        AbsListView list = firstListIn(root);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static AbsListView firstListIn(View root) {
        if (root instanceof AbsListView) {
            return (AbsListView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView list = firstListIn(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
