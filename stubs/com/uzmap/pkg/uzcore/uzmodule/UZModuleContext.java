/*
 * Stand-in for the uzmap host engine's call context: the JSON parameters a page passed to a module
 * method, and the page's callback. Every result goes to the host's Receiver; once a result is
 * delivered with delete=true the callback takes no more.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {
	/** The host's side of the page callback. */
	public interface Receiver {
		void callback(boolean success, JSONObject ret, JSONObject err, String text);
	}

	private final JSONObject params;
	private final Context context;
	private final Receiver receiver;
	private boolean deleted;

	public UZModuleContext(JSONObject params, Context context, Receiver receiver) {
		this.params = params == null ? new JSONObject() : params;
		this.context = context;
		this.receiver = receiver;
	}

	public JSONObject get() {
		return params;
	}

	public Context getContext() {
		return context;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String fallback) {
		return params.optString(name, fallback);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return params.optInt(name, fallback);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return params.optBoolean(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean delete) {
		deliver(true, ret, null, null, delete);
	}

	public void success(String ret, boolean isJson, boolean delete) {
		if (isJson) {
			try {
				deliver(true, new JSONObject(ret), null, null, delete);
				return;
			} catch (JSONException e) {
				// not JSON after all: handed on as text
			}
		}
		deliver(true, null, null, ret, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		deliver(false, ret, err, null, delete);
	}

	private synchronized void deliver(boolean success, JSONObject ret, JSONObject err, String text, boolean delete) {
		if (deleted) {
			return;
		}
		deleted = delete;
		receiver.callback(success, ret, err, text);
	}
}
