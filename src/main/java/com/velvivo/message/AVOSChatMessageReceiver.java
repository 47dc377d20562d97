/*
 * Receives one-to-one chat callbacks from the AVOS messaging SDK. Each incoming message becomes
 * the app's Message record. It goes on to ChatMessageReceiver as chat type 1 only when the current
 * user received it from someone else. Sent, delivered and failed outcomes are turned into records
 * the same way and sent to every listener in a static set that all instances share. Session open,
 * resume and pause callbacks set the paused flag in AVOSSessionManager, and an error caused by a
 * paused session reopens the session.
 */
package com.velvivo.message;

import android.content.Context;

import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVMessageReceiver;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionPausedException;
import com.velvivo.VelvivoApp;
import com.velvivo.dao.Message;
import com.velvivo.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AVOSChatMessageReceiver extends AVMessageReceiver {
    private final String TAG = AVOSChatMessageReceiver.class.getCanonicalName();
    /**
     * Static, so a listener registered once hears outcomes from any receiver instance. There is no
     * way to remove a listener, and the HashSet ignores a second registration of the same
     * listener.
     */
    private static Set<MessageSendListener> listeners = new HashSet<MessageSendListener>();

    public static void registerSendListener(MessageSendListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onError(Context context, Session session, Throwable exception) {
        LogUtil.log.d("send message error");
        LogUtil.avlog.d("send message error: " + exception.getMessage());
        // AVOSSessionManager.openSession does nothing when the session already reports itself
        // open.
        if (exception instanceof SessionPausedException){
            AVOSSessionManager.openSession();
        }
    }

    @Override
    public void onSessionClose(Context context, Session session) {
    }

    @Override
    public void onMessage(Context context, Session session, AVMessage message) {
        LogUtil.avlog.d("onMessageReceived " + message.getMessage());
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        LogUtil.avlog.d("【receive message】" + dbMessage.toString());
        // The current user's id as text. It is compared with the sender and receiver fields of the
        // converted record.
        String uid = String.valueOf(VelvivoApp.getCurrentUserId());
        if (!StringUtil.isEmpty(uid) && !uid.equals(dbMessage.getSender()))
        {
            // A message passes only if the current user is its receiver and not its sender. Owner,
            // status 1 and chat type 1 are set before handing it on, and the same values are set
            // on group messages.
            if (uid.equals(dbMessage.getReceiver())){
                dbMessage.setOwner(uid);
                dbMessage.setStatus(1);
                dbMessage.setChatType(1);
                ChatMessageReceiver.getReceiver().onMessage(context, dbMessage);
            }
        }
    }

    @Override
    public void onMessageFailure(Context context, Session session, AVMessage message) {
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        dbMessage.setChatType(1);
        // Failure and success records are both built from the SDK message and marked chat type 1
        // before any listener sees them.
        for (MessageSendListener listener : listeners) {
            listener.onFaile(dbMessage);
        }

    }

    @Override
    public void onMessageSent(Context context, Session session, AVMessage message) {
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        dbMessage.setChatType(1);
        for (MessageSendListener listener : listeners) {
            listener.onSuccess(dbMessage);
        }
    }

    @Override
    public void onSessionOpen(Context context, Session session) {
        LogUtil.avlog.d(TAG + "session is open");
        // Clears the paused flag. onSessionPaused sets it again, and onSessionResumed clears it
        // the same way.
        AVOSSessionManager.sessionOpen();
        return;
    }

    @Override
    public void onSessionPaused(Context context, Session session) {
        LogUtil.avlog.d(TAG + "session is Paused");
        AVOSSessionManager.sessionPause();
    }

    @Override
    public void onSessionResumed(Context context, Session session) {
        LogUtil.avlog.d(TAG + "session is Resumed");
        AVOSSessionManager.sessionOpen();
    }

    @Override
    public void onStatusOffline(Context context, Session session, List<String> peerIds) {

    }

    @Override
    public void onStatusOnline(Context context, Session session, List<String> peerIds) {
    }

    @Override
    public void onMessageDelivered(Context context, Session session, AVMessage message) {
        Message dbMessage = new Message();
        dbMessage.fromAVMessage(message);
        dbMessage.setChatType(1);
        // Delivery is also reported through onSuccess, so a listener can get onSuccess twice for
        // one message: once when it is sent and once when it is delivered.
        for (MessageSendListener listener : listeners) {
            listener.onSuccess(dbMessage);
        }
    }

    @Override
    public void onPeersUnwatched(Context context, Session session, List<String> peerIds) {
        LogUtil.log.d(TAG, peerIds.toString());
    }

    @Override
    public void onPeersWatched(Context context, Session session, List<String> peerIds) {
        LogUtil.log.d(TAG, peerIds.toString());
    }

}
