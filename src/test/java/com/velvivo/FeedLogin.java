package com.velvivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.cache.ContactsCache;
import com.velvivo.util.GroupQueryUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import server.BackendServer;

/**
 * Shared steps of the feed and reminder tests: signing in on the login screen as a user does
 * (the app then opens its main screen with the feed tab), starting what a screen started, and
 * finding views by the words they show.
 */
public final class FeedLogin {

    private FeedLogin() {
    }

    /** Signs in with a seeded account (password 123456) and waits for its groups and contacts. */
    public static MainActivity signIn(String phone) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        final Intent[] main = new Intent[1];
        TestUtil.waitFor(() -> (main[0] = started(login)) != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        TestUtil.waitFor(() -> !GroupQueryUtil.getMyGroups().isEmpty() && ContactsCache.getSelf() != null);
        return activity;
    }

    /** The next activity the given one (or the app) started, or null. */
    public static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens what the given activity started, as Android would. */
    @SuppressWarnings("unchecked")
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

    /** Clicks the confirming button of the dialog shown last. */
    public static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_done).performClick();
    }

    /** The row (child of the first list under root) that shows the text, or null. */
    public static View rowWith(View root, String text) {
        AbsListView list = listIn(root);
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

    private static AbsListView listIn(View root) {
        if (root instanceof AbsListView) {
            return (AbsListView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView list = listIn(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The first visible view under root that shows the text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
