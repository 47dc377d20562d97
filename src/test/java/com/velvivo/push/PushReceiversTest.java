/*
 * Delivers pushes through PushService.sendPush into the app's receivers and checks their effect on
 * the greenDAO store, the visible lists and the installation's push channels. Each test resets
 * statics, starts a BackendServer with the seeded data and logs in through TestUtil.loginToMain.
 * Then it waits for the data a push acts on, sends the push and polls the store until the receiver
 * has acted. push and groupPush build the payload: an action, the posting user and the content as
 * nested JSON text. The small query helpers count rows or read tips, chats and channels straight
 * from the database.
 */
package com.velvivo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.activity.ShowSubjectListActivity;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.cache.MessageCountCache;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Conversation;
import com.velvivo.dao.DaoSession;
import com.velvivo.dao.IndexShowDao;
import com.velvivo.dao.LocalChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.dao.NoticeDao;
import com.velvivo.fragment.show.NoticeListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

/**
 * Pushes as the cloud sends them (PushService.sendPush) reaching the app's push receivers:
 * deleted notices and posts (D16), group chat membership, rename and dissolution (B11), and an
 * accepted family invitation (C9). Seed: teacher 1001 posted notice 4001 and homework 3001 in
 * class group 10, of which parent 1002 is a member; 1002 and 1003 share family group 20.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The open thread is reachable through a static, so it is finished here to keep it from
        // leaking into the next test.
        if (ShowSubjectListActivity.getInstance() != null) {
            ShowSubjectListActivity.getInstance().finish();
        }
        server.stop();
    }

    // ---- D16 deleted notices and posts

    @Test
    public void deletedNoticeLeavesStoreAndList() throws Exception {
        TestUtil.loginToMain("13800000002");
        // The notice must be stored and shown in the top list before the push, otherwise the
        // delete would have nothing to remove.
        assertTrue(TestUtil.waitFor(() -> notice(4001) == 1
                && NoticeListFragment.getInstance().getNoticeTopListAdapter().getData().size() == 1));

        // The author is teacher 1001, and the notice's content is its bare id, not JSON.
        push("com.velvivo.avos.DELETE.NOTICE", 1001, "4001");

        assertTrue(TestUtil.waitFor(() -> notice(4001) == 0));
        // Once the row is gone the list must already be empty, so this is checked once rather than
        // polled.
        assertTrue(NoticeListFragment.getInstance().getNoticeTopListAdapter().getData().isEmpty());
    }

    @Test
    public void deletedPostLeavesStoreAndTheOpenThread() throws Exception {
        TestUtil.loginToMain("13800000002");
        assertTrue(TestUtil.waitFor(() -> indexShow(3001) == 1));
        // the parent has the homework thread open, as a tap on it in the feed opens it
        Intent i = new Intent(app, ShowSubjectListActivity.class);
        i.putExtra("mainBabyshowTitle", "画一幅画");
        i.putExtra("mainBabyshowId", 3001L);
        i.putExtra("type", 1);
        // The thread is opened with the same extras a tap in the feed passes; type 1 matches the
        // type in the delete push.
        ShowSubjectListActivity thread = Robolectric.buildActivity(ShowSubjectListActivity.class, i).setup().get();
        // The thread's adapter and the babyshow row must both hold post 3001 before it is deleted.
        assertTrue(TestUtil.waitFor(() -> thread.getAdapter().getData().size() == 1 && babyshow(3001) == 1));

        push("com.velvivo.avos.DELETE.SHOW", 1001, "{\"showId\":3001,\"type\":1}");

        assertTrue(TestUtil.waitFor(() -> indexShow(3001) == 0));
        assertEquals(0, babyshow(3001));
        // The post leaves both tables and the open thread's list.
        assertTrue(thread.getAdapter().getData().isEmpty());
    }

    @Test
    public void deletePushesForMyOwnPostsChangeNothing() throws Exception {
        // Logged in as 1001, the author of both posts, so these delete pushes concern her own
        // posts.
        TestUtil.loginToMain("13800000001");
        assertTrue(TestUtil.waitFor(() -> notice(4001) == 1 && indexShow(3001) == 1));

        push("com.velvivo.avos.DELETE.NOTICE", 1001, "4001");
        push("com.velvivo.avos.DELETE.SHOW", 1001, "{\"showId\":3001,\"type\":1}");
        // Nothing is expected to change, so a poll can't end early; the main looper is run until
        // idle so that any work the receivers posted has run before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notice(4001));
        assertEquals(1, indexShow(3001));
    }

    // ---- B11 group chats

    @Test
    public void addedToAGroupNotYetKnownStoresItSubscribesAndWelcomes() throws Exception {
        TestUtil.loginToMain("13800000001");
        // the backend keeps the group's cloud record
        ChatGroup record = new ChatGroup();
        // The push carries only the id, name, operation and contacts, so the members and
        // localGroupId checked below can come only from this saved record.
        record.setObjectId("groupjoin");
        record.put("name", "家长群");
        record.put("owner", "1002");
        record.put("members", Arrays.asList("1002", "1001"));
        record.put("localGroupId", "71");
        record.save();

        // The added contact is the logged-in user, in a group the app hasn't stored yet.
        groupPush("com.velvivo.avos.GROUPS", "groupjoin", "家长群", "Add", contact(1001, "王老师"));

        assertTrue(TestUtil.waitFor(() -> tip("欢迎加入家长群讨论组") != null));
        LocalChatGroup g = db().getLocalChatGroupDao().getLocalChatGroup("groupjoin");
        assertEquals("家长群", g.getGroupName());
        assertEquals(0, (int) g.getStatus());
        // Members are stored comma-joined in the record's order.
        assertEquals(Arrays.asList("1002", "1001"), Arrays.asList(g.getMembers().split(",")));
        // The app subscribes to the push channel named by the group's localGroupId, here 71.
        assertTrue(channels().contains("71"));
        Conversation c = db().getConversationDao().getRecentMessage("groupjoin");
        assertEquals("家长群", c.getName());
    }

    @Test
    public void memberRenameAndRemovalPushesChangeTheStoredGroup() throws Exception {
        TestUtil.loginToMain("13800000001");
        storeGroup("groupmembers", "1001,1002,", "72");

        // 1001 is already a member, so this first add must not duplicate her: after 1003 is added
        // the list is "1001,1002,1003", with the stored trailing comma gone.
        groupPush("com.velvivo.avos.GROUPS", "groupmembers", "大一班", "Add", contact(1001, "王老师"));
        groupPush("com.velvivo.avos.GROUPS", "groupmembers", "大一班", "Add", contact(1003, "李爸爸"));
        assertTrue(TestUtil.waitFor(() -> tip("李爸爸加入了群聊") != null));
        assertEquals("1001,1002,1003", group("groupmembers").getMembers());
        assertTrue(channels().contains("72"));

        groupPush("com.velvivo.avos.GROUPS", "groupmembers", "大一班", "Remove", contact(1002, "李妈妈"));
        assertTrue(TestUtil.waitFor(() -> tip("李妈妈退出了群聊") != null));
        assertEquals(Arrays.asList("1001", "1003"), Arrays.asList(group("groupmembers").getMembers().split(",")));

        // With no contacts, the new name is all that changes, and the result is a rename tip.
        groupPush("com.velvivo.avos.GROUPS", "groupmembers", "大一班家长", "Add");
        assertTrue(TestUtil.waitFor(() -> tip("群聊已更名为：大一班家长") != null));
        assertEquals("大一班家长", group("groupmembers").getGroupName());

        // Removing the logged-in user herself closes the group (status 1) and drops its channel
        // 72.
        groupPush("com.velvivo.avos.GROUPS", "groupmembers", "大一班家长", "Remove", contact(1001, "王老师"));
        assertTrue(TestUtil.waitFor(() -> tip("你被移出了群聊") != null));
        assertEquals(1, (int) group("groupmembers").getStatus());
        assertFalse(channels().contains("72"));
    }

    @Test
    public void dissolvedGroupIsClosedAndDroppedWhenNothingWasSaid() throws Exception {
        TestUtil.loginToMain("13800000001");
        storeGroup("groupspoken", "1001,1002,", "73");
        storeGroup("groupsilent", "1001,1002,", "74");
        Message said = new Message();
        // Only groupspoken has a message from before the dissolution; groupsilent has none.
        said.makeTipsMessage("早上好", "groupspoken", 2);
        said.setSender("1002");
        db().getMessageDao().insert(said);

        // The name and operation are null, so fastjson's default serialization leaves those keys
        // out of the content.
        groupPush("com.velvivo.avos.DELETEGROUPS", "groupspoken", null, null);
        groupPush("com.velvivo.avos.DELETEGROUPS", "groupsilent", null, null);

        // Without messages, groupsilent loses its chat and its conversation row; its group row
        // stays, closed.
        assertTrue(TestUtil.waitFor(() -> tip("群组已被解散，无法收发消息") != null
                && chat("groupsilent").isEmpty()
                && db().getConversationDao().getRecentMessage("groupsilent") == null));
        assertEquals(1, (int) group("groupspoken").getStatus());
        assertEquals(1, (int) group("groupsilent").getStatus());
        // groupspoken keeps the message inserted above plus one more, the dissolution tip, and
        // keeps its conversation.
        assertEquals(2, chat("groupspoken").size());
        assertNotNull(db().getConversationDao().getRecentMessage("groupspoken"));
    }

    @Test
    public void renamePushedOnTheClassGroupsChannelArrivesAfterLogin() throws Exception {
        TestUtil.loginToMain("13800000001");
        storeGroup("groupclass", "1001,1002,", "10");
        // The rename is pushed on channel "10", so the installation must be subscribed to it
        // before the push is sent.
        assertTrue(TestUtil.waitFor(() -> channels().contains("10")));

        JSONObject content = new JSONObject();
        content.put("groupId", "groupclass");
        content.put("groupName", "大一班家长");
        JSONObject data = new JSONObject();
        data.put("action", "com.velvivo.avos.GROUPS");
        data.put("content", content.toJSONString());
        // The content has no operation or contacts, only a new name, and it goes to the channel
        // rather than to all.
        PushService.sendPush(app, "10", data.toJSONString());

        assertTrue(TestUtil.waitFor(() -> tip("群聊已更名为：大一班家长") != null));
        assertEquals("大一班家长", group("groupclass").getGroupName());
    }

    // ---- C9 a relative accepted my invitation

    @Test
    public void acceptedInvitationOpensAChatWithTheRelative() throws Exception {
        TestUtil.loginToMain("13800000002");
        JSONObject user = new JSONObject();
        user.put("accountId", 1003);
        user.put("userName", "李爸爸");

        // The poster and the accountId are both the relative who accepted, 1003.
        push("com.velvivo.avos.INVITEAGREE", 1003, user.toJSONString());

        assertTrue(TestUtil.waitFor(() -> chat("1003").size() == 1));
        Message m = chat("1003").get(0);
        assertEquals("我通过了你的邀请，现在我们可以开始聊天了", m.getContent());
        assertEquals("1003", m.getSender());
        // The welcome is stored as a message from 1003 with status 1, counted once as unread both
        // in the conversation and in the app-wide total.
        assertEquals(1, (int) m.getStatus());
        assertEquals(1, (int) db().getConversationDao().getRecentMessage("1003").getUnread());
        assertEquals(1, MessageCountCache.getAllUnreadCount());
    }

    @Test
    public void acceptedInvitationOfANewRelativeShowsItsMessageOnceTheContactsArrive() throws Exception {
        TestUtil.loginToMain("13800000003");
        // 李爸爸 invites 王老师's number, and she accepts on her phone
        String id = TestUtil.callAs(server, 1003, "POST", "invite", "receiverPhoneNumber=13800000001&initiatorUsername=li&note=");
        TestUtil.callAs(server, 1001, "POST", "invite/agree/" + id, null);
        JSONObject user = new JSONObject();
        user.put("accountId", 1001);
        user.put("userName", "王老师");

        push("com.velvivo.avos.INVITEAGREE", 1001, user.toJSONString());

        // The message is expected only after the app has fetched the new contact, so this polls
        // until it appears.
        assertTrue(TestUtil.waitFor(() -> chat("1001").size() == 1));
        assertEquals("我通过了你的邀请，现在我们可以开始聊天了", chat("1001").get(0).getContent());
        assertEquals(1, (int) db().getConversationDao().getRecentMessage("1001").getUnread());
        assertEquals(1, MessageCountCache.getAllUnreadCount());
    }

    // ---- setup

    private static DaoSession db() {
        return VelvivoApp.getInstance().getDaoSession();
    }

    /** The cloud pushes to every installation. */
    private void push(String action, long postUserid, String content) {
        // The same payload shape serves every action; content is whatever text the action expects.
        JSONObject data = new JSONObject();
        data.put("action", action);
        data.put("postUserid", postUserid);
        data.put("content", content);
        PushService.sendPush(app, null, data.toJSONString());
    }

    /**
     * The group pushes carry no poster, so 0 is sent; contacts may be empty, which gives an empty
     * list.
     */
    private void groupPush(String action, String groupId, String groupName, String operation, Object... contacts) {
        JSONObject content = new JSONObject();
        content.put("groupId", groupId);
        content.put("groupName", groupName);
        content.put("operation", operation);
        content.put("contacts", Arrays.asList(contacts));
        push(action, 0, content.toJSONString());
    }

    private static JSONObject contact(long id, String name) {
        JSONObject c = new JSONObject();
        c.put("uniqueId", id);
        c.put("userName", name);
        // Every contact is sent with status 0.
        c.put("status", 0);
        return c;
    }

    /** A group chat stored as an earlier join left it. */
    private static void storeGroup(String groupId, String members, String localGroupId) {
        LocalChatGroup g = new LocalChatGroup();
        g.setGroupId(groupId);
        g.setGroupName("大一班");
        // Members are given as the app stores them, for example "1001,1002," with a trailing
        // comma.
        g.setMembers(members);
        g.setOwner("1001");
        g.setGroupOwner("1002");
        g.setLocalGroupId(localGroupId);
        g.setCreateTime("1");
        // Status 0 is an open group, and 1 a closed one, as the removal and dissolution tests
        // expect.
        g.setStatus(0);
        db().getLocalChatGroupDao().insert(g);
    }

    private static LocalChatGroup group(String groupId) {
        LocalChatGroup g = db().getLocalChatGroupDao().getLocalChatGroup(groupId);
        // The DAO may return an entity it already loaded, so it is refreshed to show the row as
        // the receiver left it.
        db().getLocalChatGroupDao().refresh(g);
        return g;
    }

    // Rows are counted in the database: the app deletes them without detaching the loaded entities.
    private static long notice(long id) {
        return db().getNoticeDao().queryBuilder().where(NoticeDao.Properties.Id.eq(id)).count();
    }

    private static long indexShow(long id) {
        return db().getIndexShowDao().queryBuilder().where(IndexShowDao.Properties.Id.eq(id)).count();
    }

    private static long babyshow(long id) {
        return db().getBabyshowDao().queryBuilder().where(BabyshowDao.Properties.Id.eq(id)).count();
    }

    private static Message tip(String text) {
        // Tips are stored as messages from sender "-1"; returning null when none is found lets
        // waitFor poll for a tip by its text.
        List<Message> found = db().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Content.eq(text), MessageDao.Properties.Sender.eq("-1")).list();
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Message> chat(String chatId) {
        return db().getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId)).list();
    }

    private static List<String> channels() {
        // The installation has no channel list until it subscribes, so null becomes an empty list;
        // in all other cases the list is copied.
        List<String> channels = AVInstallation.getCurrentInstallation().getList("channels");
        return channels == null ? Collections.<String>emptyList() : new ArrayList<String>(channels);
    }
}
