/*
 * Signs in against a local BackendServer, opens MainActivity as after login, shows its reply bar
 * and drives it like a user: text typed, an emoji inserted, taken back with the panel's delete
 * key, another inserted, then send. The listener must receive the emoji as its code, "好的[大笑]". The
 * server is stopped in finally even when an assertion fails.
 */
package com.velvivo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * The feed's reply bar (in the main screen, used for notice comments): the text typed, emoji
 * picked from its panel included, goes to the SendListener; the panel's delete key takes back a
 * whole emoji.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyFaceRelativeLayoutTest {

    @Test
    public void typedTextAndEmojiReachTheSendListener() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestUtil.storeLogin(server, 1001, "13800000001");
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("isLogin", 1)).setup().get();
            String[] sent = new String[1];
            main.setSendListener(text -> sent[0] = text);
            main.showInput();

            View bar = main.findViewById(R.id.bottom_toolbar);
            EditText edit = (EditText) bar.findViewById(R.id.reply_edit);
            edit.setText("好的");
            // Cursor after both characters, so the emoji lands at the end.
            edit.setSelection(2);
            bar.findViewById(R.id.reply_face_btn).performClick();
            assertEquals(View.VISIBLE, bar.findViewById(R.id.reply_face_zone).getVisibility());
            // Runs the main thread's queued work before the pager's first grid is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // the panel's first page, the one it opens on
            GridView faces = (GridView) ((ViewPager) bar.findViewById(R.id.reply_face_pager)).getChildAt(0);
            // Item 0 of the first page inserts "[微笑]".
            faces.performItemClick(null, 0, 0);
            assertEquals("好的[微笑]", edit.getText().toString());
            // The grid's last item is the delete key; it removes the whole "[微笑]", not just its
            // final bracket.
            faces.performItemClick(null, faces.getAdapter().getCount() - 1, 0);
            assertEquals("好的", edit.getText().toString());
            // Item 1 inserts "[大笑]", the text then sent.
            faces.performItemClick(null, 1, 0);

            bar.findViewById(R.id.btn_send_message).performClick();
            assertEquals("好的[大笑]", sent[0]);
        } finally {
            server.stop();
        }
    }
}
