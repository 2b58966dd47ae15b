// Stand-in for the crash-report SDK: there is no report server, it only logs that it is on.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
	public static void initCrashReport(Context context, String appId, boolean debug) {
		Log.i("CrashReport", "crash-report stand-in on: " + appId + (debug ? " (debug)" : ""));
	}
}
