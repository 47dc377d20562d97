/*
 * Drives the notice tab against a backend started for each test. setUp logs in, waits for the
 * seeded notice to show, then posts a new notice with one picture through the backend as user
 * 1001, so the app can only learn of it through a push or a refresh. One test delivers that push
 * and waits for the row. The other pulls to refresh, opens the picture in the pager and copies the
 * text through the long-press dialog. The row helper returns null until the fragment and its view
 * exist, which is what the waitFor polls rely on.
 */
package com.velvivo.fragment.show;

import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.withText;
import static com.velvivo.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivo.TestUtil;
import com.velvivo.R;
import com.velvivo.activity.MainActivity;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImagePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

import server.BackendServer;

/**
 * The notice tab as a parent (李妈妈) sees it when the teacher (王老师) posts from her own phone:
 * the push that refreshes the tab, and a notice's picture full-screen and its text copied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NoticeListFragmentTest {

    /**
     * Body of the notice posted in setUp. Both tests find its row by this exact text, and the
     * pager and clipboard checks compare against it.
     */
    private static final String NEW = "下周一穿校服";

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        main = loginToMain("13800000002");
        // Waiting for the seeded row means the first list load is done before the new notice
        // exists, so the new notice can only arrive through the push or refresh under test.
        assertTrue(waitFor(() -> row("明天放假，请家长注意安排。") != null));
        // The content is URL-encoded because it goes into a form body. The single attachment gives
        // the notice exactly one picture, which the second test expects in both the grid and the
        // pager.
        TestUtil.callAs(server, 1001, "POST", "notice", "type=2&title=&groupids=10&sameFlag=" + System.currentTimeMillis()
                + "&content=" + URLEncoder.encode(NEW, "UTF-8")
                + "&atts[0].url=babyshow/a.jpg&atts[0].previewUrl=babyshow/a_preview.jpg");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** D16: the push about the teacher's new notice refreshes the notice tab. */
    @Test
    public void noticePushRefreshesTab() throws Exception {
        // The payload carries the same poster, type and content as the notice posted in setUp, and
        // is handed to PushService as a JSON string.
        JSONObject push = new JSONObject();
        push.put("action", "com.velvivo.avos.NOTICE");
        push.put("postUserid", 1001);
        push.put("type", 2);
        push.put("isMain", 1);
        push.put("content", NEW);
        PushService.sendPush(RuntimeEnvironment.getApplication(), null, push.toJSONString());
        // The row can only appear after the tab reloads, because the notice was posted after the
        // first load finished.
        assertTrue(waitFor(() -> row(NEW) != null));
    }

    /** D11: pulling down brings the notice; its picture opens full-screen, its text copies. */
    @Test
    public void pictureOpensFullScreenAndTextCopies() throws Exception {
        ((PullToRefreshListView) NoticeListFragment.getInstance().getView().findViewById(R.id.notice_list)).setRefreshing();
        // The row is polled because the refresh started just above loads asynchronously.
        assertTrue(waitFor(() -> row(NEW) != null));
        GridView pictures = (GridView) row(NEW).findViewById(R.id.notice_content_image);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        // One cell, from the one attachment posted in setUp.
        assertEquals(1, pictures.getCount());
        // Clicking the first cell starts the pager, which open() then picks up from main.
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        ImagePagerActivity pager = open(main, ImagePagerActivity.class);
        @SuppressWarnings("unchecked")
        List<ImageDetailBean> beans = (List<ImageDetailBean>) pager.getIntent().getSerializableExtra("image_beans");
        assertEquals(1, beans.size());
        // Only the suffix is checked, so any base the app puts in front of the stored path does
        // not matter. The bean's toString is the failure message.
        assertTrue(beans.get(0).toString(), String.valueOf(beans.get(0).getUrl()).endsWith("babyshow/a.jpg"));
        // The indicator shows the position over the count, which is 1/1 for a single picture.
        assertNotNull(withText(pager.findViewById(R.id.indicator), "1/1"));
        assertNotNull(withText(pager.findViewById(R.id.text_detail), NEW));

        // A long press on the text shows a dialog. Its copy button is found through the most
        // recently shown dialog.
        row(NEW).findViewById(R.id.notice_content_text).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals(NEW, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static View row(String text) {
        // getInstance is null before the fragment is created, and getView is null before its view
        // is made. Either case yields null, so waitFor keeps polling.
        View list = NoticeListFragment.getInstance() == null ? null : NoticeListFragment.getInstance().getView();
        return list == null ? null : rowWith(list.findViewById(R.id.notice_list), text);
    }
}
