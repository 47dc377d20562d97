/*
 * Robolectric tests of the home feed, run as the teacher account 1001. setUp signs in and waits
 * until the seeded notice appears in the notices tab, so every test starts with the feed loaded.
 * The tests post through the "+" popup with openFromPlusMenu(), like, reply to and delete a
 * notice, and set a reminder on it. Server effects are read back with find() inside waitFor,
 * because requests reach the server asynchronously.
 */
package com.velvivo.fragment;

import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.withText;
import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvivo.TestUtil;
import com.velvivo.R;
import com.velvivo.activity.BabyshowAddActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NoticeAddActivity;
import com.velvivo.activity.RemindCreateActivity;
import com.velvivo.activity.RemindSelectLocalContactsActivity;
import com.velvivo.fragment.show.NoticeListFragment;
import com.velvivo.fragment.show.ShowListFragment;
import com.velvivo.fragment.show.WorkListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The home feed as the class teacher (王老师) uses it: the three tabs, the "+" menu that posts a
 * notice or homework, liking, answering and deleting a notice, and a reminder on a notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShowTopFragmentTest {

    private static final String NOTICE = "明天放假，请家长注意安排。";

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        main = loginToMain("13800000001");
        // The notices fragment's view can still be null at this point, and row() returns null for
        // it instead of failing.
        assertTrue(waitFor(() -> row(NoticeListFragment.getInstance().getView(), NOTICE) != null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** D1: notices, homework and shares each come from the server into their tab. */
    @Test
    public void tabsShowNoticesHomeworkAndShares() throws Exception {
        View tabs = ShowTopFragment.getInstance().getView().findViewById(R.id.pager_indicator);
        withText(tabs, "课业").performClick();
        assertTrue(waitFor(() -> row(WorkListFragment.getInstance().getView(), "作业:画一幅画") != null));
        withText(tabs, "分享").performClick();
        assertTrue(waitFor(() -> ShowListFragment.getInstance() != null
                && row(ShowListFragment.getInstance().getView(), "主题:春游") != null));
    }

    /** D2: "+" → 发通知, write, post: the notice reaches the server for the teacher's class. */
    @Test
    public void postsNoticeFromPlusMenu() throws Exception {
        NoticeAddActivity add = openFromPlusMenu(R.id.add_notice, NoticeAddActivity.class);
        ((EditText) add.findViewById(R.id.notice_content)).setText("周五下午开家长会");
        add.findViewById(R.id.right).performClick();
        assertTrue(waitFor(() -> find("notices", "content", "周五下午开家长会") != null));
        JSONObject notice = find("notices", "content", "周五下午开家长会");
        assertEquals(2, notice.getIntValue("type"));
        // A notice posted from this teacher's screen goes only to group 10, the class group.
        assertEquals("[10]", notice.getJSONArray("groupIds").toJSONString());
        // Posting closes the add screen once the server has answered, so this is polled as well.
        assertTrue(waitFor(add::isFinishing));
    }

    /** D4: "+" → 布置作业 posts homework (type 1) titled with today's date. */
    @Test
    public void postsHomeworkFromPlusMenu() throws Exception {
        BabyshowAddActivity add = openFromPlusMenu(R.id.add_work, BabyshowAddActivity.class);
        String title = ((EditText) add.findViewById(R.id.babyshow_title)).getText().toString();
        // The editor fills in the title before anything is typed, and the title text is given as
        // the assertion message.
        assertTrue(title, title.endsWith("作业"));
        ((EditText) add.findViewById(R.id.babyshow_content)).setText("背诵一首古诗");
        add.findViewById(R.id.right).performClick();
        assertTrue(waitFor(() -> find("posts", "content", "背诵一首古诗") != null));
        JSONObject work = find("posts", "content", "背诵一首古诗");
        assertEquals(1, work.getIntValue("type"));
        // The prefilled title is sent unchanged as the post's title.
        assertEquals(title, work.getString("title"));
    }

    /** D7, D8: liking a notice and answering it through the main screen's reply bar. */
    @Test
    public void likesAndAnswersNotice() throws Exception {
        View row = row(NoticeListFragment.getInstance().getView(), NOTICE);
        row.findViewById(R.id.toolbar_like).performClick();
        // The count shows 1 straight away, before the like has reached the server.
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.like_count)).getText().toString());
        // 4001 is the seeded notice's id; the delete test reads the same id back.
        assertTrue(waitFor(() -> find("likes", "relationId", 4001L) != null));
        assertEquals(1001L, find("likes", "relationId", 4001L).getLongValue("likeUserid"));

        row.findViewById(R.id.toolbar_comment).performClick();
        View bar = main.findViewById(R.id.bottom_toolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) bar.findViewById(R.id.reply_edit)).setText("收到");
        bar.findViewById(R.id.btn_send_message).performClick();
        assertTrue(waitFor(() -> find("replies", "content", "收到") != null));
        assertEquals(4001L, find("replies", "content", "收到").getLongValue("relationId"));
        assertNotNull(withText(row, "王老师：收到"));
    }

    /** D9: the poster deletes a notice after confirming; it leaves the list and the server. */
    @Test
    public void deletesOwnNotice() throws Exception {
        row(NoticeListFragment.getInstance().getView(), NOTICE).findViewById(R.id.delete_tv).performClick();
        TestUtil.confirmDialog();
        // Deleting does not remove the notice row. It sets the row's status to -1.
        assertTrue(waitFor(() -> find("notices", "id", 4001L).getIntValue("status") == -1));
        assertTrue(waitFor(() -> row(NoticeListFragment.getInstance().getView(), NOTICE) == null));
    }

    /** E1: the alarm on a notice: pick a time on the wheel and the people, send. */
    @Test
    public void createsReminderOnNotice() throws Exception {
        row(NoticeListFragment.getInstance().getView(), NOTICE).findViewById(R.id.alarm_rl).performClick();
        RemindCreateActivity create = open(main, RemindCreateActivity.class);
        ((EditText) create.findViewById(R.id.remark)).setText("别忘了明天放假");
        create.findViewById(R.id.time_rl).performClick();
        // The time dialog is confirmed without changing anything, so the default time on the wheel
        // is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();

        ((android.widget.GridView) create.findViewById(R.id.peoples)).getChildAt(0)
                .findViewById(R.id.add).performClick();
        RemindSelectLocalContactsActivity pick = open(create, RemindSelectLocalContactsActivity.class);
        View mother = rowWith(pick.findViewById(R.id.select_group_contacts_view), "李妈妈");
        mother.findViewById(R.id.select).performClick();
        pick.findViewById(R.id.right).performClick();
        // The picker's result is delivered by hand to the reminder screen, answering the request
        // that the screen started.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, TestUtil.delivered(shadowOf(pick).getResultIntent()));

        create.findViewById(R.id.right).performClick();
        // the stand-in adds the reminder's rows on its own thread, the rel after the reminder
        assertTrue(waitFor(() -> find("reminds", "note", "别忘了明天放假") != null
                && find("remindRels", "remindAuthId", 1002L) != null && create.isFinishing()));
        JSONObject remind = find("reminds", "note", "别忘了明天放假");
        assertEquals(4001L, remind.getLongValue("subjectId"));
        assertEquals(2, remind.getIntValue("type"));
        // The reminder's time must be later than now, which shows a future time was sent.
        assertTrue(remind.getLongValue("remindTime") > System.currentTimeMillis());
    }

    private <T extends Activity> T openFromPlusMenu(int item, Class<T> type) throws Exception {
        // The "+" popup offers notice and homework items only once the signed-in user is known to
        // be a teacher.
        assertTrue(waitFor(() -> com.velvivo.util.CheckPermissionUtil.isTeacher()));
        ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
        // The popup is looked up through the application's shadow as the most recent popup window,
        // and the requested item is clicked in it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
        return open(main, type);
    }

    /**
     * Returns null when the fragment has no view yet, so waitFor polls can keep retrying.
     */
    private static View row(View list, String text) {
        return list == null ? null : rowWith(list.findViewById(R.id.notice_list), text);
    }

    private JSONObject find(String table, String key, Object value) {
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject o = rows.getJSONObject(i);
            // When value is a Long, a stored Integer with the same value also matches; for
            // example, 4001L matches a row holding 4001.
            if (value.equals(o.get(key)) || (value instanceof Long && o.get(key) instanceof Number
                    && ((Number) o.get(key)).longValue() == (Long) value)) {
                return o;
            }
        }
        return null;
    }
}
