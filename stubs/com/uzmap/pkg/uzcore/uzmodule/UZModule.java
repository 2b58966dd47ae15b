/*
 * Stand-in for the uzmap host engine's module base class: a module is created for a web view and
 * its jsmethod_<name> methods are called by the host with a UZModuleContext.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	protected Activity mContext;

	public UZModule(UZWebView webView) {
		mContext = (Activity) webView.getContext();
	}

	public Context getContext() {
		return mContext;
	}

	public void runOnUiThread(Runnable action) {
		mContext.runOnUiThread(action);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		if (mContext instanceof EntranceActivity) {
			((EntranceActivity) mContext).startActivityForResult(this, intent, requestCode);
		} else {
			mContext.startActivityForResult(intent, requestCode);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onClean() {
	}
}
