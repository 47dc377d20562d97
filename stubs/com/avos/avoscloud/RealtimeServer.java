// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: the realtime chat
// service itself, run in this process. It keeps the sessions, the group members, and the history of
// every message it delivered. Events for a local session go to the app as broadcasts (actions
// com.avoscloud.session.action and com.avoscloud.group.action) sent from the main thread after the
// calling method has returned; sessions of remote peers (SessionManager.getRemoteInstance) get none.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps all service state in three static collections: sessions by peer id, group members by group
 * id, and the message history. Each entry point is static synchronized, so calls from Session and
 * Group run one at a time. session and remoteSession each create a peer's Session only once, so
 * whichever is called first for an id fixes whether that peer is remote; the other then returns
 * that same object. A direct or group message is stamped with sender, group and a strictly
 * increasing time before delivery. A copy of it goes into the history, and each recipient gets its
 * own copy, while the sender's onMessageSent carries the caller's own object. The history query
 * scans newest first, stops at the first message not newer than the given time, and can cap the
 * number of results. Every event passes through deliverable, which drops events for remote peers
 * and lets a closed session receive only its close and error events.
 */
final class RealtimeServer {
    private static final String TAG = "RealtimeServer";

    static final String SESSION_ACTION = "com.avoscloud.session.action";
    static final String GROUP_ACTION = "com.avoscloud.group.action";

    static final String EXTRA_EVENT = "com.avoscloud.event";
    static final String EXTRA_PEER = "com.avoscloud.peer";
    static final String EXTRA_GROUP = "com.avoscloud.group";
    static final String EXTRA_MESSAGE = "com.avoscloud.message";
    static final String EXTRA_PEERS = "com.avoscloud.peers";
    static final String EXTRA_ERROR = "com.avoscloud.error";

    static final String ON_SESSION_OPEN = "onSessionOpen";
    static final String ON_SESSION_CLOSE = "onSessionClose";
    static final String ON_ERROR = "onError";
    static final String ON_MESSAGE = "onMessage";
    static final String ON_MESSAGE_SENT = "onMessageSent";
    static final String ON_MESSAGE_FAILURE = "onMessageFailure";
    static final String ON_STATUS_ONLINE = "onStatusOnline";
    static final String ON_STATUS_OFFLINE = "onStatusOffline";
    static final String ON_PEERS_WATCHED = "onPeersWatched";
    static final String ON_PEERS_UNWATCHED = "onPeersUnwatched";
    static final String ON_JOINED = "onJoined";
    static final String ON_QUIT = "onQuit";
    static final String ON_MEMBER_JOIN = "onMemberJoin";
    static final String ON_MEMBER_LEFT = "onMemberLeft";
    static final String ON_INVITED = "onInvited";
    static final String ON_KICKED = "onKicked";

    private static final Map<String, Session> sessions = new HashMap<String, Session>();
    /** group id -> member peer ids */
    private static final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
    /** every delivered message, oldest first */
    private static final List<AVHistoryMessage> history = new ArrayList<AVHistoryMessage>();
    private static long lastTimestamp = 0;

    private RealtimeServer() {
    }

    // ---- sessions

    static synchronized Session session(String peerId) {
        Session s = sessions.get(peerId);
        if (s == null) {
            s = new Session(peerId, false);
            sessions.put(peerId, s);
        }
        return s;
    }

    static synchronized Session remoteSession(String peerId) {
        Session s = sessions.get(peerId);
        if (s == null) {
            s = new Session(peerId, true);
            sessions.put(peerId, s);
        }
        return s;
    }

    static synchronized void open(Session s, List<String> peerIds) {
        s.open = true;
        toSession(s, ON_SESSION_OPEN, null, null, null);
        if (peerIds != null && peerIds.size() > 0) {
            watch(s, peerIds);
        }
        presence(s.selfId, ON_STATUS_ONLINE);
    }

    static synchronized void close(Session s) {
        if (!s.open) {
            return;
        }
        s.open = false;
        toSession(s, ON_SESSION_CLOSE, null, null, null);
        presence(s.selfId, ON_STATUS_OFFLINE);
    }

    static synchronized void watch(Session s, List<String> peerIds) {
        s.watched.addAll(peerIds);
        toSession(s, ON_PEERS_WATCHED, null, peerIds, null);
        List<String> online = new ArrayList<String>();
        for (String p : peerIds) {
            Session other = sessions.get(p);
            if (other != null && other.open) {
                online.add(p);
            }
        }
        if (online.size() > 0) {
            toSession(s, ON_STATUS_ONLINE, null, online, null);
        }
    }

