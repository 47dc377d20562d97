/*
 * Tests of the app's session life cycle: cold start from a stored login, the main screen's
 * start-up work, the update offer, and logout. Each test starts a new BackendServer and then
 * usually logs in through loginToMain. It then checks the outcome in three places: the server's
 * tables (devices), values in the app's preferences files, and the intents that Robolectric
 * recorded as started.
 */
package com.velvivo.activity;

import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.util.CheckPermissionUtil;
import com.velvivo.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.BackendServer;

/** Start, stored login, start-up sync, update check and logout (jobs A1, A7, A9, A10, A11), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * This is the preferences file that holds the stored login. The logout test reads the password
     * and login_state entries from it.
     */
    private static final String USER_FILE = "share_current_login_user_info";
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

    /**
     * This reads the managerGroupIds entry from the manager_group_info preferences file, which the
     * start-up sync fills. The test checks it with a substring match on "10".
     */
    private static String managerGroupIds() {
        return PreferencesUtil.getString(VelvivoApp.getInstance(), PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
    }

    @Test
    public void storedLoginStartsStraightIntoMainScreenEvenOffline() throws Exception {
        TestUtil.loginToMain("13800000002");
        // the backend can't be reached at the next start
        System.setProperty("velvivo.server", "http://127.0.0.1:1");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvivo");
        PreferencesUtil.putBoolean(RuntimeEnvironment.getApplication(), "start_guid", true);
        Activity start = Robolectric.buildActivity(AppStartActivity.class, launch).setup().get();
        // This advances the main looper's clock by three seconds, so tasks the start screen posted
        // with a delay of up to three seconds run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The isAutoLogin extra shows that the main screen was reached from the stored login and
        // not from the login form.
        assertTrue(next.getBooleanExtra("isAutoLogin", false));
    }

    @Test
    public void mainScreenRegistersDeviceAndSyncsTeacherRole() throws Exception {
        MainActivity main = TestUtil.loginToMain("13800000001");
        assertEquals(1, main.getIntent().getIntExtra("isLogin", 0));
        assertTrue(waitFor(() -> server.table("devices").size() > 0));
        // The role arrives asynchronously after the main screen starts. The test waits for it to
        // be stored before it asks isTeacher.
        assertTrue(waitFor(() -> managerGroupIds().contains("10")));
        assertTrue(CheckPermissionUtil.isTeacher());
        JSONObject device = server.table("devices").getJSONObject(0);
        // Going through String.valueOf lets the check pass whether the id is stored as a number or
        // as a string.
        assertEquals("1001", String.valueOf(device.get("userId")));
    }

    @Test
    public void newerReleaseIsOfferedAndUpdateNowDownloadsIt() throws Exception {
        server.release(2, "2.0", server.url() + "/support/apk/velvivo.apk");
        MainActivity main = TestUtil.loginToMain("13800000002");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && TestUtil.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新") != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The "立即更新" button is rl_done. Clicking it should queue exactly one DownloadManager
        // request, which the shadow counts.
        offer.findViewById(R.id.rl_done).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(VelvivoApp.getInstance().isDownload());
    }

    @Test
    public void logoutForgetsTheLoginAndReturnsToLoginScreen() throws Exception {
        TestUtil.loginToMain("13800000002");
        // Waiting until the device is registered makes the later empty devices table prove that
        // logout removed the device, and not that it was never added.
        assertTrue(waitFor(() -> server.table("devices").size() > 0));
        AllSettingActivity settings = Robolectric.buildActivity(AllSettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // the backend unbinds this device
        assertTrue(waitFor(() -> server.table("devices").isEmpty()));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", PreferencesUtil.getString(settings, "password", USER_FILE));
        assertFalse(PreferencesUtil.getBoolean(settings, "login_state", USER_FILE));
        // This passes whether the main screen was never kept as the instance or is now finishing.
        assertTrue(MainActivity.getInstance() == null || MainActivity.getInstance().isFinishing());
    }
}
