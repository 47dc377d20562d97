package com.velvivo.activity;

import static com.velvivo.TestUtil.loginToMain;
import static com.velvivo.TestUtil.open;
import static com.velvivo.TestUtil.rowWith;
import static com.velvivo.TestUtil.waitFor;
import static com.velvivo.TestUtil.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.PushService;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.fragment.ShowTopFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;

import server.BackendServer;

/**
 * The notification centre as the teacher (王老师) uses it when a parent (李妈妈, on her own phone)
 * likes or answers the teacher's notice: the cloud's FOCUS2 push raises the feed's bell, the
 * centre's likes/comments rows open the list of what was received, and looking lowers the bell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NotificationsActivityTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        main = loginToMain("13800000001");
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    /** D15: the parent's comment on my notice is listed under the centre's comments row. */
    @Test
    public void receivedCommentIsListed() throws Exception {
        parentActs("v2/reply", "relationId=4001&type=2&replyUsername=" + URLEncoder.encode("李妈妈", "UTF-8")
                + "&content=" + URLEncoder.encode("谢谢老师", "UTF-8") + "&atUserid=0&atUsername=");
        assertTrue(waitFor(() -> "1".contentEquals(bell().getText())));
        NotificationsActivity centre = openCentre();
        assertNotNull(withText(centre.findViewById(R.id.replys_unread_count), "1"));
        centre.findViewById(R.id.replys_rl).performClick();
        LikeReplyMessageActivity comments = open(centre, LikeReplyMessageActivity.class);
        View list = comments.findViewById(R.id.message_list);
        assertTrue(waitFor(() -> rowWith(list, "谢谢老师") != null));
        assertTrue(TestUtil.showsTextContaining(rowWith(list, "谢谢老师"), "李妈妈"));
    }

    /** H6: a like raises the bell; opening the centre's likes row takes it back down. */
    @Test
    public void openingLikesLowersBell() throws Exception {
        TextView bell = bell();
        assertTrue(waitFor(() -> !bell.isShown()));
        parentActs("v2/like", "relationId=4001&type=2&likeUsername=" + URLEncoder.encode("李妈妈", "UTF-8"));
        assertTrue(waitFor(() -> bell.isShown() && "1".contentEquals(bell.getText())));
        NotificationsActivity centre = openCentre();
        TextView likes = (TextView) centre.findViewById(R.id.likes_unread_count);
        assertEquals("1", likes.getText().toString());
        centre.findViewById(R.id.likes_rl).performClick();
        LikeReplyMessageActivity liked = open(centre, LikeReplyMessageActivity.class);
        assertNotNull(rowWith(liked.findViewById(R.id.message_list), "李妈妈"));
        assertTrue(waitFor(() -> !bell.isShown()));
    }

    private static TextView bell() {
        return (TextView) ShowTopFragment.getInstance().getView().findViewById(R.id.left_number_tv);
    }

    private NotificationsActivity openCentre() {
        ShowTopFragment.getInstance().getView().findViewById(R.id.left).performClick();
        return open(main, NotificationsActivity.class);
    }

    /**
     * The parent acts on the teacher's notice from her own phone; the cloud then pushes the
     * teacher's new focus message (as the backend holds it) to the teacher's device.
     */
    private void parentActs(String path, String form) throws Exception {
        TestUtil.callAs(server, 1002, "POST", path, form);
        JSONArray mine = JSON.parseArray(TestUtil.callAs(server, 1001, "GET", "focus/message?postTime=0", null));
        JSONObject message = mine.getJSONObject(mine.size() - 1);
        JSONObject poster = new JSONObject();
        poster.put("id", 1001);
        message.put("postUserInfo", poster);
        JSONObject push = new JSONObject();
        push.put("action", "com.velvivo.avos.FOCUS2");
        push.put("content", message.toJSONString());
        PushService.sendPush(RuntimeEnvironment.getApplication(), null, push.toJSONString());
    }
}
