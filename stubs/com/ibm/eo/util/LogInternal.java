// Stand-in for the core library's logger: writes to Android's log.
package com.ibm.eo.util;

import android.util.Log;

public final class LogInternal {
    private static final String TAG = "EOCore";

    private LogInternal() {
    }

    public static void log(String message) {
        log(message, Log.DEBUG);
    }

    /**
     * @param level an android.util.Log priority, e.g. 4 for INFO
     */
    public static void log(String message, int level) {
        Log.println(level, TAG, message);
    }

    public static void logException(String moduleName, Exception exception) {
        Log.e(TAG, moduleName + ": " + exception.getMessage(), exception);
    }
}
