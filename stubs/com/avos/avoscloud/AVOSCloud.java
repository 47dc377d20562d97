// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: start-up of the
// in-process chat, push and object service. No network is used.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AVOSCloud {

    static volatile Context applicationContext;
    static volatile boolean debugLogEnabled = false;

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    /**
     * Remembers a context handed to any SDK call, for when initialize has not run yet.
     */
    static void keepContext(Context context) {
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Work the cloud service would do after the caller returns: runs later on the main thread.
     */
    static void runOnMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
