/*
 * Runs each chat scenario against a fresh backend with account 1002 signed in, building real
 * activities with Robolectric while other accounts act through remote realtime sessions, cloud
 * records or pushes. Chats are opened the way the app's intents open them: chatType 1 with a
 * person's id, chatType 2 with a group id. classChat() builds a class group from the backend side,
 * and inviteFromTheChatTab() creates a new group through the UI. Outcomes are read from the local
 * message table through stored(), from the backend's tables and from the views. Tests share no
 * state beyond what setUp creates.
 */
package com.velvivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVHistoryMessage;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.photoview.ChatImagePagerActivity;
import com.velvivo.bean.avobject.ChatGroup;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.fragment.ConversationFragment;
import com.velvivo.message.AVOSSessionManager;
import com.velvivo.net.AliyunOssClientService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import server.BackendServer;

/**
 * Jobs B1, B4, B7-B9: chatting with a contact, receiving a message, copying or deleting one, a
 * picture full-screen, a group chat's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private BackendServer server;
    private Application app;

    /** 李妈妈 (1002) is logged in; 李爸爸 (1003) is in her family, 王老师 (1001) teaches her class. */
    @Before
    public void setUp() throws Exception {
        // Static state is reset before the backend starts and before login, so a test cannot see
        // the previous test's activities or sessions.
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        app = RuntimeEnvironment.getApplication();
        TestUtil.loginToMain("13800000002");
        // Only an open session is awaited here; sends made before it opens could not be expected
        // to arrive.
        assertTrue(TestUtil.waitFor(() -> AVOSSessionManager.getSession().isOpen()));
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void textSentFromTheProfileReachesThePeerAndIsStored() throws Exception {
        Session peer = SessionManager.getRemoteInstance("1003");
        // The peer opens before anything is sent, so its history query later has the message to
        // find.
        peer.open(Collections.<String>emptyList());
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("userid", 1003L)).setup().get();
        profile.findViewById(R.id.start_chat).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals("1003", open.getStringExtra("chatId"));
        // The chat is built from the very intent the profile started, so the extras the app itself
        // writes are the ones exercised.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, open).setup().get();

        send(chat, "明天见");

        // Null is checked first because stored() returns null until the row is inserted; status 0
        // marks the message as sent.
        assertTrue(TestUtil.waitFor(() -> stored("明天见") != null && stored("明天见").getStatus() == 0));
        boolean delivered = false;
        for (AVHistoryMessage m : peer.getHistoryMessageQuery().find()) {
            // The flag is OR-ed over the whole history, so any one entry that is addressed to 1003
            // and contains the text passes.
            delivered |= m.getToPeerIds().contains("1003") && m.getMessage().contains("明天见");
        }
        assertTrue(delivered);
        assertEquals("1003", stored("明天见").getChatId());
        assertNotNull(TestUtil.withText(chat.findViewById(R.id.chatting_message_list), "明天见"));
        // The input box is expected to be cleared once the text is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.text_message_edit)).getText().toString());
    }

    @Test
    public void receivedMessageIsNotifiedAndItsNotificationOpensTheChat() throws Exception {
        Session peer = SessionManager.getRemoteInstance("1003");
        peer.open(Collections.<String>emptyList());
        Message sent = TestUtil.message("1003", "from-1003-1", 1, "到家了吗", "1002", 1);
        peer.sendMessage(sent.makeAVMessage());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestUtil.waitFor(() -> TestUtil.notified(manager, ChattingActivity.class) != null));
        // A message received while no chat with 1003 is open is stored with status 1, and it
        // changes to 0 only after the chat is shown.
        assertEquals(1, stored("到家了吗").getStatus().intValue());
        // Opening the chat from the notification's own intent tests that it carries 1003 as the
        // chat id.
        Intent tap = TestUtil.notified(manager, ChattingActivity.class);
        assertEquals("1003", tap.getStringExtra("chatId"));

        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, tap).setup().get();

        assertNotNull(TestUtil.withText(chat.findViewById(R.id.chatting_message_list), "到家了吗"));
        assertTrue(TestUtil.waitFor(() -> stored("到家了吗").getStatus() == 0));
    }

    @Test
    public void longPressedMessageIsCopiedOrDeleted() throws Exception {
        ChattingActivity chat = chatWith1003();
        send(chat, "这句要删");
        assertTrue(TestUtil.waitFor(() -> stored("这句要删") != null && stored("这句要删").getStatus() == 0));
        View list = chat.findViewById(R.id.chatting_message_list);

        // A long press on the text's view opens a dialog; getLatestDialog returns that dialog for
        // the copy action.
        TestUtil.withText(list, "这句要删").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("这句要删", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second long press opens a fresh dialog for the delete action.
        TestUtil.withText(list, "这句要删").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_delete).performClick();

        // Both the database row and the list row must be gone, so a delete that only hides the
        // view still fails.
        assertTrue(TestUtil.waitFor(() -> stored("这句要删") == null && TestUtil.withText(list, "这句要删") == null));
    }

    @Test
    public void receivedPictureOpensFullScreenAndIsSaved() throws Exception {
        // 李爸爸's device uploads a picture with its preview and sends its name
        String name = "pic" + System.nanoTime() + ".jpg";
        File picture = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The same small JPEG goes up twice, under the p_ name and under the plain name, both
        // within chat/.
        AliyunOssClientService.syncUploadFile(picture.getPath(), "chat/p_" + name);
        AliyunOssClientService.syncUploadFile(picture.getPath(), "chat/" + name);
        Session peer = SessionManager.getRemoteInstance("1003");
        peer.open(Collections.<String>emptyList());
        Message sent = TestUtil.message("1003", "from-1003-pic", 2, name, "1002", 1);
        peer.sendMessage(sent.makeAVMessage());
        // Waiting for the stored row ensures the chat built next already lists the picture.
        assertTrue(TestUtil.waitFor(() -> stored(name) != null));

        ChattingActivity chat = chatWith1003();
        // The picture is the only message in this chat, so the first chatting_content view is its
        // view.
        chat.findViewById(R.id.chatting_content).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatImagePagerActivity.class.getName(), open.getComponent().getClassName());
        // An index of 0 and the indicator reading 1/1 show the pager was given this single
        // picture.
        assertEquals(0, open.getIntExtra("image_index", -1));
        ChatImagePagerActivity pager = Robolectric.buildActivity(ChatImagePagerActivity.class, open).setup().get();
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());
        // The pager is expected to write the image into the thumbnail directory under the same
        // name before the download button is tapped.
        assertTrue(TestUtil.waitFor(() -> new File(Constants.getThumbnailImageDir() + name).exists()));

        pager.findViewById(R.id.bar_btn_download).performClick();

        // Only the save toast's exact text counts; a different or missing toast keeps the wait
        // failing.
        assertTrue(TestUtil.waitFor(() -> "图片已保存，可在相册中wefavo目录查看！".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void groupDetailsListMembersAndMuteTheGroup() throws Exception {
        String groupId = classChat();
        ChatGroupDetailActivity detail = groupDetail(groupId);

        GridView members = (GridView) detail.findViewById(R.id.chat_group_member_list);
        // Two members, 1001 and 1002, as classChat writes them into the cloud record.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("大一班", ((TextView) detail.findViewById(R.id.chat_group_name)).getText().toString());
        // The quit button is visible for 1002, who is a member but not the owner set in classChat.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.quit).getVisibility());

        detail.findViewById(R.id.no_disturb_button).performClick();
        // Leaving the screen is what must persist the mute; the group id is then expected in the
        // settings' no-disturb set and the screen finishing.
        detail.onBackPressed();

        assertTrue(VelvivoApp.getSettins().getNodisturb().contains(groupId));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void quittingTheClassGroupLeavesTheClassAndStopsSending() throws Exception {
        String groupId = classChat();
        ChatGroupDetailActivity detail = groupDetail(groupId);

        detail.findViewById(R.id.quit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // rl_done confirms in the dialog the quit button raised.
        confirm.findViewById(R.id.rl_done).performClick();

        // The local group record's status turns to 1 once the quit has been carried out.
        assertTrue(TestUtil.waitFor(() -> VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
                .getLocalChatGroup(groupId).getStatus() == 1));
        for (Object m : server.table("members")) {
            com.alibaba.fastjson.JSONObject member = (com.alibaba.fastjson.JSONObject) m;
            // Group 10 is the backend group that classChat links through localGroupId, so no
            // membership row for 1002 may remain there.
            assertFalse(member.getLongValue("groupId") == 10 && member.getLongValue("accountId") == 1002);
        }

        // the left group's chat keeps what is typed as not sent; a chat with a person still sends
        send(groupChat(groupId), "还有人吗");
        assertTrue(TestUtil.waitFor(() -> stored("还有人吗") != null));
        // Status -2 is the not-sent state the group chat now keeps.
        assertEquals(-2, stored("还有人吗").getStatus().intValue());
        send(chatWith1003(), "我退出班级群了");
        // Status 0 here shows the left group did not stop person-to-person sending.
        assertTrue(TestUtil.waitFor(() -> stored("我退出班级群了") != null && stored("我退出班级群了").getStatus() == 0));
    }

    /** B4: a message from another contact during a chat is on the chat tab's badge once the main screen is back. */
    @Test
    public void messageFromAnotherContactDuringAChatIsOnTheChatTabAfterIt() throws Exception {
        // Main is taken before the chat opens, so the same instance can be resumed once the chat
        // is finished.
        MainActivity main = MainActivity.getInstance();
        ChattingActivity chat = chatWith1003();
        // Marks the chat as the foreground screen while 1001's message arrives.
        TestUtil.inFront(ChattingActivity.class);
        Session teacher = SessionManager.getRemoteInstance("1001");
        teacher.open(Collections.<String>emptyList());
        Message m = TestUtil.message("1001", "objectid10010001", 1, "明天交作业", "1002", 1);
        teacher.sendMessage(m.makeAVMessage());
        assertTrue(TestUtil.waitFor(() -> stored("明天交作业") != null));

        chat.finish();
        TestUtil.inFront(MainActivity.class);
        // onResume is called directly so the main screen refreshes its badge after the chat
        // finished.
        main.onResume();
        TextView badge = (TextView) main.findViewById(R.id.chat_unread_count_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One message from 1001 gives a badge of 1.
        assertEquals("1", badge.getText().toString());
    }

    /** B10: the chat tab starts a group chat with two picked contacts, who are in it to talk. */
    @Test
    public void groupChatStartedFromTheChatTabHasThePickedContacts() throws Exception {
        GroupChattingInviteActivity invite = inviteFromTheChatTab();

        // waitStarted returns the intent the invite screen starts once the group exists.
        Intent open = TestUtil.waitStarted(invite);
        // The progress dialog shown while the group was made must be closed by then.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(invite.isFinishing());
        assertEquals(2, open.getIntExtra("chatType", 0));
        String groupId = open.getStringExtra("chatId");
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, open).setup().get();
        // The chat lists a line naming the two invited contacts, and the chat tab lists the group
        // under their names.
        assertTrue(TestUtil.showsTextContaining(chat.findViewById(R.id.chatting_message_list), "你邀请王老师,李爸爸"));
        assertTrue(TestUtil.showsTextContaining(ConversationFragment.getInstance().getView(), "王老师,李爸爸"));
        // the cloud record the invited devices look the group up by
        ChatGroup record = AVQuery.getQuery(ChatGroup.class).whereEqualTo("objectId", groupId).find().get(0);
        assertTrue(record.getMembers().containsAll(Arrays.asList("1001", "1002", "1003")));

        // an invited member is in the realtime group: what he sends in it arrives
        Session peer = SessionManager.getRemoteInstance("1003");
        peer.open(Collections.<String>emptyList());
        Message m = TestUtil.message("1003", "group-1003-1", 1, "收到了", groupId, 2);
        // Sending through peer.getGroup(groupId) only arrives if 1003 was really added to the
        // realtime group.
        peer.getGroup(groupId).sendMessage(m.makeAVMessage());
        assertTrue(TestUtil.waitFor(() -> stored("收到了") != null));
        assertEquals(groupId, stored("收到了").getChatId());
        send(chat, "大家好");
        assertTrue(TestUtil.waitFor(() -> stored("大家好") != null && stored("大家好").getStatus() == 0));
    }

    /** B10: a second tap on the confirm button while the group is being made opens one chat only. */
    @Test
    public void confirmTappedTwiceOpensOneGroupChat() throws Exception {
        GroupChattingInviteActivity invite = inviteFromTheChatTab();
        // The second tap on the same confirm label comes before the first group is finished.
        TestUtil.tap(invite.getWindow().getDecorView(), "确定(2)");

        assertEquals(ChattingActivity.class.getName(), TestUtil.waitStarted(invite).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper drains, started() finds no further activity, so only one chat was
        // opened.
        assertNull(TestUtil.started(invite));
    }

    /** B10 then B9: the details of a group started from the chat tab list its members and mute it. */
    @Test
    public void groupStartedFromTheChatTabHasItsDetails() throws Exception {
        // The chat id of the started intent is the new group's id.
        String groupId = TestUtil.waitStarted(inviteFromTheChatTab()).getStringExtra("chatId");
        ChatGroupDetailActivity detail = groupDetail(groupId);

        GridView members = (GridView) detail.findViewById(R.id.chat_group_member_list);
        // Three members: the creator 1002 and the two picked contacts.
        assertEquals(3, members.getAdapter().getCount());
        assertTrue(((TextView) detail.findViewById(R.id.chat_group_name)).getText().toString().startsWith("王老师,李爸爸"));
        detail.findViewById(R.id.no_disturb_button).performClick();
        detail.onBackPressed();
        assertTrue(VelvivoApp.getSettins().getNodisturb().contains(groupId));
    }

    @Test
    public void quittingTheClassGroupClosesItsScreensAndItsConversation() throws Exception {
        String groupId = classChat();
        MainActivity main = MainActivity.getInstance();
        // The chat tab is shown so that its conversation list exists and can be checked later.
        main.findViewById(R.id.chat_main_btn).performClick();
        View list = main.findViewById(R.id.conversation_list);
        ChattingActivity chat = groupChat(groupId);
        send(chat, "大家好");
        // The conversation list must first show the group's last message, so that its
        // disappearance after quitting means something.
        assertTrue(TestUtil.waitFor(() -> TestUtil.showsTextContaining(list, "大家好")));

        chat.findViewById(R.id.right).performClick();
        // TestUtil.open builds the screen that the chat's title icon started.
        ChatGroupDetailActivity detail = TestUtil.open(chat, ChatGroupDetailActivity.class);
        detail.findViewById(R.id.quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_done).performClick();

        // All three must hold together: both screens finishing and the group's conversation no
        // longer listed.
        assertTrue(TestUtil.waitFor(() -> detail.isFinishing() && chat.isFinishing()
                && !TestUtil.showsTextContaining(list, "大家好")));
    }

    /**
     * The class's group chat as the backend keeps it: 王老师's realtime group with 李妈妈 invited,
     * its cloud record, and the GROUPS push telling her device she was added.
     */
    private String classChat() throws Exception {
        Session teacher = SessionManager.getRemoteInstance("1001");
        teacher.open(Collections.<String>emptyList());
        // Calling getGroup() without an id gives the teacher a group; joining it first lets him
        // invite 1002.
        Group group = teacher.getGroup();
        group.join();
        group.invite(Arrays.asList("1002"));
        AVObject record = new AVObject("ChatGroup");
        // The cloud record uses the realtime group id as its objectId, and localGroupId "10" ties
        // it to backend group 10.
        record.setObjectId(group.getGroupId());
        record.put("name", "大一班");
        record.put("owner", "1001");
        record.put("members", Arrays.asList("1001", "1002"));
        record.put("localGroupId", "10");
        record.save();
        JSONObject content = new JSONObject().put("groupId", group.getGroupId()).put("groupName", "大一班")
                .put("operation", "Add").put("contacts", new JSONArray().put(
                        new JSONObject().put("uniqueId", 1002).put("userName", "李妈妈").put("status", 0)));
        // The push content is itself a JSON string inside the data, with operation Add listing
        // 1002.
        PushService.sendPush(app, null, new JSONObject().put("action", "com.velvivo.avos.GROUPS")
                .put("content", content.toString()).toString());
        final String id = group.getGroupId();
        // Returns only after 1002's device has stored the local group, so callers can open its
        // chat at once.
        assertTrue(TestUtil.waitFor(() -> VelvivoApp.getInstance().getDaoSession().getLocalChatGroupDao()
                .getLocalChatGroup(id) != null));
        return id;
    }

    /** Taps 发起群聊 on the chat tab, picks 王老师 and 李爸爸 and confirms. */
    private static GroupChattingInviteActivity inviteFromTheChatTab() throws Exception {
        MainActivity main = MainActivity.getInstance();
        main.findViewById(R.id.chat_main_btn).performClick();
        // Runs pending main-looper work so the chat tab's fragment view exists before its button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.tap(ConversationFragment.getInstance().getView(), "发起群聊");
        GroupChattingInviteActivity invite = TestUtil.open(main, GroupChattingInviteActivity.class);
        View contacts = invite.findViewById(R.id.country_lvcountry);
        TestUtil.tap(contacts, "王老师");
        TestUtil.tap(contacts, "李爸爸");
        // The confirm label carries the count of picked contacts, here 2.
        TestUtil.tap(invite.getWindow().getDecorView(), "确定(2)");
        return invite;
    }

    private static void send(ChattingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.text_message_edit)).setText(text);
        chat.findViewById(R.id.send_message_btn).performClick();
    }

    /** Opens the chat with 李爸爸 as his profile's chat button does. */
    private ChattingActivity chatWith1003() {
        return Robolectric.buildActivity(ChattingActivity.class, new Intent(app, ChattingActivity.class)
                .putExtra("chatId", "1003").putExtra("chatType", 1)).setup().get();
    }

    /** Opens the group's chat as its notification does. */
    private ChattingActivity groupChat(String groupId) {
        return Robolectric.buildActivity(ChattingActivity.class, new Intent(app, ChattingActivity.class)
                .putExtra("chatId", groupId).putExtra("chatType", 2)).setup().get();
    }

    /** Opens the group's chat and taps the group icon of its title. */
    private ChatGroupDetailActivity groupDetail(String groupId) {
        Activity chat = groupChat(groupId);
        chat.findViewById(R.id.right).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(groupId, open.getStringExtra("groupId"));
        return Robolectric.buildActivity(ChatGroupDetailActivity.class, open).setup().get();
    }

    /** The stored message as the database now holds it (some writes bypass the DAO's cache). */
    private static Message stored(String content) {
        // Each text is sent once per test, so unique() finds at most one row.
        MessageDao dao = VelvivoApp.getInstance().getDaoSession().getMessageDao();
        Message m = dao.queryBuilder().where(MessageDao.Properties.Content.eq(content)).unique();
        if (m != null) {
            // refresh reloads the row's fields, so the status read reflects writes made after the
            // entity was first loaded.
            dao.refresh(m);
        }
        return m;
    }
}
