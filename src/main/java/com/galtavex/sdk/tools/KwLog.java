/*
 * Log wrappers gated by two flags. logEnabled starts false and only disableLog writes it, so
 * output appears only after enableForceLog, and disableLog cannot switch forced logging off.
 */
package com.galtavex.sdk.tools;

import android.util.Log;

public final class KwLog {
    private static boolean logEnabled;
    private static boolean forceLogEnabled;

    public static void enableForceLog() {
        KwLog.forceLogEnabled = true;
    }

    public static void logDebug(String msg) {
        if (isLogEnabled()) {
            logDebug("KWLog", msg);
        }
    }

    public static void logDebug(String tag, Object msg) {
        if (isLogEnabled()) {
            // String.valueOf prints a null message as "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void disableLog() {
        logEnabled = false;
    }

    public static void logError(String tag, Object msg) {
        if (KwLog.isLogEnabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static boolean isLogEnabled() {
        return logEnabled || forceLogEnabled;
    }

}
