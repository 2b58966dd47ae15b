// Stand-in for the sound-token library's logger.
package com.libra.sinvoice;

import android.util.Log;

public class LogHelper {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
