/*
 * Drives the guide, login, registration and password-reset screens through Robolectric, each test
 * against its own BackendServer. A test builds activities directly, types into EditTexts, clicks,
 * and then follows the intent each screen started. It checks toasts, dialogs, the stored login
 * preferences and the server's tables. Statics are reset before the server starts. The teardown
 * lets queued AsyncTasks finish before the server stops, so no request from one test reaches a
 * later test's port. The three private helpers open the login screen, fill a field, and find a
 * server row.
 */
package com.velvivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.util.EncryptUtils;
import com.velvivo.util.GuideUtil;
import com.velvivo.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Jobs A2-A5: the guide, logging in, registering with an SMS code, resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The preferences file where the app keeps the logged-in key, user id, account and password
     * hash.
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

    @Test
    public void firstRunShowsTheGuideWhichEntersLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartActivity splash = Robolectric.buildActivity(AppStartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // the splash reads the guide pictures on a thread of its own while it fades in
        Intent[] next = new Intent[1];
        // started() removes the intent it returns, so the short-circuit keeps the first one seen
        // in next[0]. A later poll would return null. The condition also waits for the guide
        // pictures that the splash loads on its own thread.
        assertTrue(TestUtil.waitFor(() -> (next[0] != null || (next[0] = TestUtil.started(splash)) != null)
                && GuideUtil.getInstance().getGuidPictureResource() != null));
        assertEquals(GuideActivity.class.getName(), next[0].getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next[0]).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // The enter button sits on the pager's last page; the idle lets the page change settle.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        TestUtil.withText(guide.getWindow().getDecorView(), "进入").performClick();

        assertEquals(LoginActivity.class.getName(), TestUtil.started(guide).getComponent().getClassName());
        // The guide records in preferences that it has been seen.
        assertTrue(PreferencesUtil.getBoolean(guide, "start_guid"));
    }

    @Test
    public void loginStoresTheAccountAndOpensMain() throws Exception {
        LoginActivity login = login("13800000001", "123456");

        Intent main = TestUtil.waitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of 0 makes a missing isLogin extra fail the assertion.
        assertEquals(1, main.getIntExtra("isLogin", 0));
        // The test expects the phone 13800000001 to belong to seeded user 1001, whose key the
        // server hands out.
        assertEquals(server.appKey(1001), PreferencesUtil.getString(login, "babyzone_app_key", USER_FILE));
        assertEquals(1001L, PreferencesUtil.getLong(login, "userid", USER_FILE));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLoginWithMessage() throws Exception {
        LoginActivity login = login("13800000001", "654321");
        // A wrong password is rejected by the server, so the toast needs a wait. The empty-field
        // checks below happen in the app and are asserted at once.
        assertTrue(TestUtil.waitFor(() -> "账号或密码有误，请修改后重试！".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(TestUtil.started(login));

        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入您的账户密码！", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.account)).setText("");
        // With both fields empty, the account message shows, so the account is checked before the
        // password.
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入您的用户名！", ShadowToast.getTextOfLatestToast());
        assertNull(TestUtil.started(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void unknownNumberIsOfferedRegistration() throws Exception {
        LoginActivity login = login("13900000009", "123456");
        // The offer dialog appears only after the server replies, so the wait is for a dialog that
        // has the confirm button.
        assertTrue(TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rl_done) != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(TestUtil.withText(offer.getWindow().getDecorView(), "该号码尚未注册，是否现在注册？") != null);
        offer.findViewById(R.id.rl_done).performClick();

        Intent register = TestUtil.started(login);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The number typed at login is carried to registration as the account extra.
        assertEquals("13900000009", register.getStringExtra("account"));
    }

    @Test
    public void registerWithSmsCodeOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, TestUtil.started(login)).setup().get();

        text(register, R.id.et_phoneNumber, "13900000001");
        register.findViewById(R.id.get_sms_code).performClick();
        // The server keeps the last SMS code it sent for each phone; null means no request has
        // reached it yet.
        assertTrue(TestUtil.waitFor(() -> server.lastSmsCode("13900000001") != null));
        assertFalse(register.findViewById(R.id.get_sms_code).isEnabled());

        // This always picks a code that differs from the one sent: if the server sent "000000",
        // "111111" is typed; otherwise "000000" is typed.
        text(register, R.id.sms_code, "000000".equals(server.lastSmsCode("13900000001")) ? "111111" : "000000");
        text(register, R.id.username, "张妈妈");
        text(register, R.id.password, "abc123");
        register.findViewById(R.id.validate_sms_captcha).performClick();
        // Without the terms box ticked, the app refuses before any request is sent.
        assertEquals("请同意使用条款和隐私政策！", ShadowToast.getTextOfLatestToast());

        ((CheckBox) register.findViewById(R.id.ck_agreen)).setChecked(true);
        register.findViewById(R.id.validate_sms_captcha).performClick();
        assertTrue(TestUtil.waitFor(() -> "短信验证码错误，请重新输入！".equals(ShadowToast.getTextOfLatestToast())));
        // The rejected code must leave registration open, with nothing started.
        assertNull(TestUtil.started(register));

        text(register, R.id.sms_code, server.lastSmsCode("13900000001"));
        register.findViewById(R.id.validate_sms_captcha).performClick();

        assertEquals(MainActivity.class.getName(), TestUtil.waitStarted(register).getComponent().getClassName());
        // The server stores the MD5 digest of the password, not the password itself.
        JSONObject account = find(server, "accounts", "account", "13900000001");
        assertEquals("张妈妈", account.getString("userName"));
        assertEquals(EncryptUtils.md5Digest("abc123"), account.getString("passwordMd5"));
        assertEquals("13900000001", PreferencesUtil.getString(register, "userAccount", USER_FILE));
        // The app keeps the same digest in the login preferences file.
        assertEquals(EncryptUtils.md5Digest("abc123"), PreferencesUtil.getString(register, "password", USER_FILE));
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_pwd_btn).performClick();
        Intent forget = TestUtil.started(login);
        // The forgotten-password path reuses FirstLoginActivity, switched by this flag.
        assertTrue(forget.getBooleanExtra("isForgetPwd", false));
        FirstLoginActivity validate = Robolectric.buildActivity(FirstLoginActivity.class, forget).setup().get();

        text(validate, R.id.et_phoneNumber, "13800000003");
        validate.findViewById(R.id.get_sms_code).performClick();
        assertTrue(TestUtil.waitFor(() -> server.lastSmsCode("13800000003") != null));
        text(validate, R.id.sms_code, server.lastSmsCode("13800000003"));
        validate.findViewById(R.id.validate_sms_captcha).performClick();

        Intent next = TestUtil.waitStarted(validate);
        assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // After the code is validated, the account's user name from the backend is passed on to
        // the password screen.
        assertEquals("李爸爸", next.getStringExtra("userName"));
        SetPasswordActivity reset = Robolectric.buildActivity(SetPasswordActivity.class, next).setup().get();
        text(reset, R.id.password, "654321");
        text(reset, R.id.password_again, "654322");
        reset.findViewById(R.id.register_complete).performClick();
        // The mismatched passwords are caught in the app, so the toast is checked without a wait.
        assertEquals("两次密码必须保持一致！", ShadowToast.getTextOfLatestToast());

        text(reset, R.id.password_again, "654321");
        reset.findViewById(R.id.register_complete).performClick();

        assertEquals(MainActivity.class.getName(), TestUtil.waitStarted(reset).getComponent().getClassName());
        // The row for seeded user 1003, the owner of 13800000003, now holds the new password's
        // digest.
        assertEquals(EncryptUtils.md5Digest("654321"),
                find(server, "accounts", "id", 1003L).getString("passwordMd5"));
        // Once the reset succeeds, the validation screen is also finished.
        assertTrue(validate.isFinishing());
    }

    /** Opens the login screen as the guide or the splash does, types the account and taps login. */
    private static LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        text(login, R.id.account, account);
        text(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the first row whose field, read as a string, equals the value as a string: 1003L and
     * a stored 1003 both read as "1003".
     */
    private static JSONObject find(BackendServer server, String table, String key, Object value) {
        for (Object row : server.table(table)) {
            if (String.valueOf(value).equals(String.valueOf(((JSONObject) row).get(key)))) {
                return (JSONObject) row;
            }
        }
        // A null reaches this call only when no row matched, so the assertion always fails here
        // and names the missing key and value.
        assertNotNull(table + " has no " + key + "=" + value, null);
        return null;
    }
}
