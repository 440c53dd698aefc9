/*
 * Static log wrapper for the SDK. Verbose and debug output depend on a flag read once; errors
 * always print.
 */
package com.ss.union.gamecommon.util;

import android.util.Log;

/**
 * The SDK's log; verbose and debug lines are written only in debug mode.
 */
public class LogUtils {
    /**
     * Evaluated once at class load, so changing the LightGame log level later has no effect until
     * the process restarts.
     */
    private static boolean debug = Log.isLoggable("LightGame", Log.DEBUG);

    public static boolean isDebug() {
        return debug;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    /**
     * Alias for d, with the same debug-only rule.
     */
    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Errors are written whether or not debug is on.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
