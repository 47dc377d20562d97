/*
 * Robolectric tests of feed threads and sharing, run as a parent account whose groups are a class
 * group and a family group. openHomeworkThread() switches to the homework tab, taps the homework
 * row and waits for the thread's posts to load. Most of the thread tests start from there. Each
 * action goes through the real screens, and its effect is checked in the server's JSON tables with
 * find(), polled through waitFor because requests are sent asynchronously. A fixed 360×640 dp
 * screen keeps list rows laid out, so rowWith can find them.
 */
package com.velvivo.activity;

import static com.velvivo.TestUtil.confirmDialog;
import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.showsTextContaining;
import static com.velvivo.TestUtil.shownDialog;
import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.withText;
import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivo.R;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.fragment.show.WorkListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Threads and shares as a parent (李妈妈, in the class and her family group): opening the
 * homework thread from the feed, answering it, replying to a post and taking the reply back,
 * sharing to chosen groups, and the homework of her child.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShowSubjectListActivityTest {

    /**
     * This is the text of the homework post. Tests use it to find that post's row inside a thread.
     */
    private static final String HOMEWORK = "请和孩子一起画一幅春天的画。";

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        main = loginToMain("13800000002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** D6: a homework row of the feed opens its thread, which loads the posts from the server. */
    @Test
    public void feedRowOpensThread() throws Exception {
        // The thread's title bar and its post list are checked separately to tell a loaded thread
        // from an empty screen.
        ShowSubjectListActivity thread = openHomeworkThread();
        assertNotNull(withText(thread.findViewById(R.id.action_bar), "课业详情"));
        assertNotNull(withText(thread.findViewById(R.id.babyshow_list), "画一幅画"));
    }

    /** D5: "+" in the thread, write, post: the answer joins the thread on the server. */
    @Test
    public void answersHomeworkThread() throws Exception {
        ShowSubjectListActivity thread = openHomeworkThread();
        thread.findViewById(R.id.right).performClick();
        BabyshowAddActivity add = open(thread, BabyshowAddActivity.class);
        assertNotNull(withText(add.getWindow().getDecorView(), "画一幅画"));
        ((EditText) add.findViewById(R.id.babyshow_content)).setText("小明画了一棵桃树");
        add.findViewById(R.id.right).performClick();
        assertTrue(waitFor(() -> find("posts", "content", "小明画了一棵桃树") != null));
        JSONObject post = find("posts", "content", "小明画了一棵桃树");
        // The answer is a post of type 1 (homework) that is tied to the thread's main post, id
        // 3001. The same id appears as relationId for replies to the homework post.
        assertEquals(3001L, post.getLongValue("mainBabyshowId"));
        assertEquals(1, post.getIntValue("isMainBabyshow"));
        assertEquals(1, post.getIntValue("type"));
        // After posting, the add screen opens the thread again, and the new answer has to show up
        // there once it reloads.
        ShowSubjectListActivity again = open(add, ShowSubjectListActivity.class);
        assertTrue(waitFor(() -> rowWith(again.findViewById(R.id.babyshow_list), "小明画了一棵桃树") != null));
    }

    /** D8: a reply on a thread post goes to the server; a long press on it takes it back. */
    @Test
    public void repliesInThreadAndDeletesReply() throws Exception {
        ShowSubjectListActivity thread = openHomeworkThread();
        View post = rowWith(thread.findViewById(R.id.babyshow_list), HOMEWORK);
        post.findViewById(R.id.toolbar_comment).performClick();
        // the bar itself comes up with the soft keyboard, which Robolectric does not open
        View bar = thread.findViewById(R.id.bottom_toolbar);
        ((EditText) bar.findViewById(R.id.reply_edit)).setText("老师辛苦了");
        bar.findViewById(R.id.btn_send_message).performClick();
        assertTrue(waitFor(() -> find("replies", "content", "老师辛苦了") != null));
        assertEquals(3001L, find("replies", "content", "老师辛苦了").getLongValue("relationId"));

        View reply = rowWith(thread.findViewById(R.id.babyshow_list), HOMEWORK);
        // A reply is shown as one line: the poster's name, a full-width colon, then the content.
        View line = withText(reply, "李妈妈：老师辛苦了");
        assertNotNull(line);
        ((View) line.getParent()).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Deletion may or may not ask for confirmation, and this helper handles both cases.
        confirmIfAsked();
        assertTrue(waitFor(() -> find("replies", "content", "老师辛苦了") == null));
    }

    /** D3: "+" on the feed (no managed class: straight to sharing), pick all groups, post. */
    @Test
    public void sharesToChosenGroups() throws Exception {
        // For this account the "+" button goes straight to the share editor. The title bar check
        // on the next lines confirms that.
        ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
        BabyshowAddActivity add = open(main, BabyshowAddActivity.class);
        assertNotNull(withText(add.findViewById(R.id.action_bar), "发布分享"));
        ((EditText) add.findViewById(R.id.babyshow_title)).setText("周末去动物园");
        ((EditText) add.findViewById(R.id.babyshow_content)).setText("看到了大熊猫");
        add.findViewById(R.id.right).performClick();
        // Check-all selects both of the account's groups, and that is why groupIds has exactly two
        // entries.
        ShadowDialog.getLatestDialog().findViewById(R.id.check_all).performClick();
        confirmDialog();
        assertTrue(waitFor(() -> find("posts", "title", "周末去动物园") != null));
        JSONObject share = find("posts", "title", "周末去动物园");
        // Shares are stored as type 0, while homework answers are type 1.
        assertEquals(0, share.getIntValue("type"));
        assertEquals("看到了大熊猫", share.getString("content"));
        assertEquals(2, share.getJSONArray("groupIds").size());
    }

    /** D3: back with a title typed keeps the share open and asks before the draft is dropped. */
    @Test
    public void backWithTitleAsksBeforeLeaving() throws Exception {
        ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
        BabyshowAddActivity add = open(main, BabyshowAddActivity.class);
        ((EditText) add.findViewById(R.id.babyshow_title)).setText("周末去动物园");
        // A full back press is sent, key down followed by key up.
        add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The activity has not finished, which shows that back was caught while the draft has a
        // title.
        assertFalse(add.isFinishing());
        assertTrue(showsTextContaining(shownDialog().getWindow().getDecorView(), "退出此次编辑？"));
    }

    /** D13: the homework screen lists the child and the homework of the child's class. */
    @Test
    public void workScreenShowsChildsHomework() throws Exception {
        // The homework screen is built directly, without an extra, and reads the signed-in user's
        // child from local data.
        WorkActivity work = org.robolectric.Robolectric.buildActivity(WorkActivity.class).setup().get();
        assertNotNull(withText(work.findViewById(R.id.baby_head_gv), "小明"));
        assertTrue(waitFor(() -> rowWith(work.findViewById(R.id.notice_list), "作业:画一幅画") != null));
        // The title bar's right icon stays hidden on this screen for the parent account.
        assertEquals(View.GONE, work.findViewById(R.id.right_iv).getVisibility());
    }

    private ShowSubjectListActivity openHomeworkThread() throws Exception {
        withText(ShowTopFragment.getInstance().getView().findViewById(R.id.pager_indicator), "课业").performClick();
        // The work list fragment's singleton can be null until the pager creates its page, so it
        // is checked before its view is used.
        assertTrue(waitFor(() -> WorkListFragment.getInstance() != null
                && rowWith(WorkListFragment.getInstance().getView(), "作业:画一幅画") != null));
        // getRefreshableView returns the ListView inside the pull-to-refresh wrapper, and
        // performItemClick needs that inner list.
        ListView list = ((PullToRefreshListView) WorkListFragment.getInstance().getView()
                .findViewById(R.id.notice_list)).getRefreshableView();
        View row = rowWith(list, "作业:画一幅画");
        // getPositionForView gives the list position, which counts any header rows. That makes it
        // the position the item-click listener expects, rather than the adapter index.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShowSubjectListActivity thread = open(main, ShowSubjectListActivity.class);
        assertTrue(waitFor(() -> rowWith(thread.findViewById(R.id.babyshow_list), HOMEWORK) != null));
        return thread;
    }

    /**
     * A delete confirmation is recognised by its rl_done button. If the latest dialog is showing
     * and has that button, it is clicked; otherwise nothing happens.
     */
    private static void confirmIfAsked() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.isShowing() && dialog.findViewById(R.id.rl_done) != null) {
            dialog.findViewById(R.id.rl_done).performClick();
        }
    }

    /**
     * Returns the first row of the given table whose field equals value, or null if none does.
     */
    private JSONObject find(String table, String key, Object value) {
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject o = rows.getJSONObject(i);
            Object v = o.get(key);
            // fastjson reads small numbers as Integer, so Long 3001 is not equal to Integer 3001
            // under equals. When value is a Long, the second branch compares both as long values
            // instead.
            if (value.equals(v) || value instanceof Long && v instanceof Number && ((Number) v).longValue() == (Long) value) {
                return o;
            }
        }
        return null;
    }
}
