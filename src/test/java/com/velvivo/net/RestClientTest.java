/*
 * Checks that logging in through the login screen stores a key that the local BackendServer
 * accepts on later calls, and that after a logout a second account's calls are answered for that
 * account. Each test starts a fresh server and resets the app's statics first. The login helper
 * drives the real login screen and waits for the intent that starts the main screen. Reply records
 * the status and body from whichever callback fires, so the tests can poll its volatile status
 * until a call has answered.
 */
package com.velvivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.AllSettingActivity;
import com.velvivo.activity.LoginActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.util.PreferencesUtil;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.BackendServer;

/**
 * The key login stores goes as header app_key on every call of RestClient and of the clients
 * AsyncHttpClientFactory makes; the backend answers calls that need a user only with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * The factory's clients get this full URL, while RestClient.get is given only the path "init".
     */
    private static final String INIT = "https://m.app.example/support/init";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        // each test starts logged out, as after a logout (the tests share the app's statics)
        VelvivoApp.resetApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callsCarryTheKeyLoginStored() throws Exception {
        Reply before = new Reply();
        RestClient.get("init", before);
        // status stays 0 until a callback sets it, so any other value means the call has answered;
        // before login the backend refuses it with 401.
        TestUtil.waitFor(() -> before.status != 0);
        assertEquals(401, before.status);

        login("13800000001");
        // The account of 13800000001 is user 1001, so the stored key must be the one the backend
        // issued to 1001.
        assertEquals(server.appKey(1001), PreferencesUtil.getString(RuntimeEnvironment.getApplication(),
                "babyzone_app_key", "share_current_login_user_info"));

        Reply rest = new Reply();
        RestClient.get("init", rest);
        Reply async = new Reply();
        AsyncHttpClientFactory.createClient().get(INIT, async);
        // Both asynchronous calls are started before the single wait, so they run at the same
        // time; the sync client's reply is read with no wait, so its handler must already have run
        // when its get returns.
        TestUtil.waitFor(() -> rest.status != 0 && async.status != 0);
        Reply sync = new Reply();
        AsyncHttpClientFactory.createSyncHttpClient().get(INIT, sync);
        for (Reply r : new Reply[] {rest, async, sync}) {
            assertEquals(200, r.status);
            // Only user 1001's init body names class group 10; the body is passed as the assertion
            // message so that a failure shows it.
            assertTrue(r.body, r.body.contains("\"classManagerGroupIds\":\"10\""));
        }
    }

    /** After logout the next account's calls go out with its own key, not the one before. */
    @Test
    public void nextAccountAfterLogoutIsServedAsItself() throws Exception {
        login("13800000001");
        AllSettingActivity settings = Robolectric.buildActivity(AllSettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // Logging out must lead to the login screen before the second account logs in.
        assertEquals(LoginActivity.class.getName(), next(settings).getComponent().getClassName());

        login("13800000002");
        GroupsDao groups = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
        // Group rows are stored per account through MemberOf, so this finds only the rows synced
        // for the second account.
        List<Groups> mine = groups.queryBuilder()
                .where(GroupsDao.Properties.MemberOf.eq("13800000002")).list();
        assertTrue("the family group of 1002 is synced", mine.stream().anyMatch(g -> g.getId() == 20L));
    }

    /** Logs in on the login screen as the user does and waits for the main screen to be started. */
    private static void login(String phone) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent[] started = new Intent[1];
        // The lambda can't assign a local variable, so the intent is kept in a one-slot array;
        // waitFor's result is asserted so that a login that never reaches the main screen fails
        // here.
        assertTrue("login reaches the main screen", TestUtil.waitFor(() -> (started[0] = next(login)) != null));
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    private static Intent next(Activity activity) {
        // Each call removes the intent it returns from the queue; if the activity started nothing,
        // the intent may have been started through the application, so that queue is checked next.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static final class Reply extends TextHttpResponseHandler {
        volatile int status;
        volatile String body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            body = responseString;
            // Status is written after the body, so a thread that sees a non-zero status also sees
            // the body, because both fields are volatile.
            status = statusCode;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // String.valueOf turns a missing body into the text "null", so body.contains in the
            // assertions never meets null.
            body = String.valueOf(responseString);
            status = statusCode;
        }
    }
}
