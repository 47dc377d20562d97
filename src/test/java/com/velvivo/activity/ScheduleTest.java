package com.velvivo.activity;

import static com.velvivo.TestUtil.shownDialog;
import static com.velvivo.TestUtil.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.util.CheckPermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * F6, F7 and F1 from a lesson: the week's timetable, a lesson's detail, taking attendance, asking
 * leave for a child's lesson. Seed: course 美术 (601) of class 大一班 (501) has a lesson at 09:00
 * on each weekday of this week (Monday is 6101), taught by teacher 1001; 小明 (2001) is in the
 * class and followed by parent 1002.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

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

    /** My baby → timetable → the given entry; the week opened on its Monday. */
    private ClassScheduleActivity timetable(String phone, String entry) throws Exception {
        MainActivity main = TestUtil.loginToMain(phone);
        if (entry.equals("我的课表")) {
            // "my timetable" is offered once the role has come with the main screen's start-up
            assertTrue(TestUtil.waitFor(CheckPermissionUtil::isTeacher));
        }
        main.findViewById(R.id.baby_box_btn).performClick();
        main.findViewById(R.id.schedule_rl).performClick();
        ClassScheduleChoiceActivity choice = TestUtil.open(main, ClassScheduleChoiceActivity.class);
        TestUtil.tap(choice.getWindow().getDecorView(), entry);
        ClassScheduleActivity week = TestUtil.open(choice, ClassScheduleActivity.class);
        ViewPager pager = (ViewPager) week.findViewById(R.id.pager);
        assertTrue("the week's lessons come", TestUtil.waitFor(() -> pager.getAdapter() != null));
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return week;
    }

    /** The Monday page of the week once the lessons have come. */
    private static View monday(ClassScheduleActivity week) throws Exception {
        ViewPager pager = (ViewPager) week.findViewById(R.id.pager);
        assertTrue(TestUtil.waitFor(() -> withText(
                ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView(), "美术") != null));
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
    }

    private static ClassScheduleDetailActivity openLesson(ClassScheduleActivity week) throws Exception {
        ListView am = (ListView) monday(week).findViewById(R.id.am_list);
        am.performItemClick(am.getChildAt(0), 0, 0);
        return TestUtil.open(week, ClassScheduleDetailActivity.class);
    }

    @Test
    public void teacherSeesOwnWeekAndLesson() throws Exception {
        ClassScheduleActivity week = timetable("13800000001", "我的课表");
        View page = monday(week);
        assertNotNull(withText(page, "09:00"));
        assertNotNull(withText(page, "大一班"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pm_no_class_tip).getVisibility());

        ClassScheduleDetailActivity lesson = openLesson(week);
        View root = lesson.getWindow().getDecorView();
        assertEquals("美术", ((TextView) lesson.findViewById(R.id.lesson_name)).getText().toString());
        assertEquals("王老师", ((TextView) lesson.findViewById(R.id.lesson_teacher)).getText().toString());
        // my own timetable: attendance, no leave
        assertNotNull(withText(root, "考勤"));
        assertEquals(View.GONE, lesson.findViewById(R.id.leave).getVisibility());
    }

    @Test
    public void teacherTakesAttendance() throws Exception {
        ClassScheduleDetailActivity lesson = openLesson(timetable("13800000001", "我的课表"));
        lesson.findViewById(R.id.attendance).performClick();
        AttendanceActivity attendance = TestUtil.open(lesson, AttendanceActivity.class);
        View root = attendance.getWindow().getDecorView();
        GridView children = (GridView) attendance.findViewById(R.id.student_list);
        assertTrue(TestUtil.waitFor(() -> children.getChildCount() == 1));
        assertNotNull(withText(root, "出勤"));

        // tapping a present child asks for a note and marks the child absent
        children.performItemClick(children.getChildAt(0), 0, 0);
        Dialog note = shownDialog();
        ((EditText) note.findViewById(R.id.content)).setText("发烧");
        note.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(TestUtil.waitFor(() -> withText(root, "缺勤") != null && withText(root, "1人") != null));
        JSONObject record = server.table("attendance").getJSONObject(0);
        assertEquals(2001, record.getLongValue("studentId"));
        assertEquals(6101, record.getLongValue("lessonExtraId"));
        assertEquals(0, record.getIntValue("status"));
        assertEquals("发烧", record.getString("note"));
        assertTrue(TestUtil.showsTextContaining(root, "小明(缺勤):发烧"));

        // tapping the absent child marks the child present again
        children.performItemClick(children.getChildAt(0), 0, 0);
        assertTrue(TestUtil.waitFor(() -> server.table("attendance").getJSONObject(0).getIntValue("status") == 1));
        assertTrue(TestUtil.waitFor(() -> withText(root, "出勤") != null));
        assertNotNull(withText(root, "0人"));

        // marked absent again, the record keeps the new note
        children.performItemClick(children.getChildAt(0), 0, 0);
        note = shownDialog();
        ((EditText) note.findViewById(R.id.content)).setText("咳嗽");
        note.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(TestUtil.waitFor(() -> TestUtil.showsTextContaining(root, "小明(缺勤):咳嗽")));
        assertEquals("咳嗽", server.table("attendance").getJSONObject(0).getString("note"));
    }

    /** A Sunday picked in the title's calendar opens its week on the Sunday page. */
    @Test
    public void pickedSundayShowsTheSundayPage() throws Exception {
        ClassScheduleActivity week = timetable("13800000001", "我的课表");
        week.findViewById(R.id.title_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment calendar = (DialogFragment) week.getSupportFragmentManager().findFragmentByTag("日期");
        GridView days = (GridView) calendar.getDialog().findViewById(R.id.calendar_grid);
        // weeks run Monday to Sunday: the second row's last day is a Sunday of the month shown
        days.performItemClick(days.getChildAt(13), 13, 13);
        ViewPager pager = (ViewPager) week.findViewById(R.id.pager);
        assertTrue(TestUtil.waitFor(() -> pager.getCurrentItem() == 6));
    }

    @Test
    public void parentAsksLeaveForChildsLesson() throws Exception {
        ClassScheduleDetailActivity lesson = openLesson(timetable("13800000002", "小明"));
        assertEquals(View.GONE, lesson.findViewById(R.id.attendance).getVisibility());
        lesson.findViewById(R.id.leave).performClick();
        LeaveApplyActivity apply = TestUtil.open(lesson, LeaveApplyActivity.class);
        View root = apply.getWindow().getDecorView();
        // the lesson gives the times and its teacher
        assertNotNull(withText(root, "王老师(大一班)"));
        assertTrue(TestUtil.showsTextContaining(root, " 09:00"));

        apply.findViewById(R.id.right).performClick();
        assertTrue(TestUtil.waitFor(apply::isFinishing));
        JSONObject leave = server.table("leaves").getJSONObject(0);
        JSONObject monday = server.table("lessons").getJSONObject(0);
        assertEquals(monday.getLongValue("lessonDate") + 9 * 3600000L, leave.getLongValue("startTime"));
        assertEquals(monday.getLongValue("lessonDate") + (9 * 60 + 40) * 60000L, leave.getLongValue("endTime"));
        assertEquals(1001, server.table("leaveRels").getJSONObject(0).getLongValue("teacherId"));
    }
}
