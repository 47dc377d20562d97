/*
 * Robolectric tests for a signed-in parent account (id 1002) covering the profile editor, avatar
 * replacement through the picker and crop screens, notice and sound settings, feedback and the
 * about screen. Each test starts on the My baby tab that start() opens, reaches its screen through
 * profile() or settings(), and drives the UI by clicks. Results are then checked in two places: on
 * the screen, and in the local BackendServer's JSON tables through me() or server.table(). Checks
 * on server rows go through TestUtil.waitFor because the app sends its requests asynchronously.
 */
package com.velvivo.activity;

import static com.velvivo.TestUtil.shownDialog;
import static com.velvivo.TestUtil.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.util.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URLEncoder;

import server.BackendServer;

/**
 * H1–H5: my profile and avatar, new-message notice settings and sound, feedback, and the about
 * screen. Signed in as 李妈妈 (1002).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Runs before the server starts and before login, so every test begins from the same
        // static state.
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        main = TestUtil.loginToMain("13800000002");
        // Both profile() and settings() look up views on this tab, so it has to be open before
        // either helper is called.
        main.findViewById(R.id.baby_box_btn).performClick();
    }

    @After
    public void stop() throws Exception {
        // Stops the server through the TestUtil helper rather than directly, so work the app has
        // already queued is dealt with first.
        TestUtil.stopAfterQueuedTasks(server);
    }

    /**
     * Does a linear scan of the accounts table and returns the row whose id is 1002, or null if
     * there is none. The predicates passed to waitFor call it on every poll, so each poll sees the
     * server's current row.
     */
    private JSONObject me() {
        JSONArray all = server.table("accounts");
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getLongValue("id") == 1002) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** My baby → the person icon of the title bar. */
    private PersonalInfoEditActivity profile() {
        // The person icon belongs to the fragment singleton's title bar, not to the main
        // activity's own layout.
        AboutMeFragment.getInstance().getView().findViewById(R.id.right).performClick();
        return TestUtil.open(main, PersonalInfoEditActivity.class);
    }

    /** My baby → settings → the given row. */
    private AllSettingActivity settings() {
        main.findViewById(R.id.settings_rl).performClick();
        return TestUtil.open(main, AllSettingActivity.class);
    }

    @Test
    public void editsNicknameAndRefusesABadEmail() throws Exception {
        // The nickname is edited and confirmed first; the email is tried with a bad value
        // afterwards on the same profile screen.
        PersonalInfoEditActivity profile = profile();

        profile.findViewById(R.id.nickname_rl).performClick();
        Dialog input = shownDialog();
        ((EditText) input.findViewById(R.id.content)).setText("小明妈");
        input.findViewById(R.id.dialog_confirm).performClick();
        // The label updates at once on confirm, while the server write arrives later; that is why
        // the next line polls.
        assertEquals("小明妈", ((TextView) profile.findViewById(R.id.nickname)).getText().toString());
        assertTrue(TestUtil.waitFor(() -> "小明妈".equals(me().getString("nickName"))));

        profile.findViewById(R.id.email_rl).performClick();
        input = shownDialog();
        ((EditText) input.findViewById(R.id.content)).setText("not-an-email");
        input.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("邮件格式错误,请重新输入", ShadowToast.getTextOfLatestToast());
        // This predicate never holds, so the call returns only after waitFor gives up. That delay
        // leaves time for any request the dialog might have sent to reach the server before the
        // email is read.
        TestUtil.waitFor(() -> false);
        // The stored email is still the empty string, so the malformed address was never saved.
        assertEquals("", me().getString("email"));
    }

    /** H1: a signature longer than the dialog's 30 characters, set on another device, opens for editing. */
    @Test
    public void longSignatureOpensForEditing() throws Exception {
        // The signature is 36 characters long, punctuation included, so it is longer than the
        // dialog's 30-character limit.
        String signature = "宝贝每天都开开心心的，周末一起去公园放风筝、看花、喂小鸭子，晚上读绘本。";
        // The signature is posted to the server directly as this user. URL encoding keeps the
        // Chinese text and punctuation intact inside the form body.
        TestUtil.callAs(server, 1002, "POST", "user", "signature=" + URLEncoder.encode(signature, "UTF-8"));
        // Logging out and back in makes the app load the profile again from the server, which is
        // how a change made on another device would arrive.
        TestUtil.logOut(main);
        main = TestUtil.loginToMain("13800000002");
        main.findViewById(R.id.baby_box_btn).performClick();
        PersonalInfoEditActivity profile = profile();
        assertEquals(signature, ((TextView) profile.findViewById(R.id.signature)).getText().toString());

        profile.findViewById(R.id.signature_rl).performClick();
        EditText input = (EditText) shownDialog().findViewById(R.id.content);
        // Tracing the numbers: 36 characters come in, and the edit box holds the first 30, which
        // end at the second full-width comma. substring(0, 30) is only valid here because the
        // signature is longer than 30.
        assertEquals(signature.substring(0, 30), input.getText().toString());
    }

    @Test
    public void changesAvatar() throws Exception {
        PersonalInfoEditActivity profile = profile();
        profile.findViewById(R.id.avatar).performClick();
        ImageActivity image = TestUtil.open(profile, ImageActivity.class);
        image.findViewById(R.id.modify_avatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(image).getNextStartedActivityForResult();
        // The avatar button starts the single-photo picker for a result, and the test answers that
        // request itself.
        assertEquals(ShowImage4SingleSelectActivity.class.getName(), pick.intent.getComponent().getClassName());

        // the picker answers with a photo of the gallery
        String photo = Constants.getTempDir() + "photo.jpg";
        // A real 300×200 JPEG is written, so the crop screen has a decodable image that is not
        // square.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3DAE4A);
        FileOutputStream out = new FileOutputStream(photo);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The picker's answer carries the photo's path as a single string under selectPhotoPaths.
        shadowOf(image).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectPhotoPaths", photo));

        // the crop screen it opens cuts the square and answers
        ShadowActivity.IntentForResult cut = shadowOf(image).getNextStartedActivityForResult();
        // Robolectric does not launch activities that are started for a result, so the crop screen
        // is built from the exact intent the image screen sent.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cut.intent).setup().get();
        crop.findViewById(R.id.right).performClick();
        assertTrue(crop.isFinishing());
        // The crop screen's own result code and intent are handed back to the image screen, which
        // then uploads the avatar.
        shadowOf(image).receiveResult(cut.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        String saved = cut.intent.getStringExtra("save_path");
        // The expected value takes whatever follows the last underscore of save_path and prefixes
        // it with avatar/. For example, a save path ending in crop_abc.jpg gives avatar/abc.jpg.
        String expected = "avatar/" + saved.substring(saved.lastIndexOf("_") + 1);
        assertTrue(TestUtil.waitFor(() -> expected.equals(me().getString("picture"))));
        // The local contacts table row for 1002 must also carry the new picture, not only the
        // server's account row.
        assertEquals(expected, VelvivoApp.getInstance().getDaoSession().getContactsDao().load(1002L).getPicture());
    }

    @Test
    public void noticeSwitchesAndSoundAreKept() throws Exception {
        AllSettingActivity settings = settings();
        settings.findViewById(R.id.new_message_settings).performClick();
        MessageNoticeSettingActivity notices = TestUtil.open(settings, MessageNoticeSettingActivity.class);

        // These two taps switch notification detail and vibration off, as the assertions further
        // down confirm.
        notices.findViewById(R.id.new_message_notification_detail_button).performClick();
        notices.findViewById(R.id.new_message_notice_vibrate_button).performClick();
        // the phone's own notification sound, which the first entry plays
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The system's default notification sound is set first, because choosing the follow-system
        // entry plays that default.
        RingtoneManager.setActualDefaultRingtoneUri(notices, RingtoneManager.TYPE_NOTIFICATION, sound);
        // Media info is registered for the URI so the shadow media player accepts it as a data
        // source when the entry is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(notices, sound), new ShadowMediaPlayer.MediaInfo());
        // the sound list answers with its first entry
        notices.findViewById(R.id.new_message_notice_sound_selected).performClick();
        NoticeSoundListActivity sounds = TestUtil.open(notices, NoticeSoundListActivity.class);
        TestUtil.tap(sounds.findViewById(R.id.sound_list), "跟随系统");
        sounds.findViewById(R.id.right).performClick();
        assertTrue(sounds.isFinishing());
        // The sound list's result is delivered by hand to the notice screen, which then shows the
        // chosen title.
        shadowOf(notices).receiveResult(sounds.getIntent(), shadowOf(sounds).getResultCode(),
                shadowOf(sounds).getResultIntent());
        assertEquals("跟随系统",
                ((TextView) notices.findViewById(R.id.new_message_notice_sound_name)).getText().toString());
        // Turning sound off hides the sound picker row. Turning notifications off after that hides
        // the detail row.
        notices.findViewById(R.id.new_message_notice_sound_button).performClick();
        assertEquals(View.GONE, notices.findViewById(R.id.new_message_notice_sound_selected).getVisibility());
        notices.findViewById(R.id.new_message_notification_button).performClick();
        assertEquals(View.GONE, notices.findViewById(R.id.new_message_notification_detail_rl).getVisibility());

        // The settings are read back from storage, so each switch must have been saved and not
        // only drawn on screen.
        com.velvivo.bean.Settings kept = SettingsUtil.getSettings(RuntimeEnvironment.getApplication());
        assertFalse(kept.isNotifocation());
        assertFalse(kept.isNotificationDetail());
        assertFalse(kept.isVibrate());
        assertFalse(kept.isPlaySound());
        assertEquals("跟随系统", kept.getSoundSelectedTitle());

        // opened again, the screen shows what was kept
        MessageNoticeSettingActivity again = Robolectric.buildActivity(MessageNoticeSettingActivity.class,
                new Intent(settings, MessageNoticeSettingActivity.class)).setup().get();
        assertFalse(((android.widget.ToggleButton) again.findViewById(R.id.new_message_notification_button)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.new_message_notify_settings).getVisibility());
    }

    @Test
    public void sendsFeedback() throws Exception {
        AllSettingActivity settings = settings();
        settings.findViewById(R.id.opinion_babyzone).performClick();
        Dialog input = shownDialog();
        ((EditText) input.findViewById(R.id.content)).setText("希望增加相册功能");
        input.findViewById(R.id.dialog_confirm).performClick();

        // The reports table must end up with exactly one row: the feedback that was just sent.
        assertTrue(TestUtil.waitFor(() -> server.table("reports").size() == 1));
        JSONObject report = server.table("reports").getJSONObject(0);
        assertEquals("希望增加相册功能", report.getString("content"));
        // The reporter is the signed-in account.
        assertEquals(1002, report.getLongValue("reporter"));
        assertEquals("感谢您的宝贵意见，我们会尽快改进！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensIntroAndTerms() throws Exception {
        AllSettingActivity settings = settings();
        settings.findViewById(R.id.about_babyzone).performClick();
        AboutBabyzoneActivity about = TestUtil.open(settings, AboutBabyzoneActivity.class);
        // The version label has to match exactly, including the run of spaces.
        assertNotNull(withText(about.getWindow().getDecorView(), "童学会   1.0"));

        about.findViewById(R.id.functions).performClick();
        Intent intro = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intro.getComponent().getClassName());
        // The intro and terms rows each start a WebViewActivity and pass it a url extra and a
        // title extra.
        assertEquals("http://m.kidsapp.example/function-intro.html", intro.getStringExtra("url"));
        assertEquals("功能介绍", intro.getStringExtra("title"));

        about.findViewById(R.id.policy).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals("http://m.kidsapp.example/license.html", terms.getStringExtra("url"));
        assertEquals("使用条款和隐私政策", terms.getStringExtra("title"));
    }
}
