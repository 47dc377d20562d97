// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: reads the
// messages the in-process service has stored for one peer or one group.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

public class AVHistoryMessageQuery {
    private final String peerId;
    private final String groupId;
    private final boolean ofGroup;
    private int limit = 0;
    private long timestamp = 0;

    AVHistoryMessageQuery(String peerId, String groupId, boolean ofGroup) {
        this.peerId = peerId;
        this.groupId = groupId;
        this.ofGroup = ofGroup;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Only messages newer than this time (ms) are returned.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Synchronous. For a session: the single-chat messages the peer sent or was sent; for a group:
     * the group's messages. Newest first, at most the limit (when one is set).
     */
    public List<AVHistoryMessage> find() throws AVException {
        if (ofGroup && groupId == null) {
            return new ArrayList<AVHistoryMessage>();
        }
        return RealtimeServer.history(peerId, groupId, timestamp, limit);
    }
}
