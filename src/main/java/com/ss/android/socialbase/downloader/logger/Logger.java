/*
 * Sends debug lines to the platform log only while the process-wide flag is on; the flag is
 * volatile, so every thread sees a change at once.
 */
package com.ss.android.socialbase.downloader.logger;

import android.util.Log;

public class Logger {
    private static volatile boolean debug;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
