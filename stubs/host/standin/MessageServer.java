/*
 * Stand-in for the account server, the file store and the message server the app talks to
 * (through TL.hosts, the storage SDK and the native NLayer library): one in-process server on
 * loopback, free ports, accounts and the family room from accounts.json.
 * HTTP: dev.reg, usr.auth, PUT/GET <key>.fs, GET of any other file in its folder.
 * TCP, one JSON object a line: login {cmd:0, CID, TK, PN} -> {cmd:0, rc}; request
 * {cmd, id, ch, data} -> reply {cmd, id, ch, data}; push {cmd, ch, data}. data is JSON text.
 */
package standin;

import com.nortavia.utils.IDs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServer {
	static final int NETWORK = 0, SYSTEM = 1, NATIVE = 2;

	/** Stored and served files. */
	public final File folder;
	private final PrintStream log;
	private final JSONObject data;
	private final JSONObject room;
	private final JSONArray accounts;
	private HttpServer http;
	private ServerSocket tcp;
	private int devs;
	/** Token -> {acc, PN} given out by usr.auth. */
	private final Map<String, JSONObject> tokens = new HashMap<>();
	/** USID -> session of the members online. */
	private final Map<String, Session> online = new HashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final List<JSONObject> favourites = new ArrayList<>();

	/** A member's session: a client on the TCP port, or (out null) one the admin steps act for. */
	class Session {
		final JSONObject acc;
		final String pn;
		final PrintWriter out;

		Session(JSONObject acc, String pn, PrintWriter out) {
			this.acc = acc;
			this.pn = pn;
			this.out = out;
		}

		void push(int cmd, int ch, JSONObject d) throws JSONException {
			if (out != null) {
				send(out, new JSONObject().put("cmd", cmd).put("ch", ch).put("data", d.toString()));
			}
		}
	}

	public MessageServer(File accountsFile, PrintStream log) throws Exception {
		this.log = log;
		folder = Files.createTempDirectory("standin-server").toFile();
		data = new JSONObject(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
		room = data.getJSONObject("room");
		accounts = data.getJSONArray("accounts");
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = tcp.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					}
				} catch (IOException e) {
					// the port is gone
				}
			}
		});
	}

	/** The HTTP base URL, ending in '/'. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin-server");
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			String query = ex.getRequestURI().getRawQuery();
			if ("dev.reg".equals(path)) {
				dec(param(query, "DEE"));
				String dev;
				synchronized (this) {
					dev = "D" + IDs._10_to_36(++devs, 8);
				}
				log.println("server: dev.reg " + dev);
				reply(ex, 200, dev);
			} else if ("usr.auth".equals(path)) {
				reply(ex, 200, enc(auth(new JSONObject(dec(param(query, "data")))).toString()));
			} else if (path.contains("/") || path.startsWith(".")) {
				reply(ex, 404, "");
			} else if ("PUT".equals(ex.getRequestMethod()) && path.endsWith(".fs")) {
				Files.copy(ex.getRequestBody(), new File(folder, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
				reply(ex, 200, "");
			} else if (new File(folder, path).isFile()) {
				File f = new File(folder, path);
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			} else {
				reply(ex, 404, "");
			}
		} catch (RuntimeException | JSONException e) {
			reply(ex, 400, "");
		} finally {
			ex.close();
		}
	}

	private synchronized JSONObject auth(JSONObject p) throws JSONException {
		JSONObject a = account(p.optString("acc"));
		log.println("server: usr.auth " + p.optString("acc") + (a != null && a.getString("pwd").equals(p.optString("pwd")) ? "" : " refused"));
		if (a == null || !a.getString("pwd").equals(p.optString("pwd"))) {
			return new JSONObject().put("error", "账号或密码错误").put("code", 401);
		}
		String tk = UUID.randomUUID().toString();
		tokens.put(tk, new JSONObject().put("acc", a.getString("acc")).put("PN", p.optString("PN")));
		return new JSONObject().put("HOST", "127.0.0.1").put("PORT", tcp.getLocalPort()).put("CID", a.getString("CID"))
				.put("TK", tk).put("UD", a.getString("USID")).put("MODE", p.optInt("MODE"));
	}

	private static String param(String query, String name) {
		for (String kv : query == null ? new String[0] : query.split("&")) {
			if (kv.startsWith(name + "=")) {
				return kv.substring(name.length() + 1);
			}
		}
		throw new IllegalArgumentException("no " + name);
	}

	private static String enc(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String dec(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}

	// ------------------------------------------------------------------ TCP message port

	private void serve(Socket s) {
		Session session = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject m = new JSONObject(line);
				int cmd = m.getInt("cmd");
				if (cmd == 0) {
					session = login(m, out);
					send(out, new JSONObject().put("cmd", 0).put("rc", session == null ? 1 : 0));
				} else if (session != null) {
					JSONObject d;
					try {
						d = command(session, cmd, new JSONObject(m.optString("data", "{}")));
					} catch (RuntimeException | JSONException e) {
						d = new JSONObject().put("error", String.valueOf(e)).put("code", 400);
					}
					send(out, new JSONObject().put("cmd", cmd).put("id", m.getInt("id")).put("ch", m.optInt("ch"))
							.put("data", d.toString()));
				}
			}
		} catch (IOException | JSONException e) {
			// the client went away or spoke no JSON
		}
		try {
			if (session != null) {
				leave(session);
			}
			s.close();
		} catch (IOException | JSONException e) {
		}
	}

	private static void send(PrintWriter out, JSONObject m) {
		synchronized (out) {
			out.println(m);
			out.flush();
		}
	}

	private synchronized Session login(JSONObject m, PrintWriter out) throws JSONException {
		JSONObject t = tokens.get(m.optString("TK"));
		JSONObject a = t == null ? null : account(t.getString("acc"));
		if (a == null || !a.getString("CID").equals(m.optString("CID"))) {
			return null;
		}
		Session s = new Session(a, t.getString("PN"), out);
		join(s);
		return s;
	}

	/** A member comes online: 99 with its USRID to the others. */
	synchronized void join(Session s) throws JSONException {
		online.put(s.acc.getString("USID"), s);
		log.println("server: " + s.acc.getString("acc") + " online");
		pushOthers(s, 99, new JSONObject().put("USRID", s.acc.getString("USRID")));
	}

	/** A member goes offline (only if s is still its session): 98 to the others. */
	synchronized void leave(Session s) throws JSONException {
		if (online.remove(s.acc.getString("USID"), s)) {
			log.println("server: " + s.acc.getString("acc") + " offline");
			pushOthers(s, 98, new JSONObject().put("USRID", s.acc.getString("USRID")));
		}
	}

	private void pushOthers(Session s, int cmd, JSONObject d) throws JSONException {
		for (Session o : online.values()) {
			if (o != s) {
				o.push(cmd, NETWORK, d);
			}
		}
	}

	synchronized JSONObject account(String acc) throws JSONException {
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("acc").equals(acc)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	synchronized JSONObject command(Session s, int cmd, JSONObject p) throws JSONException {
		JSONObject a = s.acc;
		JSONObject r = new JSONObject();
		switch (cmd) {
		case 104:
			return r.put("projectNo", s.pn).put("usid", a.getString("USID")).put("imsi", a.getString("imsi"))
					.put("userId", Long.parseLong(a.getString("USRID"))).put("deviceId", a.getLong("deviceId"))
					.put("clientId", a.getLong("clientId")).put("deviceNo", a.getString("deviceNo"))
					.put("cid", a.getString("CID")).put("projectId", data.getInt("projectId"))
					.put("hostId", data.getInt("hostId"));
		case 357: {
			JSONArray members = new JSONArray();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject m = accounts.getJSONObject(i);
				members.put(new JSONObject().put("USID", m.getString("USID")).put("USRID", m.getString("USRID"))
						.put("FAMILYROLE", m.getString("FAMILYROLE")));
			}
			return r.put("R", members.toString());
		}
		case 387: {
			JSONArray devices = new JSONArray();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject m = accounts.getJSONObject(i);
				String role = m.getString("FAMILYROLE");
				if (rid().equals(p.optString("GROUPID")) && (role.equals("A") || role.equals("B"))) {
					devices.put(new JSONObject().put("USID", m.getString("USID")));
				}
			}
			return r.put("R", devices);
		}
		case 103:
			return r.put("S", online.containsKey(p.optString("ID")) ? "1" : "0");
		case 201:
			return r.put("S", "0").put("MID", say(s, p));
		case 204:
			return r.put("RID", p.optString("RID")).put("data", page(p).toString());
		case 200:
			for (JSONObject m : messages) {
				if (m.getString("MID").equals(p.optString("MID")) && m.getString("RID").equals(p.optString("RID"))) {
					m.put("CSTAT", "2");
					return r.put("S", "0");
				}
			}
			return r.put("S", "1");
		case 358:
			favourites.add(p.put("UID", a.getString("USID")));
			return r.put("S", "0").put("R", "0");
		case 203:
			return r.put("S", "0");
		case 102: {
			JSONObject h = new JSONObject(p.getString("_P_"));
			Session aim = online.get(h.optString("_AIM_"));
			if (aim == null) {
				return r.put("error", "目标不在线").put("code", 404);
			}
			if (aim.out == null) {
				log.println("server: " + aim.acc.getString("acc") + " got " + h.getInt("_CMD_") + " " + p.optString("_D_"));
			} else {
				aim.push(h.getInt("_CMD_"), h.optInt("_CH_"), new JSONObject(p.optString("_D_", "{}")));
			}
			return r.put("S", "0");
		}
		default:
			return r.put("error", "unknown command " + cmd).put("code", 404);
		}
	}

	/** Stores a message from the session's member and pushes 202 to the room's members online. */
	synchronized String say(Session s, JSONObject p) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject m = new JSONObject(p.toString()).put("MID", IDs._10_to_62(messages.size() + 1, 6))
				.put("UID", s.acc.getString("USID")).put("TDATE", String.valueOf(now))
				.put("CDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)))
				.put("CSTAT", p.optString("CSTAT", "0"));
		messages.add(m);
		for (Session o : online.values()) {
			o.push(202, SYSTEM, m);
			o.push(202, NATIVE, m);
		}
		return m.getString("MID");
	}

	/** 204: the newest page of the room, the page before STR or the page after ETR. */
	private JSONArray page(JSONObject p) throws JSONException {
		final int size = 10;
		List<JSONObject> in = new ArrayList<>();
		String str = p.optString("STR", ""), etr = p.optString("ETR", "");
		for (JSONObject m : messages) {
			String mid = m.getString("MID");
			if (m.getString("RID").equals(p.optString("RID")) && (str.isEmpty() || mid.compareTo(str) < 0)
					&& (etr.isEmpty() || mid.compareTo(etr) > 0)) {
				in.add(m);
			}
		}
		List<JSONObject> out = etr.isEmpty() ? in.subList(Math.max(0, in.size() - size), in.size())
				: in.subList(0, Math.min(size, in.size()));
		return new JSONArray(out);
	}

	/** Renames the room: 1002 {RID, NAME} to its members online. */
	synchronized void rename(String name) throws JSONException {
		room.put("NAME", name);
		for (Session o : online.values()) {
			o.push(1002, NETWORK, new JSONObject().put("RID", room.getString("RID")).put("NAME", name));
		}
	}

	synchronized Session session(String acc) throws JSONException {
		JSONObject a = account(acc);
		return a == null ? null : online.get(a.getString("USID"));
	}

	String rid() throws JSONException {
		return room.getString("RID");
	}

	/** A member the admin steps act for, with no client of its own. */
	Session member(String acc) throws JSONException {
		return new Session(account(acc), "", null);
	}
}
