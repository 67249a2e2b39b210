package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Static log calls over android.util.Log. The short names (d, e, w, v) and the long ones log the
 * same; DEBUG and DEBUG_MODE turn on the debug drawing of blocks and clickable areas.
 */
public final class Logger {

	public static boolean DEBUG = false;
	public static boolean DEBUG_MODE = false;

	private Logger() {
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void d(String tag, String message) {
		debug(tag, message);
	}

	public static void log(String tag, String message) {
		debug(tag, message);
	}

	public static void v(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message, Throwable t) {
		Log.w(tag, String.valueOf(message), t);
	}

	public static void w(String tag, String message) {
		warn(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void error(String tag, String message, Throwable t) {
		Log.e(tag, String.valueOf(message), t);
	}

	public static void e(String tag, String message) {
		error(tag, message);
	}

	public static void e(String tag, String message, Throwable t) {
		error(tag, message, t);
	}

	public static void logException(String tag, String message, Throwable t) {
		error(tag, message, t);
	}

	public static void exception(String tag, String message, Throwable t) {
		error(tag, message, t);
	}
}
