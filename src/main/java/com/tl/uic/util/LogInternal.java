/*
 * Writes library errors, with their stack traces, to Android's log at error level under the tag
 * UICAndroid.
 */
package com.tl.uic.util;

import android.util.Log;

/**
 * The library's error log.
 */
public final class LogInternal {

    private LogInternal() {
    }

    public static void logException(Exception exception, String message) {
        Log.e("UICAndroid", message, exception);
    }
}
