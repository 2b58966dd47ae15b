/*
 * Stand-in for the native library libNLayer: the client of the message server (standin.MessageServer,
 * one JSON object a line). Robolectric runs these methods in place of NLayer's native ones.
 * send/send2 return the request id and the reply comes back through NLayer.recv/recv2 with it;
 * proc waits for its reply; pushes go to recv (NETWORK), recv2 (SYSTEM) or notice (NATIVE); a
 * connection the server drops calls NLayer.error.
 */
package com.nortavia.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = NLayer.class, isInAndroidSdk = false)
public class ShadowNLayer {
	private static final String OFFLINE = "{\"error\":\"not online\",\"code\":1}";
	private static Socket socket;
	private static PrintWriter out;
	private static int ids;
	private static final Map<Integer, BlockingQueue<String>> waiting = new ConcurrentHashMap<>();

	@Implementation
	protected static void init(int type) {
	}

	/** Connects to host:port and logs in with cid and token; 0 when logged in. */
	@Implementation
	protected static int onLine(String host, int port, String pn, String sec, String cid, String tk, String ud) {
		close();
		try {
			final Socket s = new Socket(host, port);
			final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			w.println(new JSONObject().put("cmd", 0).put("CID", cid).put("TK", tk).put("PN", pn));
			int rc = new JSONObject(in.readLine()).getInt("rc");
			if (rc != 0) {
				s.close();
				return rc;
			}
			synchronized (ShadowNLayer.class) {
				socket = s;
				out = w;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					read(s, in);
				}
			}, "NLayer");
			t.setDaemon(true);
			t.start();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static void offLine(int state) {
		close();
	}

	@Implementation
	protected static int send(int fid, String buf) {
		return write(fid, NLayer.MsgType.NETWORK, buf, null);
	}

	@Implementation
	protected static int send2(int fid, String buf) {
		return write(fid, NLayer.MsgType.SYSTEM, buf, null);
	}

	@Implementation
	protected static String proc(int fid, String buf) {
		BlockingQueue<String> q = new ArrayBlockingQueue<>(1);
		int id = write(fid, NLayer.MsgType.NATIVE, buf, q);
		try {
			String r = id < 0 ? OFFLINE : q.poll(30, TimeUnit.SECONDS);
			return r == null ? "{\"error\":\"timeout\",\"code\":2}" : r;
		} catch (InterruptedException e) {
			return OFFLINE;
		} finally {
			waiting.remove(id);
		}
	}

	private static synchronized int write(int fid, int ch, String buf, BlockingQueue<String> reply) {
		if (out == null) {
			return -1;
		}
		int id = ++ids;
		if (reply != null) {
			waiting.put(id, reply);
		}
		try {
			out.println(new JSONObject().put("cmd", fid).put("id", id).put("ch", ch).put("data", buf));
		} catch (Exception e) {
			return -1;
		}
		return id;
	}

	private static void read(Socket s, BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject m = new JSONObject(line);
				int cmd = m.getInt("cmd"), id = m.optInt("id"), ch = m.optInt("ch");
				String data = m.optString("data", "{}");
				BlockingQueue<String> q = id > 0 ? waiting.get(id) : null;
				if (q != null) {
					q.offer(data);
				} else if (ch == NLayer.MsgType.NETWORK) {
					NLayer.recv(cmd, id, data);
				} else if (ch == NLayer.MsgType.SYSTEM) {
					NLayer.recv2(cmd, id, data);
				} else {
					NLayer.notice(cmd, data);
				}
			}
		} catch (Exception e) {
			// the connection is gone
		}
		synchronized (ShadowNLayer.class) {
			if (socket != s) {
				return; // closed by offLine
			}
			close();
		}
		NLayer.error(NLayer.ERR_NO_NETWORK, "connection lost");
	}

	private static synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		out = null;
		for (BlockingQueue<String> q : waiting.values()) {
			q.offer(OFFLINE);
		}
	}

	/**
	 * A new start of the app is a new process: no session, no requests or listeners, no bound
	 * MsgLayer (Robolectric keeps static fields from one test to the next).
	 */
	public static void reset() {
		close();
		NLayer.curr_login_cid = null;
		NLayer.clearMsgLsn();
		ReflectionHelpers.setStaticField(MsgLayer.class, "ml", null);
	}
}