    static synchronized void unwatch(Session s, List<String> peerIds) {
        s.watched.removeAll(peerIds);
        toSession(s, ON_PEERS_UNWATCHED, null, peerIds, null);
    }

    /** Tells the open sessions watching peerId that it came online or went offline. */
    private static void presence(String peerId, String event) {
        for (Session w : sessions.values()) {
            if (w.open && !w.selfId.equals(peerId) && w.watched.contains(peerId)) {
                toSession(w, event, null, Collections.singletonList(peerId), null);
            }
        }
    }

    static synchronized void send(Session from, AVMessage message) {
        if (!from.open) {
            toSession(from, ON_ERROR, null, null, new SessionPausedException("session " + from.selfId + " is not open"));
            return;
        }
        List<String> to = message.getToPeerIds();
        if (to == null || to.isEmpty()) {
            toSession(from, ON_MESSAGE_FAILURE, message, null, null);
            return;
        }
        stamp(from, message, null);
        for (String peerId : new LinkedHashSet<String>(to)) {
            Session target = sessions.get(peerId);
            if (target != null && target != from) {
                toSession(target, ON_MESSAGE, message.copyTo(new AVMessage()), null, null);
            }
        }
        toSession(from, ON_MESSAGE_SENT, message, null, null);
    }

    // ---- groups

    static synchronized void join(Group g) {
        Session s = g.session;
        if (!s.open) {
            groupError(g, "join");
            return;
        }
        if (g.groupId == null) {
            g.groupId = AVUtils.newId();
            s.keepGroup(g);
        }
        Set<String> members = members(g.groupId);
        boolean added = members.add(s.selfId);
        toGroup(s, g.groupId, ON_JOINED, null, null, null);
        if (added) {
            toOthers(members, s.selfId, g.groupId, ON_MEMBER_JOIN, null, Collections.singletonList(s.selfId));
        }
    }

    static synchronized void quit(Group g) {
        Session s = g.session;
        if (!s.open || g.groupId == null) {
            groupError(g, "quit");
            return;
        }
        Set<String> members = members(g.groupId);
        boolean removed = members.remove(s.selfId);
        toGroup(s, g.groupId, ON_QUIT, null, null, null);
        if (removed) {
            toOthers(members, s.selfId, g.groupId, ON_MEMBER_LEFT, null, Collections.singletonList(s.selfId));
        }
    }

    /** Adds the peers to the group; each is told who invited it, the other members who joined. */
    static synchronized void invite(Group g, List<String> peerIds) {
        Session s = g.session;
        if (!s.open || g.groupId == null) {
            groupError(g, "invite");
            return;
        }
        Set<String> members = members(g.groupId);
        List<String> added = new ArrayList<String>();
        for (String p : peerIds) {
            if (members.add(p)) {
                added.add(p);
            }
        }
        if (added.isEmpty()) {
            return;
        }
        for (String p : added) {
            Session target = sessions.get(p);
            if (target != null) {
                toGroup(target, g.groupId, ON_INVITED, null, Collections.singletonList(s.selfId), null);
            }
        }
        for (String m : members) {
            Session target = sessions.get(m);
            if (target != null && !added.contains(m)) {
                toGroup(target, g.groupId, ON_MEMBER_JOIN, null, added, null);
            }
        }
    }

