package com.velvivo.activity;

import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.withText;
import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivo.TestUtil;
import com.velvivo.R;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.view.dialog.AlarmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;

import server.BackendServer;

/**
 * Reminders as the parent (李妈妈) gets them from the teacher (王老师, who sends from another
 * device through the backend): receiving one, the list and the detail where it is accepted, the
 * notice it is about, and the alarm going off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RemindMessageActivityTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        teacherReminds("带好雨伞");
        main = loginToMain("13800000002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** E4: a reminder pushed while the app runs is kept and counted on the feed's bell. */
    @Test
    public void pushedReminderRaisesBell() throws Exception {
        long id = teacherReminds("明早带水彩笔");
        TextView bell = (TextView) ShowTopFragment.getInstance().getView().findViewById(R.id.left_number_tv);
        // the count lives as long as the app process (tests of this class share it)
        String before = bell.isShown() ? bell.getText().toString() : "0";
        PushService.sendPush(RuntimeEnvironment.getApplication(), null, push("com.velvivo.avos.REMIND", id));
        String after = String.valueOf(Integer.parseInt(before) + 1);
        assertTrue(waitFor(() -> bell.isShown() && after.contentEquals(bell.getText())));
        RemindMessageActivity list = Robolectric.buildActivity(RemindMessageActivity.class).setup().get();
        assertTrue(waitFor(() -> rowWith(list.findViewById(R.id.message_list), "明早带水彩笔") != null));
    }

    /** E2: the list shows the reminder; its detail accepts it, on the server too. */
    @Test
    public void acceptsReminderInDetail() throws Exception {
        RemindDetailActivity detail = openDetail();
        assertNotNull(withText(detail.findViewById(R.id.remind_content), "带好雨伞"));
        View accept = detail.findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertTrue(waitFor(() -> accept.getVisibility() == View.GONE));
        assertEquals(1, myStatus());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reject).getVisibility());
    }

    /** D12: the reminder's subject opens the notice in the detail screen. */
    @Test
    public void reminderOpensItsNotice() throws Exception {
        RemindDetailActivity detail = openDetail();
        detail.findViewById(R.id.subject_content_ll).performClick();
        ShowDetailActivity notice = open(detail, ShowDetailActivity.class);
        assertTrue(waitFor(() -> withText(notice.findViewById(R.id.post_content), "明天放假，请家长注意安排。") != null));
        assertNotNull(withText(notice.findViewById(R.id.post_username), "王老师"));
    }

    /** D12: a like in the notice's detail is stored and counted there. */
    @Test
    public void likeInDetailIsCounted() throws Exception {
        RemindDetailActivity detail = openDetail();
        detail.findViewById(R.id.subject_content_ll).performClick();
        ShowDetailActivity notice = open(detail, ShowDetailActivity.class);
        TextView count = (TextView) notice.findViewById(R.id.tv_like_count);
        assertTrue(waitFor(() -> "0".contentEquals(count.getText())));
        notice.findViewById(R.id.toolbar_like).performClick();
        assertTrue(waitFor(() -> server.table("likes").size() == 1));
        assertEquals("1", count.getText().toString());
    }

    /** E3: the alarm push shows the alarm over the main screen and marks the reminder rung. */
    @Test
    public void alarmPushShowsDialog() throws Exception {
        // the phone's ringtone, which the alarm plays
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        long id = JSON.parseArray(get("remind")).getJSONObject(0).getLongValue("id");
        PushService.sendPush(RuntimeEnvironment.getApplication(), null, push("com.velvivo.avos.CLOCK", id));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlarmDialog));
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertNotNull(withText(alarm.getWindow().getDecorView(), "带好雨伞"));
        assertTrue(waitFor(() -> myStatus() == 2));
        alarm.findViewById(R.id.rl_done).performClick();
        assertTrue(!alarm.isShowing());
    }

    private RemindDetailActivity openDetail() throws Exception {
        RemindMessageActivity list = Robolectric.buildActivity(RemindMessageActivity.class).setup().get();
        assertTrue(waitFor(() -> rowWith(list.findViewById(R.id.message_list), "带好雨伞") != null));
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.message_list)).getRefreshableView();
        View row = rowWith(lv, "带好雨伞");
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        return open(list, RemindDetailActivity.class);
    }

    /** The parent's answer to the only reminder, as the server holds it. */
    private int myStatus() {
        JSONArray rels = server.table("remindRels");
        for (int i = 0; i < rels.size(); i++) {
            if (rels.getJSONObject(i).getLongValue("remindAuthId") == 1002L) {
                return rels.getJSONObject(i).getIntValue("status");
            }
        }
        return Integer.MIN_VALUE;
    }

    /** The teacher, on her own device, sets a reminder on the seeded notice for herself and the parent. */
    private long teacherReminds(String note) throws Exception {
        String body = "note=" + URLEncoder.encode(note, "UTF-8") + "&remindTimeLong="
                + (System.currentTimeMillis() + 2 * 3600 * 1000L) + "&auths=1001,1002,&subjectId=4001&type=2";
        return Long.parseLong(call("POST", "remind", body));
    }

    /** The push the cloud sends for a reminder, with the reminder as the server gives it out. */
    private String push(String action, long id) throws Exception {
        JSONArray reminds = JSON.parseArray(get("remind"));
        for (int i = 0; i < reminds.size(); i++) {
            if (reminds.getJSONObject(i).getLongValue("id") == id) {
                JSONObject push = new JSONObject();
                push.put("action", action);
                push.put("content", reminds.getJSONObject(i).toJSONString());
                return push.toJSONString();
            }
        }
        throw new AssertionError("no reminder " + id);
    }

    private String get(String path) throws Exception {
        return call("GET", path, null);
    }

    private String call(String method, String path, String form) throws Exception {
        return TestUtil.callAs(server, 1001, method, path, form);
    }
}
