/*
 * Stand-in for the uzmap host engine's entrance activity: it shows the engine's web view, gives
 * the launch intent's extras to the app as JSON text and hands activity results back to the module
 * that started the activity.
 */
package com.uzmap.pkg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;

public class EntranceActivity extends Activity {
	private UZWebView webView;
	private UZModule resultModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new UZWebView(this);
		setContentView(webView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	public UZWebView getWebView() {
		return webView;
	}

	/** The launch intent's extras as JSON text, "" when there are none. */
	public String getAppParam() {
		Bundle extras = getIntent() == null ? null : getIntent().getExtras();
		if (extras == null || extras.isEmpty()) {
			return "";
		}
		JSONObject json = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				json.put(key, JSONObject.wrap(extras.get(key)));
			}
		} catch (Exception e) {
			return "";
		}
		return json.toString();
	}

	public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
		resultModule = module;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UZModule module = resultModule;
		resultModule = null;
		if (module != null) {
			module.onActivityResult(requestCode, resultCode, data);
		}
	}
}
