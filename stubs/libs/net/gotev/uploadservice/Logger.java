/*
 * Replacement for android-upload-service's Logger (that library is served only against the old
 * support library): writes to android.util.Log.
 */
package net.gotev.uploadservice;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
