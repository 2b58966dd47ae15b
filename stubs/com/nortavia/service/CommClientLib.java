// Stand-in for the P2P library's Java class: one loopback TCP link to the device stand-in
// (system property com.nortavia.p2p, "host:port"), one JSON object per line each way.
package com.nortavia.service;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Lines sent: {"t":"hello","pid"} on enableP2p, then {"t":"br"|"nobr"|"online"|"offline"|"advertise"|
 * "unadvertise"|"query"|"respquery"|"stopquery"|"conn"|"disc"|"cmd"|"lua"|"file", ...}.
 * Lines taken: {"t":"br","from","cmd","data"} -> onRecvdBroadcast (while br is on);
 * {"t":"connok","peer"} -> onRecvConnSuccess; {"t":"connreq","peer"} -> onRecvConnReq;
 * {"t":"cmd","peer","type","id","data"} -> onRecvdCommand; {"t":"lua","id","data"} ->
 * onLuacallComplete; {"t":"err","peer","code"} -> onError. A lost link gives onError(peer, -1).
 */
public class CommClientLib {
	private String pid;
	private P2PCallbackInterface callback;
	private Socket socket;
	private Writer out;
	private volatile boolean broadcast;

	public int initLib(int devType, String did, P2PCallbackInterface callback, Context context) {
		this.pid = did;
		this.callback = callback;
		return 0;
	}

	public int uninit() {
		return disableP2p();
	}

	public synchronized int enableP2p() {
		if (socket != null) {
			return 0;
		}
		String[] hp = System.getProperty("com.nortavia.p2p", "").split(":");
		try {
			final Socket s = new Socket();
			s.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 3000);
			socket = s;
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			new Thread(new Runnable() {
				public void run() {
					read(s);
				}
			}).start();
		} catch (Exception e) {
			callback.onError("", -1);
			return -1;
		}
		return send(line("hello"));
	}

	public synchronized int disableP2p() {
		broadcast = false;
		if (socket == null) {
			return 0;
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
		socket = null;
		out = null;
		return 0;
	}

	public int onLine(HashMap<String, String> setting) {
		return send(line("online", "data", new JSONObject(setting)));
	}

	public int offLine() {
		return send(line("offline"));
	}

	public int enableRecvBrCapability() {
		broadcast = true;
		return send(line("br"));
	}

	public int disableRecvBrCapability() {
		broadcast = false;
		return send(line("nobr"));
	}

	public int advertiseMe() {
		return send(line("advertise"));
	}

	public int stopAdvertiseMe() {
		return send(line("unadvertise"));
	}

	public int createConnection(int connType, String targetPeerId) {
		return send(line("conn", "peer", targetPeerId, "type", connType));
	}

	public int deleteConnection(String targetPeerId) {
		return send(line("disc", "peer", targetPeerId));
	}

	public int sendFile(String targetPeerId, String filePath) {
		try {
			byte[] data = Files.readAllBytes(new File(filePath).toPath());
			return send(line("file", "peer", targetPeerId, "name", new File(filePath).getName(),
					"data", Base64.encodeToString(data, Base64.NO_WRAP)));
		} catch (Exception e) {
			return -1;
		}
	}

	public int queryPeers(Map<String, String> queryContent) {
		return send(line("query", "data", new JSONObject(queryContent)));
	}

	public int respQueryPeers(Map<String, String> rqstContent) {
		return send(line("respquery", "data", new JSONObject(rqstContent)));
	}

	public int stopQueryPeers() {
		return send(line("stopquery"));
	}

	public int luaSendUserCommand(String dstPeerId, short cmdType, short cmdId, HashMap<String, String> parameter,
			short needReturn, int timeout) {
		return send(line("lua", "peer", dstPeerId, "type", cmdType, "id", cmdId, "data", new JSONObject(parameter)));
	}

	public int sendUserCommand(String dstPeerId, short cmdType, short cmdId, HashMap<String, String> parameter,
			int needReturn, short timeout) {
		return send(line("cmd", "peer", dstPeerId, "type", cmdType, "id", cmdId, "data", new JSONObject(parameter)));
	}

	private JSONObject line(String t, Object... kv) {
		try {
			JSONObject m = new JSONObject().put("t", t).put("pid", pid);
			for (int i = 0; i < kv.length; i += 2) {
				m.put((String) kv[i], kv[i + 1]);
			}
			return m;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized int send(JSONObject msg) {
		if (out == null) {
			return -1;
		}
		try {
			out.write(msg.toString() + "\n");
			out.flush();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String l;
			while ((l = in.readLine()) != null) {
				JSONObject m = new JSONObject(l);
				String t = m.optString("t");
				String peer = m.optString("peer");
				HashMap<String, String> data = map(m.optJSONObject("data"));
				if (t.equals("br") && broadcast) {
					callback.onRecvdBroadcast((short) m.optInt("from"), (short) m.optInt("cmd"), data);
				} else if (t.equals("connok")) {
					callback.onRecvConnSuccess(peer);
				} else if (t.equals("connreq")) {
					callback.onRecvConnReq(peer);
				} else if (t.equals("cmd")) {
					callback.onRecvdCommand(peer, (short) m.optInt("type"), (short) m.optInt("id"), data);
				} else if (t.equals("lua")) {
					callback.onLuacallComplete((short) m.optInt("id"), data);
				} else if (t.equals("err")) {
					callback.onError(peer, m.optInt("code", -1));
				}
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			if (socket != s) {
				return;
			}
			socket = null;
			out = null;
		}
		callback.onError("", -1);
	}

	private static HashMap<String, String> map(JSONObject o) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (o != null) {
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				m.put(k, o.optString(k));
			}
		}
		return m;
	}
}
