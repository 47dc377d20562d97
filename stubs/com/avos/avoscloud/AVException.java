// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: the checked
// error of its cloud calls.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(String message) {
        super(message);
    }
}
