/*
 * Sends, resends and receives chat messages through the app's chat session while a second remote
 * session plays the peer. setUp logs in, waits until the app's session is open and not paused,
 * then opens the peer's session. Outgoing results are read from the local message table by content
 * and status: the tests treat 0 as sent, -1 as still sending and -2 as failed. Delivery is read
 * from the peer's history. Incoming tests check the stored row, the conversation's unread count,
 * the main screen badge and the notification. The stored, incoming and outgoing helpers build and
 * look up rows by their unique text.
 */
package com.velvivo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVHistoryMessage;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.MainActivity;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/**
 * Chat (jobs B1, B4, B6) through the realtime chat stand-in: teacher 1001 is logged in on this
 * device, parent 1002 (a contact of hers through class group 10) plays the other device, and
 * 1003 is nobody she knows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Kept as strings because they are compared with the chat id, sender and owner fields of
     * stored messages.
     */
    private static final String ME = "1001";
    private static final String PEER = "1002";

    private BackendServer server;
    private Context app;
    private Session peer;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        app = RuntimeEnvironment.getApplication();
        TestUtil.loginToMain("13800000001");
        // Until the session is open and not paused, a send would fail the way the resend test
        // forces on purpose.
        assertTrue(TestUtil.waitFor(() -> AVOSSessionManager.getSession().isOpen() && !AVOSSessionManager.isSessionPause()));
        peer = SessionManager.getRemoteInstance(PEER);
        // The peer opens with an empty list of watched ids and can still send and query its
        // history.
        peer.open(new ArrayList<String>());
    }

    @After
    public void tearDown() {
        // The tests open the chat but never finish it themselves, so it is finished here before
        // the server stops.
        if (ChattingActivity.getInstance() != null) {
            ChattingActivity.getInstance().finish();
        }
        server.stop();
    }

    // ---- B1 send a text

    @Test
    public void textTypedInChatReachesPeerAndIsStoredAsSent() throws Exception {
        ChattingActivity chat = openChat(PEER);
        ((EditText) chat.findViewById(R.id.text_message_edit)).setText("明天见");
        chat.findViewById(R.id.send_message_btn).performClick();

        // Polled because the send completes asynchronously; status 0 marks it as sent.
        assertTrue(TestUtil.waitFor(() -> stored("明天见") != null && stored("明天见").getStatus() == 0));
        Message sent = stored("明天见");
        assertEquals(PEER, sent.getChatId());
        assertEquals(ME, sent.getSender());
        assertTrue(peerHistoryHas("明天见"));
    }

    // ---- B6 resend: an unanswered send is tried again, a failed one from its icon

    @Test
    public void sendWithoutAnswerIsTriedAgainAfterFiveSeconds() throws Exception {
        ChattingActivity chat = openChat(PEER);
        // the connection drops: the send fails with a paused session, which the app reopens
        AVOSSessionManager.getSession().close();
        ((EditText) chat.findViewById(R.id.text_message_edit)).setText("在吗");
        chat.findViewById(R.id.send_message_btn).performClick();
        // Running the main looper's queued work lets the failed attempt settle. The row then still
        // reads -1 and the peer has nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, (int) stored("在吗").getStatus());
        assertFalse(peerHistoryHas("在吗"));

        // No further action is taken: the app retries by itself, and the row reaches 0 once the
        // reopened session delivers it.
        assertTrue(TestUtil.waitFor(() -> stored("在吗").getStatus() == 0));
        assertTrue(peerHistoryHas("在吗"));
    }

    @Test
    public void failedMessageIsResentFromItsIcon() throws Exception {
        // Inserted as failed (-2) before the chat opens, so the chat's list shows it with the fail
        // icon.
        Message failed = outgoing("没发出去", -2, System.currentTimeMillis());
        VelvivoApp.getInstance().getDaoSession().getMessageDao().insert(failed);
        ChattingActivity chat = openChat(PEER);

        View icon = chat.findViewById(R.id.chatting_msg_fail);
        assertNotNull(icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        // The icon asks for confirmation; rl_done in the latest dialog confirms the resend.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_done).performClick();

        assertTrue(TestUtil.waitFor(() -> stored("没发出去").getStatus() == 0));
        assertTrue(peerHistoryHas("没发出去"));
    }

    @Test
    public void openingChatResendsOnlyMessagesSendingForOverTwoMinutes() throws Exception {
        long now = System.currentTimeMillis();
        MessageDao dao = VelvivoApp.getInstance().getDaoSession().getMessageDao();
        // 180000 ms old, more than the 120000 ms limit, so opening the chat resends it.
        dao.insert(outgoing("三分钟前", -1, now - 3 * 60 * 1000));
        // 30000 ms old, under the limit, so it must stay at -1.
        dao.insert(outgoing("半分钟前", -1, now - 30 * 1000));

        openChat(PEER);

        assertTrue(TestUtil.waitFor(() -> stored("三分钟前").getStatus() == 0));
        assertTrue(peerHistoryHas("三分钟前"));
        // Checked only after the older row has reached 0, so the younger one had the same chance
        // to be resent.
        assertEquals(-1, (int) stored("半分钟前").getStatus());
        assertFalse(peerHistoryHas("半分钟前"));
    }

    // ---- B4 receive

    @Test
    public void messageFromPeerIsStoredCountedAndNotified() throws Exception {
        // makeAVMessage turns the stored-message form into what the peer's session sends.
        peer.sendMessage(incoming("objectid00000001", PEER, "放学了").makeAVMessage());

        assertTrue(TestUtil.waitFor(() -> stored("放学了") != null));
        Message got = stored("放学了");
        assertEquals(PEER, got.getChatId());
        // A received message the user has not read is stored with status 1, owned by the logged-in
        // user.
        assertEquals(1, (int) got.getStatus());
        assertEquals(ME, got.getOwner());
        Conversation c = VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage(PEER);
        assertEquals("放学了", c.getContent());
        assertEquals(1, (int) c.getUnread());
        // One message from one peer gives 1 in the conversation, in the app-wide total and on the
        // badge.
        assertEquals(1, MessageCountCache.getAllUnreadCount());
        assertEquals("1", ((TextView) MainActivity.getInstance().findViewById(R.id.chat_unread_count_text)).getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(11111));
    }

    @Test
    public void messagesFromStrangersAndRepeatsAreNotStored() throws Exception {
        // 1003 is not a contact. Its message is sent before the peer's, so by the time the peer's
        // is stored the stranger's has been handled too.
        Session stranger = SessionManager.getRemoteInstance("1003");
        stranger.open(new ArrayList<String>());
        stranger.sendMessage(incoming("objectid00000002", "1003", "我是谁").makeAVMessage());
        peer.sendMessage(incoming("objectid00000003", PEER, "第一遍").makeAVMessage());
        assertTrue(TestUtil.waitFor(() -> stored("第一遍") != null));
        assertNull(stored("我是谁"));

        // the same message again (the other side resent it): no second row, no second unread
        peer.sendMessage(incoming("objectid00000003", PEER, "第一遍").makeAVMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MessageCountCache.getAllUnreadCount());
        // Exactly one row: the first copy of the peer's message, with neither the stranger's
        // message nor the repeat stored.
        assertEquals(1, VelvivoApp.getInstance().getDaoSession().getMessageDao().count());
    }

    @Test
    public void messageForTheOpenChatIsShownAndCountsAsRead() throws Exception {
        ChattingActivity chat = openChat(PEER);
        // Marks the chat screen as the one in front, which is what makes the new message count as
        // read.
        TestUtil.inFront(ChattingActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.chatting_message_list);
        // Rows are counted before the message arrives, so one more row proves it was added to the
        // open list.
        int rows = list.getAdapter().getCount();

        peer.sendMessage(incoming("objectid00000004", PEER, "看到了吗").makeAVMessage());

        assertTrue(TestUtil.waitFor(() -> stored("看到了吗") != null));
        // Status 0 because the open chat has shown it, so it adds no unread count anywhere.
        assertEquals(0, (int) stored("看到了吗").getStatus());
        assertEquals(rows + 1, list.getAdapter().getCount());
        assertEquals(0, (int) VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage(PEER).getUnread());
        assertEquals(0, MessageCountCache.getAllUnreadCount());
    }

    @Test
    public void groupMessageOfAGroupNotYetKnownWaitsForTheCloudGroup() throws Exception {
        // the peer creates a group chat with the teacher; the backend keeps its cloud record
        Group group = peer.getGroup();
        group.join();
        group.invite(Arrays.asList(ME));
        // The cloud record uses the group's own id as its object id and lists both members. The
        // app reads this record for a group it has no local copy of yet.
        ChatGroup record = new ChatGroup();
        record.setObjectId(group.getGroupId());
        record.put("name", "家长群");
        record.put("owner", PEER);
        record.put("members", Arrays.asList(PEER, ME));
        record.put("localGroupId", "10");
        record.save();
        Message m = incoming("objectid00000005", PEER, "大家好");
        // Type 2 with the group id as chat id marks it as a group message.
        m.setChatType(2);
        m.setChatId(group.getGroupId());

        group.sendMessage(m.makeAVMessage());

        assertTrue(TestUtil.waitFor(() -> stored("大家好") != null));
        Message got = stored("大家好");
        assertEquals(group.getGroupId(), got.getChatId());
        assertEquals(2, (int) got.getChatType());
        assertEquals(PEER, got.getSender());
        LocalChatGroup local = VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao().getLocalChatGroup(group.getGroupId());
        assertEquals("家长群", local.getGroupName());
        // The local group is built from the cloud record, so its name and members match what was
        // saved above.
        assertTrue(local.getMembers().contains(ME));
        assertNotNull(VelvivoApp.getInstance().getDaoSession().getConversationDao().getRecentMessage(group.getGroupId()));
    }

    // ---- setup

    /** Opens the chat as the profile screen's "start chat" does. */
    private ChattingActivity openChat(String userId) {
        Intent i = new Intent(app, ChattingActivity.class);
        i.putExtra("chatId", userId);
        i.putExtra("chatType", 1);
        // setup() runs the activity through create, start and resume with the chat id and
        // single-chat type extras.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, i).setup().get();
        // Running the main looper lets the chat's loading and any resends it starts begin before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** A text from the peer to me, as the app on the peer's device makes it. */
    private static Message incoming(String objectId, String from, String text) {
        return TestUtil.message(from, objectId, 1, text, ME, 1);
    }

    /** A text of mine to the peer as the chat screen stores it, recorded at the given time. */
    private static Message outgoing(String text, int status, long time) {
        Message m = new Message();
        // Pads the text with zeros and keeps 16 characters. "out" plus the four characters of
        // "没发出去" is 7 characters, so nine zeros follow; each text gives its own id.
        m.setObjectId(("out" + text + "0000000000000000").substring(0, 16));
        m.setChatId(PEER);
        m.setChatType(1);
        m.setSender(ME);
        m.setOwner(ME);
        m.setType(1);
        m.setContent(text);
        m.setStatus(status);
        // Both times are set to the given moment, which is what the two-minute resend rule
        // measures.
        m.setChatTime(time);
        m.setRecordTime(time);
        return m;
    }

    /**
     * First row with exactly this content, or null. Each test uses texts that occur once.
     */
    private static Message stored(String text) {
        List<Message> found = VelvivoApp.getInstance().getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Content.eq(text)).list();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the chat service delivered a message with this text to or from the peer. */
    private boolean peerHistoryHas(String text) throws Exception {
        // An entry counts only when its message contains the text and its recipient list includes
        // the peer.
        for (AVHistoryMessage h : peer.getHistoryMessageQuery().find()) {
            if (h.getMessage() != null && h.getMessage().contains(text) && h.getToPeerIds() != null
                    && h.getToPeerIds().contains(PEER)) {
                return true;
            }
        }
        return false;
    }
}