    /** Removes the peers from the group; each is told it was removed, the rest who left. */
    static synchronized void kick(Group g, List<String> peerIds) {
        Session s = g.session;
        if (!s.open || g.groupId == null) {
            groupError(g, "kick");
            return;
        }
        Set<String> members = members(g.groupId);
        List<String> removed = new ArrayList<String>();
        for (String p : peerIds) {
            if (members.remove(p)) {
                removed.add(p);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        for (String p : removed) {
            Session target = sessions.get(p);
            if (target != null) {
                toGroup(target, g.groupId, ON_KICKED, null, removed, null);
            }
        }
        toOthers(members, null, g.groupId, ON_MEMBER_LEFT, null, removed);
    }

    static synchronized void sendToGroup(Group g, AVMessage message) {
        Session s = g.session;
        if (!s.open) {
            groupError(g, "send");
            return;
        }
        Set<String> members = g.groupId == null ? null : groups.get(g.groupId);
        if (members == null || !members.contains(s.selfId)) {
            if (g.groupId != null) {
                toGroup(s, g.groupId, ON_MESSAGE_FAILURE, message, null, null);
            }
            return;
        }
        stamp(s, message, g.groupId);
        for (String m : members) {
            Session target = sessions.get(m);
            if (target != null && target != s) {
                toGroup(target, g.groupId, ON_MESSAGE, message.copyTo(new AVMessage()), null, null);
            }
        }
        toGroup(s, g.groupId, ON_MESSAGE_SENT, message, null, null);
    }

    private static Set<String> members(String groupId) {
        Set<String> members = groups.get(groupId);
        if (members == null) {
            members = new LinkedHashSet<String>();
            groups.put(groupId, members);
        }
        return members;
    }

    private static void groupError(Group g, String what) {
        if (g.groupId != null) {
            toGroup(g.session, g.groupId, ON_ERROR, null, null,
                    new SessionPausedException("session " + g.session.selfId + " is not open: cannot " + what));
        } else {
            Log.d(TAG, "session " + g.session.selfId + " is not open: cannot " + what + " a new group");
        }
    }

    private static void toOthers(Set<String> members, String except, String groupId, String event,
                                 AVMessage message, List<String> peers) {
        for (String m : members) {
            Session target = sessions.get(m);
            if (target != null && !m.equals(except)) {
                toGroup(target, groupId, event, message, peers, null);
            }
        }
    }

    // ---- history

    /** Sets sender, group and a server time (strictly increasing), then records a copy. */
    private static void stamp(Session from, AVMessage message, String groupId) {
        long now = System.currentTimeMillis();
        lastTimestamp = now > lastTimestamp ? now : lastTimestamp + 1;
        message.setFromPeerId(from.selfId);
        message.setGroupId(groupId);
        message.setTimestamp(lastTimestamp);
        history.add(message.copyTo(new AVHistoryMessage()));
    }

    static synchronized List<AVHistoryMessage> history(String peerId, String groupId, long after, int limit) {
        List<AVHistoryMessage> found = new ArrayList<AVHistoryMessage>();
        for (int i = history.size() - 1; i >= 0; i--) {
            AVHistoryMessage m = history.get(i);
            if (m.getTimestamp() <= after) {
                break;
            }
            boolean match;
            if (groupId != null) {
                match = groupId.equals(m.getGroupId());
            } else {
                match = m.getGroupId() == null && (peerId.equals(m.getFromPeerId())
                        || (m.getToPeerIds() != null && m.getToPeerIds().contains(peerId)));
            }
            if (match) {
                found.add(m.copyTo(new AVHistoryMessage()));
                if (limit > 0 && found.size() >= limit) {
                    break;
                }
            }
        }
        return found;
    }

    // ---- delivery to the app

    private static void toSession(Session target, String event, AVMessage message, List<String> peers, Throwable error) {
        if (!deliverable(target, event)) {
            return;
        }
        Intent intent = new Intent(SESSION_ACTION);
        fill(intent, target, event, message, peers, error);
        broadcast(intent);
    }

    private static void toGroup(Session target, String groupId, String event, AVMessage message, List<String> peers,
                                Throwable error) {
        if (!deliverable(target, event)) {
            return;
        }
        Intent intent = new Intent(GROUP_ACTION);
        intent.putExtra(EXTRA_GROUP, groupId);
        fill(intent, target, event, message, peers, error);
        broadcast(intent);
    }

    /** Remote peers' events stay on their device; a closed session gets only its own close and errors. */
    private static boolean deliverable(Session target, String event) {
        if (target.remote) {
            Log.d(TAG, "event " + event + " for remote peer " + target.selfId);
            return false;
        }
        return target.open || ON_SESSION_CLOSE.equals(event) || ON_ERROR.equals(event);
    }

    private static void fill(Intent intent, Session target, String event, AVMessage message, List<String> peers,
                             Throwable error) {
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_PEER, target.selfId);
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        if (peers != null) {
            intent.putStringArrayListExtra(EXTRA_PEERS, new ArrayList<String>(peers));
        }
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error);
        }
    }

    private static void broadcast(final Intent intent) {
        final Context context = AVOSCloud.applicationContext;
        if (context == null) {
            Log.d(TAG, "AVOSCloud.initialize has not run: dropped " + intent.getStringExtra(EXTRA_EVENT));
            return;
        }
        intent.setPackage(context.getPackageName());
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
