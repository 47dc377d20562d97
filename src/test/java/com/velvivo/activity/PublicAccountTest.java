/*
 * Robolectric tests of the public accounts tab, run against a BackendServer started fresh for each
 * test and a user logged in with phone 13800000002. Setup opens the tab and waits for the seeded
 * account's row, so every test starts with the list already loaded. Each check looks at two
 * things: the label the app shows and the server's wmpFollows table, read through follows().
 */
package com.velvivo.activity;

import static com.velvivo.TestUtil.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.velvivo.R;
import com.velvivo.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * I1–I3: the public accounts tab, an account's articles and its details, following and
 * unfollowing. Seed: account 阳光幼儿园 (1) with the article 春季招生开始啦; nobody follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountTest {

    private BackendServer server;
    private MainActivity main;
    private View tab;

    @Before
    public void start() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        main = TestUtil.loginToMain("13800000002");
        main.findViewById(R.id.public_account_btn).performClick();
        tab = main.findViewById(R.id.public_account_list);
        // Rows are looked up by their text, so tapping or searching before this row appears would
        // find nothing.
        assertTrue(TestUtil.waitFor(() -> withText(tab, "阳光幼儿园") != null));
    }

    @After
    public void stop() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    /**
     * True only when there is exactly one follow row and it belongs to user id 1002. A second
     * follow row, or a row owned by another user, gives false.
     */
    private boolean follows() {
        return server.table("wmpFollows").size() == 1
                && server.table("wmpFollows").getJSONObject(0).getLongValue("userId") == 1002;
    }

    @Test
    public void followsFromTheList() throws Exception {
        assertNotNull(withText(tab, "阳光幼儿园春季招生简章"));

        TestUtil.tap(tab, "关注");

        // The test waits for the row's label to change before it reads the server table, so the
        // follow is already stored when follows() runs.
        assertTrue(TestUtil.waitFor(() -> withText(tab, "已关注") != null));
        assertTrue(follows());
    }

    @Test
    public void readsTheArticles() throws Exception {
        TestUtil.tap(tab, "阳光幼儿园");
        PublicAccountMessageListActivity articles = TestUtil.open(main, PublicAccountMessageListActivity.class);
        View root = articles.getWindow().getDecorView();
        assertTrue(TestUtil.waitFor(() -> withText(root, "春季招生开始啦") != null));

        TestUtil.tap(root, "阅读全文");

        // Robolectric records the intent here and does not launch WebViewActivity, so the test
        // checks the url and title extras it carries.
        Intent page = shadowOf(articles).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://img.example/wmp/a1.html", page.getStringExtra("url"));
        assertEquals("春季招生开始啦", page.getStringExtra("title"));
    }

    @Test
    public void followsAndUnfollowsFromTheDetails() throws Exception {
        TestUtil.tap(tab, "阳光幼儿园");
        PublicAccountMessageListActivity articles = TestUtil.open(main, PublicAccountMessageListActivity.class);
        articles.findViewById(R.id.right).performClick();
        PublicAccountDetailActivity detail = TestUtil.open(articles, PublicAccountDetailActivity.class);
        Button focus = (Button) detail.findViewById(R.id.focus);
        // The button starts as "关注" because no one follows the account in the seed.
        assertNotNull(withText(detail.getWindow().getDecorView(), "010-12345678"));
        assertEquals("关注", focus.getText().toString());

        // The same button switches between following and unfollowing. Each click waits for the
        // label to flip before it checks the server.
        focus.performClick();
        assertTrue(TestUtil.waitFor(() -> "取消关注".equals(focus.getText().toString())));
        assertTrue(follows());
        // the tab's row follows the details
        assertNotNull(withText(tab, "已关注"));

        focus.performClick();
        assertTrue(TestUtil.waitFor(() -> "关注".equals(focus.getText().toString())));
        assertEquals(0, server.table("wmpFollows").size());
        // The tab's row loses its "已关注" label once the follow row is gone, which shows the list is
        // kept in step with the details screen.
        assertNull(withText(tab, "已关注"));
    }
}
