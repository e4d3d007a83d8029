/*
 * Keeps a volatile foreground flag that callers set through activityResumed and clear through
 * activityPaused.
 */
package com.zalrevex.alfamobileassistant;

import android.app.Application;

public class MyApplication extends Application {

    private static volatile boolean activityVisible = false;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
