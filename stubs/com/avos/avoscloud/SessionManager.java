// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: hands out the one
// Session per peer id of the in-process realtime service.
package com.avos.avoscloud;

public class SessionManager {

    /**
     * The session of a peer on this device: its events go to the app's receivers.
     */
    public static Session getInstance(String selfId) {
        return RealtimeServer.session(selfId);
    }

    /**
     * The session of a peer on another device, as the service sees it (for tests and runs that play
     * the other side of a chat): it can open, send, join, invite and kick, and what it is sent is
     * kept in the history, but none of its own events reach this app.
     */
    public static Session getRemoteInstance(String selfId) {
        return RealtimeServer.remoteSession(selfId);
    }
}
