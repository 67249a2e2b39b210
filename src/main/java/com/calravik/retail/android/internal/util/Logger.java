package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

/**
 * Log output of the Plot service. log() takes a format with its arguments, a() a plain message.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(Context context, String tag, String format, Object... args) {
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void logError(Context context, String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void a(Context context, String tag, String message) {
        Log.i(tag, message);
    }

    public static void a(Context context, String tag, String message, Throwable error) {
        logError(context, tag, message, error);
    }
}
