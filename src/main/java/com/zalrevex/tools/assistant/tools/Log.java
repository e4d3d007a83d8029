/*
 * Prints lines tagged as letter, slash and tag, such as "D/Net: ok". Debug and info go to standard
 * output, errors go to standard error with an optional stack trace.
 */
package com.zalrevex.tools.assistant.tools;

public class Log {

    public static void logDebug(String tag, String msg) {
        System.out.println("D/" + tag + ": " + msg);
    }

    public static void logInfo(String tag, String msg) {
        System.out.println("I/" + tag + ": " + msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        System.err.println("E/" + tag + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
