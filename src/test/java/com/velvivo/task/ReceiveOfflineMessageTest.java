/*
 * Checks the pull of chat messages sent to a user while she had no open session. The pull runs
 * when the main screen starts or when ReceiveOfflineMessage is run directly. Remote sessions for
 * other users send the messages before the receiver logs in, or after her session is closed. The
 * tests then poll the store until the messages and conversations appear and check their fields,
 * the per-chat unread counts and the chat tab's badge. Statics are reset and a fresh server is
 * started for each test, with 1002's session already open.
 */
package com.velvivo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.Group;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.MainActivity;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.message.AVOSSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/**
 * Pulling the chat history missed while offline (job B5): parent 1002 and stranger 1003 send to
 * teacher 1001 while she has no open session; the main screen pulls on start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveOfflineMessageTest {

    private BackendServer server;
    private Session peer;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        // Opened with no peers to watch; the session only needs to be able to send and to create
        // groups.
        peer = SessionManager.getRemoteInstance("1002");
        peer.open(new ArrayList<String>());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void messagesSentWhileLoggedOutArriveAtLogin() throws Exception {
        // Each message has its own objectId, so two sends are stored as two separate messages.
        peer.sendMessage(text("offline000000001", "1002", "第一条").makeAVMessage());
        peer.sendMessage(text("offline000000002", "1002", "第二条").makeAVMessage());

        TestUtil.loginToMain("13800000001");

        // The conversation row is written after the messages, so the poll waits for both.
        assertTrue(TestUtil.waitFor(() -> chat("1002").size() == 2
                && VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage("1002") != null));
        for (Message m : chat("1002")) {
            assertEquals(1, (int) m.getStatus());
            // Chat type 1 is a one-to-one chat; the pulled messages belong to 1001 and arrive with
            // status 1.
            assertEquals(1, (int) m.getChatType());
            assertEquals("1001", m.getOwner());
        }
        Conversation c = VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage("1002");
        assertEquals("第二条", c.getContent());
        // The conversation shows the later message, "第二条", and counts as unread.
        assertTrue(c.hasUnreadMessage());
    }

    @Test
    public void pullTakesContactsAndGroupsStillJoined() throws Exception {
        TestUtil.loginToMain("13800000001");
        assertTrue(TestUtil.waitFor(() -> AVOSSessionManager.getSession().isOpen()));
        // the teacher belongs to two group chats, the first of which she has since left
        Group left = peer.getGroup();
        left.join();
        // 1002 creates both groups and invites 1001 into each.
        left.invite(Arrays.asList("1001"));
        Group joined = peer.getGroup();
        joined.join();
        joined.invite(Arrays.asList("1001"));
        // The left group is stored closed (status 1) and the other open (0), as the group pushes
        // leave them.
        storeGroup(left.getGroupId(), 1);
        storeGroup(joined.getGroupId(), 0);
        // With her session closed, everything sent below counts as missed while offline.
        AVOSSessionManager.getSession().close();

        Session stranger = SessionManager.getRemoteInstance("1003");
        stranger.open(new ArrayList<String>());
        stranger.sendMessage(text("offline000000003", "1003", "陌生人").makeAVMessage());
        left.sendMessage(inGroup(text("offline000000004", "1002", "退出的群"), left).makeAVMessage());
        joined.sendMessage(inGroup(text("offline000000005", "1002", "还在的群"), joined).makeAVMessage());
        peer.sendMessage(text("offline000000006", "1002", "私信").makeAVMessage());

        // The task is run on its own rather than through the main screen, and the poll waits until
        // it is finished.
        ReceiveOfflineMessage pull = new ReceiveOfflineMessage();
        pull.execute();

        assertTrue(TestUtil.waitFor(() -> pull.getStatus() == AsyncTask.Status.FINISHED
                && chat("1002").size() == 1 && chat(joined.getGroupId()).size() == 1));
        Message m = chat(joined.getGroupId()).get(0);
        assertEquals("还在的群", m.getContent());
        assertEquals(2, (int) m.getChatType());
        assertEquals("1002", m.getSender());
        // Messages from the left group and from 1003, who is not a contact, are dropped, and 1003
        // gets no conversation.
        assertTrue(chat(left.getGroupId()).isEmpty());
        assertTrue(chat("1003").isEmpty());
        assertEquals("还在的群", VelvivoApp.getInstance().getDaoSession().getConversationDao()
                .getRecentMessage(joined.getGroupId()).getContent());
        assertNull(VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage("1003"));
    }

    @Test
    public void offlineMessagesAreCountedPerChatAndOnTheChatTab() throws Exception {
        // parent 1002 is logged out; the teacher sends two, the father of her family one
        Session teacher = SessionManager.getRemoteInstance("1001");
        teacher.open(new ArrayList<String>());
        Session father = SessionManager.getRemoteInstance("1003");
        father.open(new ArrayList<String>());
        // text() addresses 1001, so toParent changes the chat to parent 1002.
        teacher.sendMessage(toParent(text("offline000000007", "1001", "老师一")).makeAVMessage());
        teacher.sendMessage(toParent(text("offline000000008", "1001", "老师二")).makeAVMessage());
        father.sendMessage(toParent(text("offline000000009", "1003", "爸爸一")).makeAVMessage());

        MainActivity main = TestUtil.loginToMain("13800000002");
        // Opens the chat tab so that the conversation list is built.
        main.findViewById(R.id.chat_main_btn).performClick();

        View list = main.findViewById(R.id.conversation_list);
        // Rows are found by their last message, so "老师二" is the teacher's row and "爸爸一" the
        // father's.
        assertTrue(TestUtil.waitFor(() -> TestUtil.rowWith(list, "老师二") != null && TestUtil.rowWith(list, "爸爸一") != null));
        assertEquals("2", ((TextView) TestUtil.rowWith(list, "老师二").findViewById(R.id.unread_count_text)).getText().toString());
        assertEquals("1", ((TextView) TestUtil.rowWith(list, "爸爸一").findViewById(R.id.unread_count_text)).getText().toString());
        TextView badge = (TextView) main.findViewById(R.id.chat_unread_count_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The tab badge shows the total over all chats, 2 + 1 = 3.
        assertEquals("3", badge.getText().toString());
    }

    // ---- setup

    private static Message toParent(Message m) {
        m.setChatId("1002");
        return m;
    }

    /** A text to 1001 as the sender's app makes it. */
    private static Message text(String objectId, String from, String content) {
        return TestUtil.message(from, objectId, 1, content, "1001", 1);
    }

    private static Message inGroup(Message m, Group g) {
        // Chat type 2 marks a group message, whose chat id is the group's id.
        m.setChatType(2);
        m.setChatId(g.getGroupId());
        return m;
    }

    /** A group chat as the group pushes store it for 1001; status 1 once she has left. */
    private static void storeGroup(String groupId, int status) {
        LocalChatGroup g = new LocalChatGroup();
        g.setGroupId(groupId);
        g.setGroupName("群" + status);
        g.setMembers("1002,1001,");
        g.setOwner("1001");
        g.setGroupOwner("1002");
        g.setLocalGroupId("10");
        g.setCreateTime("1");
        g.setStatus(status);
        VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().insert(g);
    }

    private static List<Message> chat(String chatId) {
        return VelvivoApp.getInstance().getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ChatId.eq(chatId)).list();
    }
}
