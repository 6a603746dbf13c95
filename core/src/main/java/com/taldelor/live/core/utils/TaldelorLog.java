/*
 * Sends debug and error lines to android.util.Log only while init(true) is in effect; init(false)
 * silences them again.
 */
package com.taldelor.live.core.utils;

import android.util.Log;

/**
 * The SDK's debug log: silent until init(true).
 */
public class TaldelorLog {
    /**
     * A plain static flag that defaults to false, so nothing is logged before init.
     */
    private static boolean enabled;

    public static void init(boolean debug) {
        enabled = debug;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
