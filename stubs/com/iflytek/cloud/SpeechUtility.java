// Stand-in for the speech SDK's entry point: nothing to set up, it only logs the call.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		Log.i("SpeechUtility", "speech stand-in on: " + params);
		return new SpeechUtility();
	}
}
