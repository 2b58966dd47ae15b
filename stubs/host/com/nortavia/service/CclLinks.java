/*
 * Part of the stand-in for the native library libccl (ShadowEmbedCCL, ShadowEmbedCCL2): its TCP
 * links to the device stand-in's ccl port, one JSON line a command each way {"ch", "cmd", "seq",
 * "m": {key: Base64 of the bytes}}, and its discovery probe (getRemoteIpMac) to the device's
 * discovery port, which the setting com.nortavia.disc ("host:port") names.
 */
package com.nortavia.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

abstract class CclLinks {
	private final Map<String, Socket> links = new HashMap<String, Socket>();

	abstract void connected(String sid);

	abstract void received(String sid, short channel, int cmd, int seq, HashMap<String, byte[]> m);

	abstract void error(String sid, int code);

	/** 0, and the link is made in the background (connected or error); -101 if sid has a link. */
	synchronized int connect(final String sid, final String ip, final int port) {
		if (links.containsKey(sid)) {
			return -101;
		}
		final Socket s = new Socket();
		links.put(sid, s);
		new Thread(new Runnable() {
			public void run() {
				read(sid, ip, port, s);
			}
		}, "ccl " + sid).start();
		return 0;
	}

	synchronized int close(String sid) {
		Socket s = links.remove(sid);
		try {
			if (s != null) {
				s.close();
			}
		} catch (Exception e) {
		}
		return 0;
	}

	synchronized void closeAll() {
		for (String sid : links.keySet().toArray(new String[0])) {
			close(sid);
		}
	}

	int send(String sid, short channel, int cmd, int seq, HashMap<String, byte[]> m) {
		Socket s;
		synchronized (this) {
			s = links.get(sid);
		}
		if (s == null || !s.isConnected()) {
			return -103;
		}
		try {
			JSONObject vals = new JSONObject();
			for (Map.Entry<String, byte[]> e : m.entrySet()) {
				vals.put(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
			}
			String line = new JSONObject().put("ch", channel).put("cmd", cmd).put("seq", seq).put("m", vals) + "\n";
			synchronized (s) {
				s.getOutputStream().write(line.getBytes("UTF-8"));
			}
			return 0;
		} catch (Exception e) {
			return -103;
		}
	}

	private void read(String sid, String ip, int port, Socket s) {
		int code = -103;
		try {
			s.connect(new InetSocketAddress(ip, port), 3000);
			connected(sid);
			code = -1;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String l;
			while ((l = in.readLine()) != null) {
				JSONObject o = new JSONObject(l);
				JSONObject vals = o.getJSONObject("m");
				HashMap<String, byte[]> m = new HashMap<String, byte[]>();
				for (Iterator<String> k = vals.keys(); k.hasNext();) {
					String key = k.next();
					m.put(key, Base64.getDecoder().decode(vals.getString(key)));
				}
				received(sid, (short) o.getInt("ch"), o.getInt("cmd"), o.getInt("seq"), m);
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			if (links.get(sid) != s) {
				return;
			}
			links.remove(sid);
		}
		error(sid, code);
	}

	/** The first answer "ip,MAC,name" to the discovery datagram, null when none comes within 1 s. */
	static String probe() {
		String[] hp = System.getProperty("com.nortavia.disc", "").split(":");
		if (hp.length != 2) {
			return null;
		}
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			s.setSoTimeout(1000);
			byte[] q = "HF-A11ASSISTHREAD".getBytes("UTF-8");
			s.send(new DatagramPacket(q, q.length, InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
			DatagramPacket p = new DatagramPacket(new byte[256], 256);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
