/*
 * Static helper around the AVOS SessionManager for the current user. It gets the session kept for
 * the user's id and uses it to open, close, create, look up and quit groups. It also holds a
 * paused flag that AVOSChatMessageReceiver updates from session callbacks.
 */
package com.velvivo.message;

import com.avos.avoscloud.Group;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.velvivo.VelvivoApp;

import java.util.LinkedList;

public class AVOSSessionManager {

    /**
     * Starts true before any session opens. sessionOpen, called on open and resume, sets it false,
     * and sessionPause sets it true.
     */
    private static boolean isSessionPause = true;

    public static Session getSession() {
        String userId = String.valueOf(VelvivoApp.getCurrentUserId());
        // Each call looks the session up again by the current user id, so after the user changes,
        // the methods below act on the new user's session.
        Session session = SessionManager.getInstance(userId);
        return session;
    }

    public static void openSession() {
        Session session = getSession();
        if (!session.isOpen()) {
            // The session is opened with an empty peer list, so no peers are watched from the
            // start.
            session.open(new LinkedList<String>());
        }
    }

    public static Group createGroup() {
        Group g = getSession().getGroup();
        // A group taken from the session without an id is joined at once, then returned.
        g.join();
        return g;
    }

    public static void quitGroup(String groupId) {
        Group g = getSession().getGroup(groupId);
        g.quit();
    }

    public static void closeSession() {
        Session session = getSession();
        session.close();
    }

    public static boolean isSessionPause() {
        return isSessionPause;
    }

    public static void sessionPause() {
        isSessionPause = true;
    }

    public static void sessionOpen() {
        isSessionPause = false;
    }

    public static Group getGroup(String groupId) {
        Group group = SessionManager.getInstance(String.valueOf(VelvivoApp.getCurrentUserId())).getGroup(groupId);
        return group;
    }
}
