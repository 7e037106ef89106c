/*
 * Sends debug messages to logcat under one shared tag, XLog.
 */
package cn.calnovo.sj.util;

import android.util.Log;

public class XLog {

    private static final String TAG = "XLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

}
