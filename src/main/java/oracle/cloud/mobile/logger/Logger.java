/*
 * Passes messages to android.util.Log under one shared switch that every method checks before
 * logging; the private constructor keeps the class static-only.
 */
package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Logging of the library over {@link android.util.Log}. {@link #disableLog()} silences every
 * method until {@link #enableLog()} is called.
 */
public final class Logger {

    /**
     * Volatile, so a switch made on one thread is seen by logging calls on others; logging starts
     * on.
     */
    private static volatile boolean logEnabled = true;

    private Logger() {}

    public static void enableLog() {
        logEnabled = true;
    }

    public static void disableLog() {
        logEnabled = false;
    }

    public static void debug(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable throwable) {
        if (logEnabled) {
            Log.e(tag, msg, throwable);
        }
    }
}
