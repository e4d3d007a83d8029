/*
 * Sends log lines to android.util.Log. Debug lines pass only when debugEnabled is true or the
 * logo-click switch is on, while info and error lines always pass.
 */
package com.zalrevex.alfamobileassistant.Logging;

import android.util.Log;

import com.zalrevex.alfamobileassistant.Globals.Globals;

public class Logger {

    public static void logDebug(String tag, String msg) {
        if (Boolean.TRUE.equals(Globals.debugEnabled) || Globals.debugLogFromLogoClick) {
            Log.d(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
