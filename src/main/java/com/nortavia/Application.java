/*
 * Extends App, so both services start before this sets the shared Global context and initializes
 * speech and crash reporting; it also holds one Handler that other code can set and fetch.
 */
package com.nortavia;

import android.os.Handler;

import com.iflytek.cloud.SpeechUtility;
import com.nortavia.utils.Global;
import com.tencent.bugly.crashreport.CrashReport;

public class Application extends App {

	private Handler handler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Global.CONTEXTE = getApplicationContext();
		SpeechUtility.createUtility(Global.CONTEXTE, "appid=" + "IFLYTEK_APP_ID");
		CrashReport.initCrashReport(Global.CONTEXTE, "BUGLY_APP_ID", false);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return this.handler;
	}
	
	
}
