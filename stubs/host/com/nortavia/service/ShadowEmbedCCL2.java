/*
 * Stand-in for the native library libccl as EmbedCCL2 uses it: Robolectric runs these methods in
 * place of EmbedCCL2's native ones. Links go to the device stand-in's ccl port and
 * getRemoteIpMac asks the device's discovery port (CclLinks).
 */
package com.nortavia.service;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = EmbedCCL2.class, isInAndroidSdk = false)
public class ShadowEmbedCCL2 {
	@RealObject
	private EmbedCCL2 real;

	private final CclLinks links = new CclLinks() {
		void connected(String sid) {
			real.onRecvConnSuccess(sid);
		}

		void received(String sid, short channel, int cmd, int seq, HashMap<String, byte[]> m) {
			real.onRecvdCommand(sid, channel, cmd, m);
		}

		void error(String sid, int code) {
			real.onError(sid, code);
		}
	};

	@Implementation
	protected int init(int type, String name) {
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
	protected String getRemoteIpMac() {
		return CclLinks.probe();
	}

	@Implementation
	protected int sendUserCommand(String sid, short channel, int cmd, HashMap<String, byte[]> m) {
		return links.send(sid, channel, cmd, 0, m);
	}
}
