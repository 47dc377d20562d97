// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: its debug loggers,
// written by the app as LogUtil.log.d(...) and LogUtil.avlog.d(...).
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {

    public static class log {
        public static void d(String message) {
            d("AVOS", message);
        }

        public static void d(String tag, String message) {
            if (AVOSCloud.debugLogEnabled) {
                Log.d(tag, String.valueOf(message));
            }
        }
    }

    public static class avlog {
        public static void d(String message) {
            if (AVOSCloud.debugLogEnabled) {
                Log.d("avlog", String.valueOf(message));
            }
        }
    }
}
