// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: analytics calls
// only go to the log.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

/**
 * Unlike the SDK, nothing reaches a service; events are only logged, and only after
 * setDebugLogEnabled(true).
 */
public class AVAnalytics {
    private static final String TAG = "AVAnalytics";

    public static void enableCrashReport(Context context, boolean enable) {
        AVOSCloud.keepContext(context);
        log("crash report " + (enable ? "on" : "off"));
    }

    public static void onResume(Context context) {
        log("resume " + name(context));
    }

    public static void onPause(Context context) {
        log("pause " + name(context));
    }

    public static void onError(Context context, String message) {
        log("error in " + name(context) + ": " + message);
    }

    public static void onFragmentStart(String pageName) {
        log("fragment start " + pageName);
    }

    public static void onFragmentEnd(String pageName) {
        log("fragment end " + pageName);
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getName();
    }

    private static void log(String message) {
        if (AVOSCloud.debugLogEnabled) {
            Log.d(TAG, message);
        }
    }
}
