// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: a realtime chat
// message. The body is the app's own JSON string; the service fills in the sender and the time.
package com.avos.avoscloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AVMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private String fromPeerId;
    private List<String> toPeerIds;
    private String groupId;
    private long timestamp;

    public AVMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromPeerId() {
        return fromPeerId;
    }

    public void setFromPeerId(String fromPeerId) {
        this.fromPeerId = fromPeerId;
    }

    public List<String> getToPeerIds() {
        return toPeerIds;
    }

    public void setToPeerIds(List<String> toPeerIds) {
        this.toPeerIds = toPeerIds == null ? null : new ArrayList<String>(toPeerIds);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Copies every field into the given message; used for the copies the service hands out.
     */
    <M extends AVMessage> M copyTo(M m) {
        m.setMessage(message);
        m.setFromPeerId(fromPeerId);
        m.setToPeerIds(toPeerIds);
        m.setGroupId(groupId);
        m.setTimestamp(timestamp);
        return m;
    }
}
