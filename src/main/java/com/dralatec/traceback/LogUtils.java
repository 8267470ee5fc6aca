/*
 * Thin wrappers over android.util.Log; the error variants log at error level, one of them with the
 * throwable's stack trace, and LogDebug logs at debug level.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
