/*
 * Stand-in for the uzmap host engine's web view: a plain WebView that modules are created for and
 * that native views can be laid over. It renders no page of the engine.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {
	public UZWebView(Context context) {
		super(context);
	}
}
