/*
 * Covers leave requests end to end. The parent 1002 fills in and posts a leave through the UI. The
 * tests then check the server's leaves, leaveRels and replies tables, and what teacher 1001 sees
 * and does after logging in. askLeave and teacherHistory chain the two roles on one app, logging
 * the parent out before the teacher logs in. leavePush builds a push payload by hand to check the
 * teacher's notification and the unread badge on the baby tab. It also checks that the badge
 * resets across accounts and that a push the teacher caused herself is ignored.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.util.CheckPermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import server.BackendServer;

/**
 * F1–F5: a parent asks for leave for a child; the class teacher sees, approves, rejects and answers
 * it, and is told of a leave by a push. Seed: parent 1002 follows 小明 (2001) of class 大一班 (501,
 * group 10), whose teacher is 1001.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /**
     * Each test gets a new server, and nobody is logged in until a test or helper calls
     * loginToMain.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
    }

    @After
    public void stop() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    /** My baby → leave → "ask leave" → times, teachers and a note → post, as the parent does. */
    private MainActivity askLeave(String note, boolean sick) throws Exception {
        // Logs in as the parent and goes baby tab, then leave, then history, then the right title
        // button to the apply form.
        MainActivity main = TestUtil.loginToMain("13800000002");
        main.findViewById(R.id.baby_box_btn).performClick();
        main.findViewById(R.id.leave).performClick();
        LeaveHistoryActivity history = TestUtil.open(main, LeaveHistoryActivity.class);
        history.findViewById(R.id.right).performClick();
        LeaveApplyActivity apply = TestUtil.open(history, LeaveApplyActivity.class);
        // Only the sick case clicks sick_reason; that leave is stored with absentType 0, as
        // parentAsksLeaveForChild checks.
        if (sick) {
            apply.findViewById(R.id.sick_reason).performClick();
        }
        // Each time dialog is confirmed without changes, so start and end keep the dialog's
        // defaults.
        apply.findViewById(R.id.start_time_rl).performClick();
        shownDialog().findViewById(R.id.dialog_confirm).performClick();
        apply.findViewById(R.id.end_time_rl).performClick();
        shownDialog().findViewById(R.id.dialog_confirm).performClick();
        ((EditText) apply.findViewById(R.id.remark)).setText(note);
        // posting before any teacher is chosen opens the teacher choice and posts once it is done
        apply.findViewById(R.id.right).performClick();
        Dialog teachers = shownDialog();
        ((CheckBox) teachers.findViewById(R.id.check_all)).setChecked(true);
        teachers.findViewById(R.id.rl_done).performClick();
        // The form finishing is taken as the sign that the post completed.
        assertTrue("the leave is posted", TestUtil.waitFor(apply::isFinishing));
        return main;
    }

    @Test
    public void parentAsksLeaveForChild() throws Exception {
        askLeave("发烧，去医院", true);
        // getInstance returns the history screen that is still open beneath the finished form.
        LeaveHistoryActivity history = LeaveHistoryActivity.getInstance();

        JSONObject leave = server.table("leaves").getJSONObject(0);
        assertEquals("发烧，去医院", leave.getString("remark"));
        assertEquals(0, leave.getIntValue("absentType"));
        // One leaveRels row ties the leave to the student, the chosen teacher, the class and the
        // school from the seed.
        JSONObject rel = server.table("leaveRels").getJSONObject(0);
        assertEquals(2001, rel.getLongValue("studentId"));
        assertEquals(1001, rel.getLongValue("teacherId"));
        assertEquals(501, rel.getLongValue("classId"));
        assertEquals(1, rel.getLongValue("schoolId"));
        // the new leave shows at once in the history the parent came from
        View root = history.getWindow().getDecorView();
        assertNotNull(withText(root, "发烧，去医院"));
        assertNotNull(withText(root, "病假"));
        assertNotNull(withText(root, "王老师处理中"));
    }

    /** The teacher opens My baby → leave: "my approvals" lists the leave with agree and reject. */
    private LeaveHistoryActivity teacherHistory(MainActivity parent) throws Exception {
        // The parent is logged out first, so the teacher's login starts a new session on the same
        // app.
        TestUtil.logOut(parent);
        MainActivity main = TestUtil.loginToMain("13800000001");
        // the role arrives with the main screen's start-up requests
        assertTrue(TestUtil.waitFor(CheckPermissionUtil::isTeacher));
        main.findViewById(R.id.baby_box_btn).performClick();
        main.findViewById(R.id.leave).performClick();
        LeaveHistoryActivity history = TestUtil.open(main, LeaveHistoryActivity.class);
        // This wait's result is not asserted; callers check the listing themselves.
        TestUtil.waitFor(() -> withText(history.getWindow().getDecorView(), "家里有事") != null);
        return history;
    }

    @Test
    public void teacherSeesAndApprovesTheLeave() throws Exception {
        LeaveHistoryActivity history = teacherHistory(askLeave("家里有事", false));
        View root = history.getWindow().getDecorView();
        assertNotNull(withText(root, "我的审批"));
        assertNotNull(withText(root, "家里有事"));
        assertNotNull(withText(root, "事假"));
        assertNotNull(withText(root, "王老师处理中"));

        // TestUtil.tap clicks the view showing the approve label; the server's rel status then
        // becomes 1 and the entry loses its reject button.
        TestUtil.tap(root, "批准");
        TestUtil.waitFor(() -> withText(root, "王老师已批准") != null);

        assertEquals(1, server.table("leaveRels").getJSONObject(0).getIntValue("status"));
        assertNotNull(withText(root, "王老师已批准"));
        assertNull("approved: no more agree/reject", withText(root, "拒绝"));
    }

    @Test
    public void teacherRejectsTheLeave() throws Exception {
        View root = teacherHistory(askLeave("家里有事", false)).getWindow().getDecorView();

        // Rejecting sets the rel status to 2 and relabels the entry.
        TestUtil.tap(root, "拒绝");
        TestUtil.waitFor(() -> withText(root, "王老师已拒绝") != null);

        assertEquals(2, server.table("leaveRels").getJSONObject(0).getIntValue("status"));
        assertNotNull(withText(root, "王老师已拒绝"));
    }

    @Test
    public void teacherAnswersTheLeave() throws Exception {
        View root = teacherHistory(askLeave("家里有事", false)).getWindow().getDecorView();

        TestUtil.tap(root, "回复");
        // Confirming the reply dialog posts its content as a reply whose relationId is the leave's
        // id.
        Dialog reply = shownDialog();
        ((EditText) reply.findViewById(R.id.content)).setText("好的，注意休息");
        reply.findViewById(R.id.dialog_confirm).performClick();
        TestUtil.waitFor(() -> server.table("replies").size() > 0);

        JSONObject r = server.table("replies").getJSONObject(0);
        assertEquals("好的，注意休息", r.getString("content"));
        assertEquals(server.table("leaves").getJSONObject(0).getLongValue("id"), r.getLongValue("relationId"));
        // The reply is then checked by substring within the entry's shown text.
        assertTrue(TestUtil.waitFor(() -> TestUtil.showsTextContaining(root, "好的，注意休息")));
    }

    /** A leave push as the cloud sends it: the leave (as the backend answers it) in "content". */
    private static String leavePush(String action, long operator) {
        // Ids 77 and 99 only tie the leave to its rel inside this payload; the tests vary only
        // operateAuthId, which the last test shows decides whether the receiver counts the leave.
        JSONObject rel = new JSONObject();
        rel.put("relId", 99);
        rel.put("leaveId", 77);
        rel.put("studentId", 2001);
        rel.put("studentName", "小明");
        rel.put("teacherId", 1001);
        rel.put("classId", 501);
        rel.put("schoolId", 1);
        rel.put("status", 0);
        rel.put("operateAuthId", operator);
        JSONObject leave = new JSONObject();
        leave.put("id", 77);
        leave.put("absentType", 1);
        leave.put("remark", "回老家");
        // Start and end lie one and two hours after now, so the leave is still ahead when the push
        // arrives.
        leave.put("startTime", System.currentTimeMillis() + 3600000L);
        leave.put("endTime", System.currentTimeMillis() + 7200000L);
        leave.put("createTime", System.currentTimeMillis());
        leave.put("status", 0);
        leave.put("rels", Collections.singletonList(rel));
        JSONObject data = new JSONObject();
        data.put("action", action);
        // The leave goes into content as JSON text, not as a nested object.
        data.put("content", leave.toJSONString());
        return data.toJSONString();
    }

    @Test
    public void leavePushNotifiesTheTeacherAndBadgesMyBaby() throws Exception {
        MainActivity main = TestUtil.loginToMain("13800000001");
        main.findViewById(R.id.baby_box_btn).performClick();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // The operator is the parent 1002, so the teacher who receives it is notified.
        PushService.sendPush(main, null, leavePush("com.velvivo.avos.TEACHERLEAVE", 1002));
        TestUtil.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);

        // The notification is found by id 11122; it uses the leave_notification layout and its
        // content intent targets LeaveHistoryActivity.
        Notification n = shadowOf(nm).getNotification(11122);
        assertNotNull("the leave notification is posted", n);
        assertEquals(R.layout.leave_notification, n.contentView.getLayoutId());
        assertEquals(LeaveHistoryActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        TextView badge = (TextView) main.findViewById(R.id.leave_unread_count_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.leave_unread).getVisibility());
        assertEquals("1", badge.getText().toString());

        // opening the history clears the badge and the notification and lists the leave
        main.findViewById(R.id.leave).performClick();
        LeaveHistoryActivity history = TestUtil.open(main, LeaveHistoryActivity.class);
        // Opening the history hides the badge and cancels that notification.
        assertEquals(View.GONE, main.findViewById(R.id.leave_unread).getVisibility());
        assertNull(shadowOf(nm).getNotification(11122));
        assertTrue(TestUtil.waitFor(() -> withText(history.getWindow().getDecorView(), "回老家") != null));
    }

    /** A7: the teacher's unread leave is not counted for the parent who logs in after her. */
    @Test
    public void leaveBadgeIsNotCarriedToTheNextAccount() throws Exception {
        MainActivity teacher = TestUtil.loginToMain("13800000001");
        teacher.findViewById(R.id.baby_box_btn).performClick();
        PushService.sendPush(teacher, null, leavePush("com.velvivo.avos.TEACHERLEAVE", 1002));
        // The badge must show for the teacher before logout, so its absence for the parent shows a
        // reset and not a missed push.
        assertTrue(TestUtil.waitFor(() -> teacher.findViewById(R.id.leave_unread).getVisibility() == View.VISIBLE));

        TestUtil.logOut(teacher);
        MainActivity parent = TestUtil.loginToMain("13800000002");
        parent.findViewById(R.id.baby_box_btn).performClick();
        // The parent sees no leave badge right after logging in.
        assertEquals(View.GONE, parent.findViewById(R.id.leave_unread).getVisibility());
    }

    @Test
    public void myOwnLeavePushIsNeitherNotifiedNorCounted() throws Exception {
        MainActivity main = TestUtil.loginToMain("13800000001");
        main.findViewById(R.id.baby_box_btn).performClick();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // operateAuthId 1001 is the logged-in teacher herself.
        PushService.sendPush(main, null, leavePush("com.velvivo.avos.TEACHERLEAVE", 1001));
        // The condition never holds and the result is ignored; the call only spends
        // TestUtil.waitFor's waiting time so the push can be handled before the absence checks.
        TestUtil.waitFor(() -> false);

        assertNull(shadowOf(nm).getNotification(11122));
        assertEquals(View.GONE, main.findViewById(R.id.leave_unread).getVisibility());
    }
}
