/*
 * Covers posts made while the backend is unreachable. Each failing test points the velvivo.server
 * system property at a local port nothing listens on, posts, waits for the row to show the repost
 * marker, then restores the property in finally so the repost reaches the real backend. Notices
 * are checked in the notice tab and the server's notices table; shares are checked in the share
 * tab, the thread screen and the posts table. The third test blocks the background task queue with
 * a latch so the upload runs only after the share tab opened, and makes that upload fail by
 * picking a photo path that does not exist.
 */
package com.velvivo.fragment.show;

import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.tap;
import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.activity.BabyshowAddActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.activity.NoticeAddActivity;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.fragment.ShowTopFragment;
import com.velvivo.util.CheckPermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import server.BackendServer;

/**
 * D10: the teacher (王老师) posts a notice or a share while the backend cannot be reached; it
 * stays in her list marked failed with "repost", and reposting once the backend is back uploads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RepostTest {

    /**
     * Used both as a notice body and as a share body; rows are found by this text.
     */
    private static final String TEXT = "周三上午体检，请穿便装";
    /**
     * Share title. Share rows show it after the "主题:" prefix, and posts() counts server rows by
     * it.
     */
    private static final String TITLE = "运动会";

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        main = loginToMain("13800000001");
        // Both conditions are polled together, so a test starts only once the notice list has
        // loaded and the role check reports a teacher.
        assertTrue(waitFor(() -> row("明天放假，请家长注意安排。") != null && CheckPermissionUtil.isTeacher()));
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped through this helper rather than with stop(), since tests can leave
        // background work queued when they end.
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void failedNoticeIsReposted() throws Exception {
        // The previous value is kept so the finally block can put it back before the repost.
        String backend = System.getProperty("velvivo.server");
        // closedPort gives a port no socket listens on, so the post's connection is refused.
        System.setProperty("velvivo.server", "http://127.0.0.1:" + closedPort());
        try {
            // The top bar's right button opens a popup window. Its add-notice item is reached
            // through the latest popup that Robolectric recorded.
            ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.add_notice).performClick();
            NoticeAddActivity add = open(main, NoticeAddActivity.class);
            ((EditText) add.findViewById(R.id.notice_content)).setText(TEXT);
            add.findViewById(R.id.right).performClick();
            // A row with a visible repost_rl is the failed state: the notice is listed from the
            // device even though the backend never received it.
            assertTrue(waitFor(() -> row(TEXT) != null
                    && row(TEXT).findViewById(R.id.repost_rl).getVisibility() == View.VISIBLE));
        } finally {
            System.setProperty("velvivo.server", backend);
        }
        // Proves the failed attempt stored nothing on the server, so the one row counted after the
        // repost comes from the repost itself.
        assertEquals(0, notices(TEXT));

        // The backend address is restored by now, so this click uploads to the real server. The
        // count must become exactly 1, and the marker must then disappear.
        row(TEXT).findViewById(R.id.repost_rl).performClick();
        assertTrue(waitFor(() -> notices(TEXT) == 1));
        assertTrue(waitFor(() -> row(TEXT) != null
                && row(TEXT).findViewById(R.id.repost_rl).getVisibility() == View.GONE));
    }

    /** The share tab opens after the post: the failed share is listed from the device; its thread reposts it. */
    @Test
    public void failedShareIsReposted() throws Exception {
        String backend = System.getProperty("velvivo.server");
        System.setProperty("velvivo.server", "http://127.0.0.1:" + closedPort());
        try {
            ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.add_babyshows).performClick();
            BabyshowAddActivity add = open(main, BabyshowAddActivity.class);
            ((EditText) add.findViewById(R.id.babyshow_title)).setText(TITLE);
            ((EditText) add.findViewById(R.id.babyshow_content)).setText(TEXT);
            add.findViewById(R.id.right).performClick();
            // Posting a share moves the app to the share tab; the test waits until that fragment
            // exists.
            assertTrue(waitFor(() -> ShowListFragment.getInstance() != null));
            // the upload, queued before the tab opened, has failed once a task queued now is done
            AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();
            // execute() runs tasks one at a time in submission order, so this empty task finishing
            // means the upload submitted earlier has finished as well.
            assertTrue(waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED));
        } finally {
            System.setProperty("velvivo.server", backend);
        }
        // The list is refreshed only after the address is restored. It must show the seeded share
        // "春游" from the backend next to the failed share kept on the device.
        View shares = ShowListFragment.getInstance().getView();
        ((PullToRefreshListView) shares.findViewById(R.id.notice_list)).setRefreshing();
        assertTrue(waitFor(() -> shareRow("春游") != null && shareRow(TITLE) != null
                && shareRow(TITLE).findViewById(R.id.repost_rl).getVisibility() == View.VISIBLE));
        // Tapping the title text opens that share's thread screen, which open() then fetches.
        tap(shareRow(TITLE), "主题:" + TITLE);
        ShowSubjectListActivity thread = open(main, ShowSubjectListActivity.class);
        assertTrue(waitFor(() -> rowWith(thread.findViewById(R.id.babyshow_list), TEXT) != null));
        // The repost is done from the thread row, not from the tab row, and must leave exactly one
        // post on the server.
        rowWith(thread.findViewById(R.id.babyshow_list), TEXT).findViewById(R.id.repost_rl).performClick();
        assertTrue(waitFor(() -> posts(TITLE) == 1));
    }

    /** The share tab opens while the share is still sending; its upload then fails and it is listed failed. */
    @Test
    public void shareFailingAfterTheTabOpenedIsListed() throws Exception {
        // Count 1: the single countDown in finally releases the blocking task below.
        CountDownLatch hold = new CountDownLatch(1);
        // holds the queue of background tasks, so the upload runs only once the share tab is open
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // While this waits, execute()'s one-at-a-time queue runs nothing else, so the
                    // share's upload cannot start yet.
                    hold.await();
                } catch (InterruptedException e) {
                    // Rethrown unchecked because doInBackground cannot throw a checked exception.
                    throw new IllegalStateException(e);
                }
                return null;
            }
        }.execute();
        ShowTopFragment.getInstance().getView().findViewById(R.id.right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_babyshows).performClick();
        BabyshowAddActivity add = open(main, BabyshowAddActivity.class);
        ((EditText) add.findViewById(R.id.babyshow_title)).setText(TITLE);
        // the photo picker answers with a photo that is gone from the device by the time it is uploaded
        shadowOf(add).callOnActivityResult(0, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectPhotoPaths", new ArrayList<>(Arrays.asList("/sdcard/gone.jpg"))));
        // The latch is released in finally even if the wait fails; otherwise every background task
        // queued afterwards would stay blocked.
        try {
            add.findViewById(R.id.right).performClick();
            assertTrue(waitFor(() -> ShowListFragment.getInstance() != null));
        } finally {
            hold.countDown();
        }

        // The upload runs only after the tab opened, so the tab must pick up the failure itself
        // and show the repost marker.
        assertTrue(waitFor(() -> shareRow(TITLE) != null
                && shareRow(TITLE).findViewById(R.id.repost_rl).getVisibility() == View.VISIBLE));
        // The missing photo failed the upload before anything reached the server.
        assertEquals(0, posts(TITLE));
    }

    /** A port nothing listens on. */
    private static int closedPort() throws Exception {
        // try-with-resources closes the socket on return, so the port it was given has no listener
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Counts rows in the server's notices table whose content equals the text exactly. 0 before
     * the repost and 1 after means the repost was not sent twice.
     */
    private int notices(String content) {
        JSONArray rows = server.table("notices");
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (content.equals(rows.getJSONObject(i).getString("content"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Same count over the posts table, matched by title.
     */
    private int posts(String title) {
        JSONArray rows = server.table("posts");
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (title.equals(rows.getJSONObject(i).getString("title"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Share rows are matched with the "主题:" prefix the list puts before a title.
     */
    private static View shareRow(String title) {
        View list = ShowListFragment.getInstance() == null ? null : ShowListFragment.getInstance().getView();
        return list == null ? null : rowWith(list.findViewById(R.id.notice_list), "主题:" + title);
    }

    private static View row(String text) {
        View list = NoticeListFragment.getInstance() == null ? null : NoticeListFragment.getInstance().getView();
        return list == null ? null : rowWith(list.findViewById(R.id.notice_list), text);
    }
}
