/*
 * Stand-in for the native library libNLayer: the client of the message server. Robolectric runs
 * these methods in place of NLayer's native ones.
 */
package com.nortavia.service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NLayer.class, isInAndroidSdk = false)
public class ShadowNLayer {
	@Implementation
	protected static void init(int type) {
	}

	@Implementation
	protected static int onLine(String host, int port, String pn, String sec, String cid, String tk, String ud) {
		return -1;
	}

	@Implementation
	protected static void offLine(int state) {
	}

	@Implementation
	protected static int send(int fid, String buf) {
		return -1;
	}

	@Implementation
	protected static String proc(int fid, String buf) {
		return "{}";
	}

	@Implementation
	protected static int send2(int fid, String buf) {
		return -1;
	}
}
