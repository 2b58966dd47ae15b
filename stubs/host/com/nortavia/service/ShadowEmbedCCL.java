/*
 * Stand-in for the native library libccl as EmbedCCL uses it: Robolectric runs these methods in
 * place of EmbedCCL's native ones. Links go to the device stand-in's ccl port (CclLinks).
 */
package com.nortavia.service;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = EmbedCCL.class, isInAndroidSdk = false)
public class ShadowEmbedCCL {
	@RealObject
	private EmbedCCL real;

	private final CclLinks links = new CclLinks() {
		void connected(String sid) {
			real.onRecvConnSuccess(sid);
		}

		void received(String sid, short channel, int cmd, int seq, HashMap<String, byte[]> m) {
			real.onRecvdCommand(sid, channel, cmd, seq, m);
		}

		void error(String sid, int code) {
			real.onError(sid, code);
		}
	};

	@Implementation
	protected int init(int maxNum, String name) {
		return 0;
	}

	@Implementation
	protected int uninit() {
		links.closeAll();
		return 0;
	}

	@Implementation
	protected int createConnection(int type, String sid, String ip, short port) {
		return links.connect(sid, ip, port);
	}

	@Implementation
	protected int deleteConnection(String sid) {
		return links.close(sid);
	}

	@Implementation
	protected int sendUserCommand(String sid, short channel, int cmd, int seq, HashMap<String, byte[]> m) {
		return links.send(sid, channel, cmd, seq, m);
	}
}
