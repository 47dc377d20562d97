package com.velvivo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.service.LeaveCountService;
import com.velvivo.service.RemindCountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import server.BackendServer;

/**
 * Steps the tests of the "my baby" area share: signing in through the login screen and the main
 * screen it opens, opening the screens the app starts, and finding views by what they show.
 */
final class MineSteps {

    private MineSteps() {
    }

    /**
     * Each test gets its own app and backend, but the app keeps its database session, user and
     * counters in statics: start them afresh, as a freshly installed app would have them.
     */
    static void freshStatics() throws Exception {
        set(VelvivoApp.class, "daoMaster", null);
        set(VelvivoApp.class, "daoSession", null);
        VelvivoApp.resetApp();
        set(LeaveCountService.class, "total", 0);
        ((List<?>) get(LeaveCountService.class, "listeners")).clear();
        set(RemindCountService.class, "count", 0);
        ((List<?>) get(RemindCountService.class, "listeners")).clear();
    }

    /** Lets the app's queued background tasks finish against this test's backend, then stops it. */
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

    private static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Signs in as a seeded account through LoginActivity and opens the MainActivity it starts.
     * The app's statics are reset first, as a new process would have them.
     */
    static MainActivity signIn(String phone) throws Exception {
        VelvivoApp.resetApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // screens started before (the login screen a log-out opens) are not the one awaited here
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        final Intent[] main = new Intent[1];
        TestUtil.waitFor(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        if (main[0] == null || !main[0].getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("login did not open the main screen: " + main[0]);
        }
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    /** Logs out as a user switching accounts does: My baby → settings → log out. */
    static void signOut(MainActivity main) {
        main.findViewById(R.id.baby_box_btn).performClick();
        main.findViewById(R.id.settings_rl).performClick();
        AllSettingActivity settings = follow(main, AllSettingActivity.class);
        settings.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, opened as Android would open it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The first visible view showing exactly this text (a TextView or Button). */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = text(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, after the main looper has run. */
    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return d;
    }

    /** Whether a visible TextView under root shows text containing this part. */
    static boolean contains(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (contains(g.getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the visible view showing this text: the list row that holds it, or the clickable view. */
    static void tap(View root, String text) {
        View v = text(root, text);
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
}
