package com.velvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.task.InitUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** What the sign-in screens store in preferences is read back as the app needs it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilTest {

    private static final String USER = "share_current_login_user_info";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Register stores the account id as text; the app still reads it as the id. */
    @Test
    public void userIdStoredAsTextIsReadAsTheId() {
        VelvivoApp.resetApp();
        PreferencesUtil.putString(app, "userid", "1002", USER);
        assertEquals(1002L, VelvivoApp.getCurrentUserId());
    }

    /** The teacher role the start-up sync stores belongs to that account only. */
    @Test
    public void teacherRoleIsKeptPerAccount() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            signIn(server, 1001, "13800000001");
            new InitUserInfo().initPermission();
            assertTrue(TestUtil.waitFor(CheckPermissionUtil::isTeacher));

            signIn(server, 1002, "13800000002");
            assertFalse(CheckPermissionUtil.isTeacher());
            signIn(server, 1001, "13800000001");
            assertTrue(CheckPermissionUtil.isTeacher());
        } finally {
            server.stop();
        }
    }

    /** The preferences login writes for the account, after the logout of the one before. */
    private void signIn(BackendServer server, long id, String phone) {
        VelvivoApp.resetApp();
        TestUtil.storeLogin(server, id, phone);
    }
}
