// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). Analytics is not
// rebuilt: calls are only written to the log when debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void reportError(Context context, Throwable error) {
        if (debugMode) {
            Log.d(TAG, "reportError", error);
        }
    }
}
