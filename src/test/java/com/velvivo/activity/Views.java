package com.velvivo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.cache.MessageCountCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import server.BackendServer;

/**
 * What the screen tests of this package share: finding a view by its words or a notification by the
 * screen it opens, logging in as a user does, fresh statics, stopping the backend.
 */
final class Views {

    private Views() {
    }

    /** The visible view showing exactly this text, or null. */
    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each test has its own app and database, but the app keeps its database session, user and
     * unread counts in statics, and the realtime service its sessions and history: start them afresh,
     * as a fresh backend is started for each test.
     */
    static void freshStatics() throws Exception {
        set(VelvivoApp.class, "daoMaster", null);
        set(VelvivoApp.class, "daoSession", null);
        VelvivoApp.resetApp();
        set(MessageCountCache.class, "owner", 0L);
        Class<?> realtime = Class.forName("com.avos.avoscloud.RealtimeServer");
        for (String name : new String[]{"sessions", "groups", "history"}) {
            Field f = realtime.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Map) {
                ((Map<?, ?>) v).clear();
            } else {
                ((List<?>) v).clear();
            }
        }
    }

    /**
     * Lets the app's queued background tasks (database writes, sync requests) finish against this
     * test's backend before it stops, so none of them is left retrying a closed port into the next test.
     */
    static void stop(BackendServer server) throws Exception {
        final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        TestUtil.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        server.stop();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Logs in on the login screen and opens the main screen it starts, as after a user's login. */
    static MainActivity login(String account) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent main = waitStarted(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The intent a posted notification opens the given screen with, or null. */
    static Intent notified(NotificationManager manager, Class<?> screen) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Intent open = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (open != null && open.getComponent() != null && screen.getName().equals(open.getComponent().getClassName())) {
                return open;
            }
        }
        return null;
    }

    static Intent waitStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue(TestUtil.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }
}
