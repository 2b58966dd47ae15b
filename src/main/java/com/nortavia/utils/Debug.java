/*
 * Logs a throwable as a warning under the tag Debug; JsonParser reports parse failures this way.
 */
package com.nortavia.utils;

import android.util.Log;

public class Debug {

	private static final String TAG = "Debug";

	public static void warning(Throwable tr) {
		Log.w(TAG, tr);
	}
}
