// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: one peer's
// connection to the in-process realtime service (RealtimeServer). Calls return at once; results
// reach the app's AVMessageReceiver on the main thread.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session {
    final String selfId;
    final boolean remote;
    volatile boolean open = false;
    final Set<String> watched = new LinkedHashSet<String>();
    private final Map<String, Group> groups = new HashMap<String, Group>();

    Session(String selfId, boolean remote) {
        this.selfId = selfId;
        this.remote = remote;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens the session (onSessionOpen follows) and watches the given peers.
     */
    public void open(List<String> peerIds) {
        RealtimeServer.open(this, peerIds);
    }

    public void close() {
        RealtimeServer.close(this);
    }

    public void watchPeers(List<String> peerIds) {
        RealtimeServer.watch(this, peerIds);
    }

    public void unwatchPeers(List<String> peerIds) {
        RealtimeServer.unwatch(this, peerIds);
    }

    /**
     * Delivers the message to its toPeerIds (onMessage on their sessions) and then reports
     * onMessageSent with this same message to this session; onError with a SessionPausedException
     * when the session is not open.
     */
    public void sendMessage(AVMessage message) {
        RealtimeServer.send(this, message);
    }

    /**
     * A new group, created on the service by join().
     */
    public Group getGroup() {
        return new Group(this, null);
    }

    public Group getGroup(String groupId) {
        synchronized (groups) {
            Group g = groups.get(groupId);
            if (g == null) {
                g = new Group(this, groupId);
                groups.put(groupId, g);
            }
            return g;
        }
    }

    void keepGroup(Group g) {
        synchronized (groups) {
            if (!groups.containsKey(g.groupId)) {
                groups.put(g.groupId, g);
            }
        }
    }

    public AVHistoryMessageQuery getHistoryMessageQuery() {
        return new AVHistoryMessageQuery(selfId, null, false);
    }
}
