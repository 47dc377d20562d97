// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: the app's group
// chat receiver base. The in-process service sends its group events as broadcasts of action
// com.avoscloud.group.action (declared for the subclass in the manifest); onReceive runs on the main
// thread and calls the matching callback.
package com.avos.avoscloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class AVGroupMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(RealtimeServer.EXTRA_EVENT);
        String peerId = intent.getStringExtra(RealtimeServer.EXTRA_PEER);
        String groupId = intent.getStringExtra(RealtimeServer.EXTRA_GROUP);
        if (event == null || peerId == null || groupId == null) {
            return;
        }
        Group group = RealtimeServer.session(peerId).getGroup(groupId);
        AVMessage message = (AVMessage) intent.getSerializableExtra(RealtimeServer.EXTRA_MESSAGE);
        List<String> peers = intent.getStringArrayListExtra(RealtimeServer.EXTRA_PEERS);
        if (RealtimeServer.ON_JOINED.equals(event)) {
            onJoined(context, group);
        } else if (RealtimeServer.ON_QUIT.equals(event)) {
            onQuit(context, group);
        } else if (RealtimeServer.ON_MEMBER_JOIN.equals(event)) {
            onMemberJoin(context, group, peers);
        } else if (RealtimeServer.ON_MEMBER_LEFT.equals(event)) {
            onMemberLeft(context, group, peers);
        } else if (RealtimeServer.ON_INVITED.equals(event)) {
            onInvited(context, group, peers);
        } else if (RealtimeServer.ON_KICKED.equals(event)) {
            onKicked(context, group, peers);
        } else if (RealtimeServer.ON_ERROR.equals(event)) {
            onError(context, group, (Throwable) intent.getSerializableExtra(RealtimeServer.EXTRA_ERROR));
        } else if (RealtimeServer.ON_MESSAGE.equals(event)) {
            onMessage(context, group, message);
        } else if (RealtimeServer.ON_MESSAGE_SENT.equals(event)) {
            onMessageSent(context, group, message);
        } else if (RealtimeServer.ON_MESSAGE_FAILURE.equals(event)) {
            onMessageFailure(context, group, message);
        }
    }

    public abstract void onJoined(Context context, Group group);

    public abstract void onQuit(Context context, Group group);

    public abstract void onMemberJoin(Context context, Group group, List<String> memberIds);

    public abstract void onMemberLeft(Context context, Group group, List<String> memberIds);

    /**
     * Sent to a peer another member invited; the list holds the inviter's id.
     */
    public abstract void onInvited(Context context, Group group, List<String> invitedBy);

    /**
     * Sent to a peer removed from the group; the list holds the removed ids.
     */
    public abstract void onKicked(Context context, Group group, List<String> kickedIds);

    public abstract void onInviteToGroup(Context context, Group group, String invitedBy);

    public abstract void onReject(Context context, Group group, String rejectedBy, List<String> memberIds);

    public abstract void onError(Context context, Group group, Throwable e);

    public abstract void onMessage(Context context, Group group, AVMessage message);

    public abstract void onMessageSent(Context context, Group group, AVMessage message);

    public abstract void onMessageFailure(Context context, Group group, AVMessage message);
}
