/*
 * Seeds stored messages and a no-disturb list for user 1001, then starts the main screen as if
 * after a restart and checks the chat tab's unread badge. Only unread messages (status 1) that
 * belong to this user and come from a chat not on the no-disturb list are counted.
 */
package com.velvivo.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.Settings;
import com.velvivo.dao.Message;
import com.velvivo.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import server.BackendServer;

/**
 * After a restart the chat tab's badge counts the stored unread messages of this user again,
 * leaving out the chats set to no-disturb.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCountCacheTest {

    @Test
    public void chatBadgeCountsStoredUnreadOfChatsNotMuted() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Stores a login for user 1001 without going through the login screens.
            TestUtil.storeLogin(server, 1001, "13800000001");
            // the class group's chat is muted in its details
            Settings settings = VelvivoApp.getSettins();
            // Chat 5001 goes on the no-disturb list and is saved, so its unread message must be
            // left out of the count.
            settings.setNodisturb(new ArrayList<String>(Collections.singletonList("5001")));
            SettingsUtil.commitSettings(app, settings);
            // messages stored by the chat receivers: status 1 is unread
            store("1002", 1, "1001");
            store("1002", 1, "1001");
            store("1003", 0, "1001");
            store("5001", 1, "1001");
            store("1003", 1, "1009");

            // The isLogin extra of 1 makes the main screen start as an already signed-in session.
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("isLogin", 1)).setup().get();
            TextView badge = (TextView) main.findViewById(R.id.chat_unread_count_text);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("2", badge.getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * This counter gives every stored message its own object id. It is static, so it keeps
     * counting across calls.
     */
    private static int n;

    private static void store(String chatId, int status, String owner) {
        Message m = new Message();
        m.setObjectId("m" + (++n));
        m.setChatId(chatId);
        // Chat 5001 is stored as chat type 2, and every other chat as type 1.
        m.setChatType(chatId.equals("5001") ? 2 : 1);
        m.setSender(chatId);
        m.setContent("你好");
        m.setType(1);
        m.setStatus(status);
        m.setChatTime(System.currentTimeMillis());
        m.setOwner(owner);
        VelvivoApp.getInstance().getDaoSession().getMessageDao().insert(m);
    }
}
