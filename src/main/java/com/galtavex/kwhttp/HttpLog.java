/*
 * Sends debug-level messages to the Android log only while the static switch set by enable() and
 * cleared by disable() is on; non-String messages go through String.valueOf, so null logs as
 * "null".
 */
package com.galtavex.kwhttp;

import android.util.Log;

/**
 * 记录Log日志
 */
public final class HttpLog {
    private static boolean enabled;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void log(String label, Object message){
        if (enabled) {
            if(message instanceof String) {
                Log.d(label, (String) message);
            } else {
                Log.d(label, String.valueOf(message));
            }
        }
    }
}
