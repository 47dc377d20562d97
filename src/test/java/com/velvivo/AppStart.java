/*
 * Walks the app's launch path screen by screen in Robolectric, against a BackendServer on a local
 * port that this test owns and stops. Each loop pass builds the activity named by the current
 * intent, runs the main looper, prints and photographs the screen, and takes the next started
 * intent as the next screen. Only the guide and login screens are driven by taps and typing; the
 * walk ends when a screen starts nothing or after eight screens. The shot counter is the only
 * state shared between passes, and it numbers the pictures in the order they were taken.
 */
package com.velvivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.BackendServer;

/**
 * The start: runs the app in Robolectric, its host here, as Android would from the launcher,
 * against the backend stand-in started on a free local port. It lets the splash run, follows each
 * screen the app opens, prints what each shows and writes a PNG of it to target/start/.
 * On the guide it taps the enter button as a user would; on the login screen it logs in when
 * -Dvelvivo.login=PHONE:PASSWORD is given (a seeded account), else it stops there.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * Counts pictures across all show calls, so the files sort in visiting order: 01-..., 02-....
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // Port 0 asks the server to take any free port; the finally block stops it even when a
        // step throws.
        BackendServer server = BackendServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String login = System.getProperty("velvivo.login");
            // The cap of eight passes bounds the walk if screens keep starting one another.
            for (int step = 0; step < 8 && intent != null; step++) {
                // setup() runs create, start, resume and makes the window visible, so the views
                // are laid out before they are printed and drawn.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Three seconds of looper time lets the splash's delayed posts run and start the
                // next screen.
                idle(3);
                show(activity);
                Intent next = next(activity);
                // The guide is only driven by hand when it started nothing by itself.
                if (next == null && activity.getClass().getSimpleName().equals("GuideActivity")) {
                    ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
                    // The enter button is looked up only after the pager is moved to its last
                    // page.
                    pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                    idle(1);
                    show(activity);
                    View enter = find(activity.getWindow().getDecorView(), "进入");
                    if (enter != null) {
                        enter.performClick();
                        idle(1);
                        next = next(activity);
                    }
                }
                // The login screen is filled in only when a login property is set and the screen
                // started nothing by itself.
                if (next == null && login != null && activity.getClass().getSimpleName().equals("LoginActivity")) {
                    // The split limit of 2 keeps any later colons in the password:
                    // "13800000001:a:b" gives the account "13800000001" and the password "a:b".
                    // The value must contain a colon, or up[1] does not exist.
                    String[] up = login.split(":", 2);
                    ((EditText) activity.findViewById(R.id.account)).setText(up[0]);
                    ((EditText) activity.findViewById(R.id.password)).setText(up[1]);
                    activity.findViewById(R.id.login).performClick();
                    // The login reply comes from the server on a background thread, so this loop
                    // polls in real time: up to 50 × 100 ms, with the looper run between checks.
                    for (int i = 0; i < 50 && next == null; i++) {
                        Thread.sleep(100);
                        idle(1);
                        next = next(activity);
                    }
                    // Clearing the property makes a later login screen end the walk instead of
                    // logging in again.
                    login = null;
                }
                intent = next;
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Advances the main looper's clock by the given span, running every task that was posted with
     * a delay inside it.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Each call takes one recorded intent off the queue. Starts made through the activity are
     * checked first, then starts made through the application context.
     */
    private static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName());
        print(root);
        // The sizes are clamped to at least 1 because Bitmap.createBitmap rejects a width or
        // height of zero, which an unlaid-out root would have.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        // The pre-increment makes the first file 01.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("    (picture: " + png.getPath() + ")");
    }

    /**
     * A view that is not visible is skipped along with its whole subtree. An empty text falls back
     * to the hint, so blank input fields still show what they ask for.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                // Only ids in the app's own resource package (top byte 0x7f) are named.
                // View.NO_ID, which is -1 with top byte 0xff, and framework ids print an empty
                // name.
                String id = (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println("    " + id + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * A depth-first search that returns the first exact text match. Unlike print, it does not
     * check visibility.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
