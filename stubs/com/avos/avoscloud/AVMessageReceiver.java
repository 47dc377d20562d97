// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: the app's
// single-chat receiver base. The in-process service sends its session events as broadcasts of
// action com.avoscloud.session.action (declared for the subclass in the manifest); onReceive runs on
// the main thread and calls the matching callback.
package com.avos.avoscloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Only the ten events tested in onReceive reach a subclass. onSessionPaused, onSessionResumed and
 * onMessageDelivered are declared but never called here, whereas the SDK calls them on connection
 * changes and delivery receipts.
 */
public abstract class AVMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(RealtimeServer.EXTRA_EVENT);
        String peerId = intent.getStringExtra(RealtimeServer.EXTRA_PEER);
        if (event == null || peerId == null) {
            return;
        }
        Session session = RealtimeServer.session(peerId);
        AVMessage message = (AVMessage) intent.getSerializableExtra(RealtimeServer.EXTRA_MESSAGE);
        List<String> peers = intent.getStringArrayListExtra(RealtimeServer.EXTRA_PEERS);
        if (RealtimeServer.ON_SESSION_OPEN.equals(event)) {
            onSessionOpen(context, session);
        } else if (RealtimeServer.ON_SESSION_CLOSE.equals(event)) {
            onSessionClose(context, session);
        } else if (RealtimeServer.ON_ERROR.equals(event)) {
            onError(context, session, (Throwable) intent.getSerializableExtra(RealtimeServer.EXTRA_ERROR));
        } else if (RealtimeServer.ON_MESSAGE.equals(event)) {
            onMessage(context, session, message);
        } else if (RealtimeServer.ON_MESSAGE_SENT.equals(event)) {
            onMessageSent(context, session, message);
        } else if (RealtimeServer.ON_MESSAGE_FAILURE.equals(event)) {
            onMessageFailure(context, session, message);
        } else if (RealtimeServer.ON_STATUS_ONLINE.equals(event)) {
            onStatusOnline(context, session, peers);
        } else if (RealtimeServer.ON_STATUS_OFFLINE.equals(event)) {
            onStatusOffline(context, session, peers);
        } else if (RealtimeServer.ON_PEERS_WATCHED.equals(event)) {
            onPeersWatched(context, session, peers);
        } else if (RealtimeServer.ON_PEERS_UNWATCHED.equals(event)) {
            onPeersUnwatched(context, session, peers);
        }
    }

    public abstract void onSessionOpen(Context context, Session session);

    public abstract void onSessionPaused(Context context, Session session);

    public abstract void onSessionResumed(Context context, Session session);

    public abstract void onSessionClose(Context context, Session session);

    public abstract void onError(Context context, Session session, Throwable e);

    public abstract void onMessage(Context context, Session session, AVMessage message);

    public abstract void onMessageSent(Context context, Session session, AVMessage message);

    public abstract void onMessageDelivered(Context context, Session session, AVMessage message);

    public abstract void onMessageFailure(Context context, Session session, AVMessage message);

    public abstract void onStatusOnline(Context context, Session session, List<String> peerIds);

    public abstract void onStatusOffline(Context context, Session session, List<String> peerIds);

    public abstract void onPeersWatched(Context context, Session session, List<String> peerIds);

    public abstract void onPeersUnwatched(Context context, Session session, List<String> peerIds);
}
