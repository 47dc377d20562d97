// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: reported through
// onError when a session that is not open is asked to send.
package com.avos.avoscloud;

public class SessionPausedException extends Exception {
    public SessionPausedException(String message) {
        super(message);
    }
}
