/*
 * Thin wrappers over Log.w: one takes the caller's tag, the other logs a throwable under
 * LogHelper.
 */
package com.nortavia.utils;

import android.util.Log;

public class LogHelper {

	private static final String TAG = "LogHelper";

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);
	}
}
