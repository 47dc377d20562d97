/*
 * Drives the photo path of a one-to-one chat in Robolectric while a second realtime session,
 * opened for 1002, acts as the receiving device. Each test opens ChattingActivity through
 * openChat, taps the type button and answers the picker's pending request with a result carrying
 * photo paths. It then waits on the local message table through sentPhoto. Upload and delivery are
 * checked through the object-storage directory and through peerGot's scan of the peer's history.
 */
package com.velvivo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.aliyun.mbaas.oss.OSSClient;
import com.avos.avoscloud.AVHistoryMessage;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Message;
import com.velvivo.dao.MessageDao;
import com.velvivo.message.AVOSSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/**
 * B2: teacher 1001 sends a photo picked from the gallery to parent 1002, who plays the other
 * device: its preview and image go up to object storage, then the message reaches the parent and
 * is stored as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoTest {

    /**
     * Used as the chat id, as the realtime peer's id and as the recipient looked for in the peer's
     * history, so all three agree.
     */
    private static final String PEER = "1002";

    private BackendServer server;
    private Session peer;

    @Before
    public void setUp() throws Exception {
        // Runs before the backend starts and before login, so each test begins from the same
        // static state.
        TestUtil.freshStatics();
        server = BackendServer.start(0);
        TestUtil.loginToMain("13800000001");
        // The peer is opened only after the signed-in session is open and not paused; the
        // assertion fails the test if that state is never reached.
        assertTrue(TestUtil.waitFor(() -> AVOSSessionManager.getSession().isOpen() && !AVOSSessionManager.isSessionPause()));
        peer = SessionManager.getRemoteInstance(PEER);
        // The peer must be open before anything is sent, or its history query would have nothing
        // to find.
        peer.open(new ArrayList<String>());
    }

    @After
    public void tearDown() throws Exception {
        // getInstance can be null when a test failed before any chat was built, hence the guard.
        if (ChattingActivity.getInstance() != null) {
            ChattingActivity.getInstance().finish();
        }
        TestUtil.stopAfterQueuedTasks(server);
    }

    @Test
    public void pickedPhotoIsUploadedAndReachesPeer() throws Exception {
        ChattingActivity chat = openChat();
        // Runs work posted during setup, so the type button is ready to take the click.
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.type_select_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ShowImageActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is asked for at most 6 photos; the 0 default makes a missing extra fail here.
        assertEquals(6, pick.intent.getIntExtra("canSelectCount", 0));

        // the picker answers with a photo of the gallery
        String photo = Constants.getTempDir() + "chat_photo.jpg";
        // A 640 by 480 solid-colour bitmap compressed as JPEG at quality 90 gives a real,
        // decodable file for the upload.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3DAE4A);
        FileOutputStream out = new FileOutputStream(photo);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The reply copies the picker's intent, so it matches the pending request, and adds a list
        // holding one path.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(pick.intent)
                .putStringArrayListExtra("selectPhotoPaths", new ArrayList<String>(Arrays.asList(photo))));

        // sentPhoto returns null unless exactly one type-2 message exists for 1002, so a doubled
        // send also fails this wait; status 0 is the sent state.
        assertTrue(TestUtil.waitFor(() -> sentPhoto() != null && sentPhoto().getStatus() == 0));
        Message sent = sentPhoto();
        assertEquals("1001", sent.getSender());
        // The message content is the storage name that both uploaded files are checked under.
        String name = sent.getContent();
        File storage = OSSClient.getDefaultStorageDir();
        assertTrue(new File(storage, "chat/" + name).length() > 0);
        assertTrue(new File(storage, "chat/p_" + name).length() > 0);
        assertTrue(peerGot(name));
    }

    /** A picked photo that can no longer be read is shown as failed, to be sent again from its icon. */
    @Test
    public void unreadablePhotoIsMarkedFailed() throws Exception {
        ChattingActivity chat = openChat();
        chat.findViewById(R.id.type_select_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // deleted.jpg is never written here, so the picked path cannot be read.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(pick.intent).putStringArrayListExtra(
                "selectPhotoPaths", new ArrayList<String>(Arrays.asList(Constants.getTempDir() + "deleted.jpg"))));

        assertTrue(TestUtil.waitFor(() -> sentPhoto() != null && sentPhoto().getStatus() == -2));
    }

    private static ChattingActivity openChat() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class);
        open.putExtra("chatId", PEER);
        open.putExtra("chatType", 1);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ChattingActivity.class, open).setup().get();
    }

    private static Message sentPhoto() {
        List<Message> photos = VelvivoApp.getInstance().getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ChatId.eq(PEER), MessageDao.Properties.Type.eq(2)).list();
        // Null both for zero rows and for more than one, so callers only ever see a single match.
        return photos.size() == 1 ? photos.get(0) : null;
    }

    private boolean peerGot(String content) throws Exception {
        for (AVHistoryMessage h : peer.getHistoryMessageQuery().find()) {
            // A history entry matches when its body contains the content and its recipients
            // include PEER; the null checks skip entries lacking either.
            if (h.getMessage() != null && h.getMessage().contains(content) && h.getToPeerIds() != null
                    && h.getToPeerIds().contains(PEER)) {
                return true;
            }
        }
        return false;
    }
}
