// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: a chat group of the
// in-process realtime service (RealtimeServer), seen from one session. Calls return at once; results
// reach the app's AVGroupMessageReceiver on the main thread.
package com.avos.avoscloud;

import java.util.List;

public class Group {
    final Session session;
    volatile String groupId;

    Group(Session session, String groupId) {
        this.session = session;
        this.groupId = groupId;
    }

    /**
     * Null for a new group until join() has created it.
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Creates the group (when new) or joins it: onJoined for this session, onMemberJoin for the
     * other members.
     */
    public void join() {
        RealtimeServer.join(this);
    }

    /**
     * onQuit for this session, onMemberLeft for the remaining members.
     */
    public void quit() {
        RealtimeServer.quit(this);
    }

    /**
     * Adds the peers: each gets onInvited (with the inviter's id), the other members onMemberJoin.
     */
    public void invite(List<String> peerIds) {
        RealtimeServer.invite(this, peerIds);
    }

    /**
     * Removes the peers: each gets onKicked, the remaining members onMemberLeft.
     */
    public void kick(List<String> peerIds) {
        RealtimeServer.kick(this, peerIds);
    }

    /**
     * onMessage for every other member, then onMessageSent with this same message;
     * onMessageFailure when this peer is not a member.
     */
    public void sendMessage(AVMessage message) {
        RealtimeServer.sendToGroup(this, message);
    }

    public AVHistoryMessageQuery getHistoryMessageQuery() {
        return new AVHistoryMessageQuery(session.selfId, groupId, true);
    }
}
