// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: a message read
// back from the service's history.
package com.avos.avoscloud;

public class AVHistoryMessage extends AVMessage {
    private static final long serialVersionUID = 1L;
}
