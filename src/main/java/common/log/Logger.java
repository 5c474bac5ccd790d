/*
 * Thin static wrapper over android.util.Log that writes every message under one tag at error,
 * warning, debug or info level.
 */
package common.log;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: messages and caught exceptions go to the system log under one tag. The
 * one-argument Throwable methods also serve as Rx error handlers (Logger::error).
 */
public final class Logger {

    private static final String TAG = "app";

    private Logger() {
    }

    public static void error(Throwable error) {
        // String.valueOf turns a Throwable without a message into the text "null". A null
        // Throwable throws NullPointerException here.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void warn(Throwable error) {
        Log.w(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void debug(Throwable error) {
        Log.d(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /** A message built with String.format from the format and its arguments. */
    public static void debug(String format, Object... args) {
        // Locale.ROOT keeps numbers formatted the same whatever the device locale is.
        Log.d(TAG, String.format(Locale.ROOT, format, args));
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
