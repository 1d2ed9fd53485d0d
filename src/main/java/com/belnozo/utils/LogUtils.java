/*
 * Wraps android.util.Log so every message goes out under the single tag SystemUpdate, prefixed
 * with the caller's sub-tag in brackets. For example, subTag Updater and message done are logged
 * as "[Updater] done".
 */
package com.belnozo.utils;

import android.util.Log;

public final class LogUtils {
    /**
     * A compile-time switch that only debugLog checks. While it is true, debug messages are always
     * emitted. Info and error logs ignore it.
     */
    private static final Boolean DBG = true;

    /**
     * <i>'I'</i> Level log
     * 
     * @param subTag Part of the application where the log comes from
     * @param message Message
     */
    public static void infoLog(String subTag, String message) {
        Log.i("SystemUpdate", "[" + subTag + "] " + message);
    }

    /**
     * Debug log
     * 
     * @param subTag Part of the application where the log comes from
     * @param message Message
     */
    public static void debugLog(String subTag, String message) {
        if (DBG) {
            Log.d("SystemUpdate", "[" + subTag + "] " + message);
        }
    }

    /**
     * <i>'E'</i> Level log
     * 
     * @param subTag Part of the application where the log comes from
     * @param message Message
     */
    public static void errorLog(String subTag, String message) {
        Log.e("SystemUpdate", "[" + subTag + "] " + message);
    }
}
