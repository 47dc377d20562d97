/*
 * Sends the cloud's EXIT push to an app that is logged in on the main screen. It checks that the
 * LoginStatusLostDialog names the other device and that the app is already logged out while the
 * dialog shows. It then checks that the dialog's button opens the login screen and finishes the
 * main screen. Statics are reset before the server starts, so no earlier test's login carries
 * over.
 */
package com.velvivo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.view.dialog.LoginStatusLostDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * A8: the account signed in on another device; the cloud's EXIT push tells this one, which shows
 * why over the main screen and, on its button, goes back to the login screen, logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void exitPushShowsLostLoginAndOpensLoginLoggedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = TestUtil.loginToMain("13800000001");
        assertTrue(VelvivoApp.getInstance().isLogin());

        JSONObject content = new JSONObject();
        content.put("deviceInfo", "MI 6");
        // The dialog text is checked only for the device name, so the time only needs to be
        // present.
        content.put("exitTime", System.currentTimeMillis());
        JSONObject data = new JSONObject();
        data.put("action", "com.velvivo.avos.EXIT");
        // The push expects content as JSON text nested inside the data, not as a nested object.
        data.put("content", content.toJSONString());
        // A null channel sends the push to every installation, as the push tests do for pushes
        // meant for all.
        PushService.sendPush(app, null, data.toJSONString());

        Dialog dialog = TestUtil.shownDialog();
        assertTrue(dialog instanceof LoginStatusLostDialog);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString().contains("MI 6"));
        // The logout happens when the dialog appears: the flag and the stored user id and account
        // are cleared before the button is pressed.
        assertFalse(VelvivoApp.getInstance().isLogin());
        SharedPreferences user = app.getSharedPreferences("share_current_login_user_info", Context.MODE_PRIVATE);
        assertFalse(user.contains("userid"));
        assertFalse(user.contains("userAccount"));

        TestUtil.confirmDialog();
        Intent next = TestUtil.waitStarted(main);
        // The button leaves the main screen and starts the login screen, and the dialog closes
        // with it.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
