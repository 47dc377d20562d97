/*
 * Drives the parent's child screens in Robolectric against a fresh backend per test, signing in by
 * phone and opening the My baby tab through myBaby. openChild taps 小明 there and builds the details
 * screen it starts; noticesShowing opens the notification centre from My page and waits for a
 * notice's text. Outcomes are checked in the views and in the backend's tables through student()
 * and focus(), which scan those tables and return null for a missing row, so a removal can be
 * asserted with assertNull. Pushes are built with fastjson and sent to the device to raise
 * notices.
 */
package com.velvivo.activity;

import static com.velvivo.TestUtil.shownDialog;
import static com.velvivo.TestUtil.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.fragment.AboutMeFragment;
import com.velvivo.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/**
 * G1–G8: the children a parent follows, their details, relation, unfollowing, joining their class,
 * following a family member's child, merging a child the school registered, and the "join class" notice.
 * Seed: 李妈妈 (1002) follows 小明 (2001) as 妈妈 and is in its class group 10; 李爸爸 (1003)
 * follows 小明 but is not in the class group; the school registered a second 小明 (2002), offered
 * to 1002 by undecided message 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildrenTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        // Static state is reset before the backend starts, so no screen or session from an earlier
        // test is seen.
        TestUtil.freshStatics();
        server = BackendServer.start(0);
    }

    @After
    public void stop() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    /** Signs in and shows the My baby tab once the followed children are listed. */
    /** Opens the notification centre from My page's bell, once it shows the text. */
    private static NotificationsActivity noticesShowing(MainActivity main, String text) throws Exception {
        // The left button of My page's title opens the notification centre.
        AboutMeFragment.getInstance().getView().findViewById(R.id.left).performClick();
        NotificationsActivity notices = TestUtil.open(main, NotificationsActivity.class);
        // The wait fails the test unless the given text appears in the notification centre.
        assertTrue(TestUtil.waitFor(() -> withText(notices.getWindow().getDecorView(), text) != null));
        return notices;
    }

    private static MainActivity myBaby(String phone) throws Exception {
        // The phone number picks the account: 13800000002 signs in as 李妈妈, 13800000003 as 李爸爸.
        MainActivity main = TestUtil.loginToMain(phone);
        main.findViewById(R.id.baby_box_btn).performClick();
        ListView children = (ListView) main.findViewById(R.id.baby_list);
        // Returns only once the list is visible and has at least one row, so taps on 小明 can find
        // it.
        assertTrue(TestUtil.waitFor(() -> children.getVisibility() == View.VISIBLE && children.getChildCount() > 0));
        return main;
    }

    private static StudentInfoActivity openChild(MainActivity main) throws Exception {
        TestUtil.tap(main.findViewById(R.id.baby_list), "小明");
        // TestUtil.open builds the details screen that the tap started from main.
        return TestUtil.open(main, StudentInfoActivity.class);
    }

    private JSONObject student(long id) {
        // A linear scan over the backend's students table; null when no row has the id.
        JSONArray all = server.table("students");
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getLongValue("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject focus(long userId, long studentId) {
        JSONArray all = server.table("focus");
        for (int i = 0; i < all.size(); i++) {
            JSONObject f = all.getJSONObject(i);
            // Both ids must match, since one user can follow several children and one child can
            // have several followers.
            if (f.getLongValue("userId") == userId && f.getLongValue("studentId") == studentId) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void parentSeesFollowedChildAndItsInfo() throws Exception {
        MainActivity main = myBaby("13800000002");
        View list = main.findViewById(R.id.baby_list);
        assertNotNull(withText(list, "小明"));
        assertNotNull(withText(list, "关系:我是小明的妈妈"));

        View info = openChild(main).getWindow().getDecorView();
        assertNotNull(withText(info, "小明"));
        assertNotNull(withText(info, "男"));
        assertNotNull(withText(info, "2012-01-01"));
        assertNotNull(withText(info, "我是小明的妈妈"));
        assertNotNull(withText(info, "阳光大一班"));
        // already in the class: nothing to join
        assertNull(withText(info, "加入"));
    }

    @Test
    public void parentChangesChildsSexAndBirthday() throws Exception {
        StudentInfoActivity info = openChild(myBaby("13800000002"));

        info.findViewById(R.id.rl_student_sex).performClick();
        // Choosing the female option shows 女 at once and sends sex 0 to the backend.
        shownDialog().findViewById(R.id.sex_female_rl).performClick();
        assertEquals("女", ((TextView) info.findViewById(R.id.student_sex)).getText().toString());
        assertTrue(TestUtil.waitFor(() -> student(2001).getIntValue("sex") == 0));

        info.findViewById(R.id.rl_student_birthday).performClick();
        Dialog date = shownDialog();
        ((NumberPicker) date.findViewById(R.id.year_picker)).setValue(2013);
        date.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("2013-01-01", ((TextView) info.findViewById(R.id.student_birthday)).getText().toString());
        assertTrue(TestUtil.waitFor(() -> "20130101".equals(student(2001).getString("birthday"))));
    }

    @Test
    public void parentChangesRelation() throws Exception {
        MainActivity main = myBaby("13800000002");
        StudentInfoActivity info = openChild(main);

        info.findViewById(R.id.rl_student_relation).performClick();
        Dialog input = shownDialog();
        ((EditText) input.findViewById(R.id.content)).setText("姨妈");
        input.findViewById(R.id.dialog_confirm).performClick();
        // asked once more before it is sent
        shownDialog().findViewById(R.id.rl_done).performClick();

        // The backend's focus row for 1002 and 2001 holds the new relation text.
        assertTrue(TestUtil.waitFor(() -> "姨妈".equals(focus(1002, 2001).getString("relation"))));
        // The My baby list shows the new relation once it refreshes.
        assertTrue(TestUtil.waitFor(() -> withText(main.findViewById(R.id.baby_list), "关系:我是小明的姨妈") != null));
    }

    @Test
    public void parentUnfollowsChild() throws Exception {
        MainActivity main = myBaby("13800000002");
        StudentInfoActivity info = openChild(main);

        info.findViewById(R.id.cancel_focus).performClick();
        shownDialog().findViewById(R.id.rl_done).performClick();

        // The details screen closes after the unfollow is confirmed.
        assertTrue(TestUtil.waitFor(info::isFinishing));
        assertNull(focus(1002, 2001));
        // With no followed child left, the baby card is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.baby_card).getVisibility());
    }

    @Test
    public void parentOutsideTheClassJoinsIt() throws Exception {
        StudentInfoActivity info = openChild(myBaby("13800000003"));
        View root = info.getWindow().getDecorView();

        // 李爸爸 is outside class group 10, so the details screen offers the join button.
        TestUtil.tap(root, "加入");

        // The join button disappears once the join has gone through.
        assertTrue(TestUtil.waitFor(() -> withText(root, "加入") == null));
        boolean member = false;
        JSONArray members = server.table("members");
        for (int i = 0; i < members.size(); i++) {
            // The OR over all rows passes if any membership row joins account 1003 to group 10.
            JSONObject m = members.getJSONObject(i);
            member |= m.getLongValue("groupId") == 10 && m.getLongValue("accountId") == 1003;
        }
        assertTrue(member);
    }

    @Test
    public void parentFollowsFamilyMembersChild() throws Exception {
        // 李爸爸 first unfollows 小明, then follows it again from 李妈妈's profile
        MainActivity main = myBaby("13800000003");
        StudentInfoActivity info = openChild(main);
        info.findViewById(R.id.cancel_focus).performClick();
        shownDialog().findViewById(R.id.rl_done).performClick();
        // The follow must be gone before the family member's profile is opened, so the 关注 button
        // is offered there.
        assertTrue(TestUtil.waitFor(() -> focus(1003, 2001) == null));
        // a family member's profile, as an avatar tap opens it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        // The extra is a long, read as the profile's user id.
        i.putExtra("userid", 1002L);
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
        View root = user.getWindow().getDecorView();
        assertTrue(TestUtil.waitFor(() -> withText(root, "关注") != null));

        TestUtil.tap(root, "关注");

        assertTrue(TestUtil.waitFor(() -> withText(root, "已关注") != null));
        assertNotNull(focus(1003, 2001));
        // The My baby list of the main screen shows 小明 again after following.
        assertTrue(TestUtil.waitFor(() -> withText(main.findViewById(R.id.baby_list), "小明") != null));
    }

    @Test
    public void parentMergesTheChildTheSchoolRegistered() throws Exception {
        MainActivity main = myBaby("13800000002");
        NotificationsActivity notices = noticesShowing(main, "合并");
        View list = notices.getWindow().getDecorView();
        TestUtil.tap(list, "合并");
        MergeStudentActivity merge = TestUtil.open(notices, MergeStudentActivity.class);
        View root = merge.getWindow().getDecorView();

        // nothing ticked: nothing is sent
        merge.findViewById(R.id.confirm).performClick();
        // A condition that never holds uses up waitFor's whole wait, letting a request the tap
        // might have sent reach the server; the result is ignored.
        TestUtil.waitFor(() -> false);
        // Status 1 is the undecided message's state before any merge is sent.
        assertEquals(1, server.table("undecidedMessages").getJSONObject(0).getIntValue("status"));

        ((CheckBox) ((ListView) merge.findViewById(R.id.baby_list)).getChildAt(0).findViewById(R.id.checkbox))
                .setChecked(true);
        merge.findViewById(R.id.confirm).performClick();

        assertTrue(TestUtil.waitFor(merge::isFinishing));
        // After the merge the message's status turns to 2, student 2001 is gone and 1002 follows
        // 2002 instead.
        assertEquals(2, server.table("undecidedMessages").getJSONObject(0).getIntValue("status"));
        assertNull(student(2001));
        assertNotNull(focus(1002, 2002));
        assertNotNull(root);
    }

    /** G7: the school's notice, once tapped, is still shown read when the app fetches it again. */
    @Test
    public void tappedSchoolNoticeStaysRead() throws Exception {
        MainActivity main = myBaby("13800000002");
        NotificationsActivity notices = noticesShowing(main, "合并");
        View list = notices.getWindow().getDecorView();
        TestUtil.tap(list, "合并");
        // The drawable resource id of a read row's background.
        int read = R.drawable.selector_white_to_gray;
        assertTrue(TestUtil.waitFor(() -> shadowOf(TestUtil.rowWith(list, "合并").getBackground()).getCreatedFromResId() == read));

        // signed in again, the app fetches the school's notices anew; its fetch is let finish
        TestUtil.logOut(main);
        main = myBaby("13800000002");
        // The ignored wait lets the new fetch finish before the notification centre is opened.
        TestUtil.waitFor(() -> false);
        AboutMeFragment.getInstance().getView().findViewById(R.id.left).performClick();
        View again = TestUtil.open(main, NotificationsActivity.class).getWindow().getDecorView();
        // The same read background after the new fetch shows the read state was kept on the
        // backend.
        assertEquals(read, shadowOf(TestUtil.rowWith(again, "合并").getBackground()).getCreatedFromResId());
    }

    /** G7: the merged child's record, refreshed on My page, is the kept one with the relation. */
    @Test
    public void myPageShowsTheMergedChild() throws Exception {
        MainActivity main = myBaby("13800000002");
        NotificationsActivity notices = noticesShowing(main, "合并");
        TestUtil.tap(notices.getWindow().getDecorView(), "合并");
        MergeStudentActivity merge = TestUtil.open(notices, MergeStudentActivity.class);
        ((CheckBox) ((ListView) merge.findViewById(R.id.baby_list)).getChildAt(0).findViewById(R.id.checkbox))
                .setChecked(true);
        merge.findViewById(R.id.confirm).performClick();
        assertTrue(TestUtil.waitFor(merge::isFinishing));

        // My page is listed anew once the refresh the merge started is answered
        ListView children = (ListView) main.findViewById(R.id.baby_list);
        // The adapter is compared by identity: a new adapter object proves the list was rebuilt
        // after the merge.
        Object before = children.getAdapter();
        assertTrue(TestUtil.waitFor(() -> children.getAdapter() != before
                && withText(children, "关系:我是小明的妈妈") != null));
        // No row may show the 未填写 placeholder, so the kept record carries the relation.
        assertNull(withText(children, "未填写"));
    }

    /** G7: a child the school offers is accepted; My page then lists it beside the one followed. */
    @Test
    public void parentAcceptsTheChildTheSchoolRegistered() throws Exception {
        // The offer is set up before sign-in, so the 接受 notice can be awaited once the
        // notification centre opens.
        server.offerChild(1003, 2002, 501);
        MainActivity main = myBaby("13800000003");
        ListView children = (ListView) main.findViewById(R.id.baby_list);
        NotificationsActivity notices = noticesShowing(main, "接受");
        TestUtil.tap(notices.getWindow().getDecorView(), "接受");
        TestUtil.open(notices, DecidedMessageConfirmActivity.class).findViewById(R.id.confirm).performClick();

        // Two rows: 小明 (2001), already followed, plus the accepted 2002.
        assertTrue(TestUtil.waitFor(() -> children.getAdapter().getCount() == 2));
        assertNotNull(focus(1003, 2002));
    }

    @Test
    public void joinClassNoticeRaisesTheBell() throws Exception {
        MainActivity main = myBaby("13800000003");
        // The title bar of My page holds the bell whose count is checked.
        View bar = AboutMeFragment.getInstance().getView().findViewById(R.id.title_bar);
        JSONObject message = new JSONObject();
        message.put("messageContent", "王老师邀请您加入大一班");
        message.put("groupMaps", new JSONArray());
        JSONObject content = new JSONObject();
        content.put("joinClazzGroupMessage", message);
        JSONObject data = new JSONObject();
        data.put("action", "com.velvivo.avos.JOINCLAZZGROUP");
        // The content is put in as a JSON string nested inside the push data, not as an object.
        data.put("content", content.toJSONString());

        PushService.sendPush(main, null, data.toJSONString());

        // One join-class push raises the bell's count to 1.
        assertTrue(TestUtil.waitFor(() -> withText(bar, "1") != null));
        bar.findViewById(R.id.left).performClick();
        NotificationsActivity notices = TestUtil.open(main, NotificationsActivity.class);
        assertNotNull(withText(notices.getWindow().getDecorView(), "王老师邀请您加入大一班"));
    }
}
