/*
 * Stand-in for the smart device (a Wi-Fi module board) on the test LAN, in-process and on
 * loopback only:
 * - discovery: answers the datagram "HF-A11ASSISTHREAD" with "ip,MAC,name" on its own UDP port,
 *   and once told a discovery port (answerTo) sends that answer there every second;
 * - ccl: TCP 127.0.0.1:8899, one JSON line a command {"ch", "cmd", "seq", "m": {"a": Base64}}
 *   (field "a" in EmbedUtil's encoding), answered on the same ch/cmd/seq with its register values:
 *   a command sets the registers it names and gets their values back; 0xFEF2 takes a file piece
 *   and answers 8FEFEFEF 0 (1 for a bad checksum or order); 0xFFEE sets its date and time;
 * - P2P (what CommClientLib joins, JSON lines on its own TCP port): when the phone listens for
 *   broadcasts it announces RIP/RPID, accepts a connection to RPID, takes command 0x0F with the
 *   encoded Wi-Fi credentials and answers command 0x10.
 * Stopped, it answers nothing and leaves the P2P air (its P2P links close); ccl links stay open.
 */
package standin;

import com.nortavia.netinfo.NetCodec;
import com.nortavia.service.embed.EmbedUtil;
import com.nortavia.utils.DMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Device {
	public static final int CCL_PORT = 8899;
	public final String mac = "ACCF23000001";
	public final String name = "HF-A11";
	public final ByteArrayOutputStream file = new ByteArrayOutputStream();
	public volatile int probes;
	volatile PrintStream out = System.out;
	private InetAddress lo;
	private final Map<String, Integer> regs = new HashMap<String, Integer>();
	private final List<Socket> air = new ArrayList<Socket>();
	private volatile boolean on = true;
	private volatile int answerTo;
	private int pieces;
	private DatagramSocket disc;
	private ServerSocket p2p;

	/** On 127.0.0.1, or the next loopback address where port 8899 is free (another run has it). */
	public void start() throws Exception {
		final ServerSocket ccl = new ServerSocket();
		for (int i = 1; !ccl.isBound(); i++) {
			try {
				lo = InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) i});
				ccl.bind(new InetSocketAddress(lo, CCL_PORT));
			} catch (BindException e) {
				if (i == 20) {
					throw e;
				}
			}
		}
		disc = new DatagramSocket(new InetSocketAddress(lo, 0));
		p2p = new ServerSocket(0, 50, lo);
		loop(new Runnable() {
			public void run() {
				discovery();
			}
		});
		loop(new Runnable() {
			public void run() {
				accept(ccl, false);
			}
		});
		loop(new Runnable() {
			public void run() {
				accept(p2p, true);
			}
		});
	}

	public String ip() {
		return lo.getHostAddress();
	}

	public int discPort() {
		return disc.getLocalPort();
	}

	public int p2pPort() {
		return p2p.getLocalPort();
	}

	public synchronized void setOn(boolean on) throws Exception {
		this.on = on;
		if (!on) {
			for (Socket s : air) {
				s.close();
			}
			air.clear();
		}
	}

	/** From now on its answer goes to this discovery port on loopback every second. */
	public void answerTo(int port) {
		int was = answerTo;
		answerTo = port;
		if (was == 0) {
			loop(new Runnable() {
				public void run() {
					while (true) {
						try {
							if (on) {
								byte[] a = answer();
								disc.send(new DatagramPacket(a, a.length, lo, answerTo));
							}
							Thread.sleep(1000);
						} catch (Exception e) {
							return;
						}
					}
				}
			});
		}
	}

	private byte[] answer() throws Exception {
		return (lo.getHostAddress() + "," + mac + "," + name).getBytes("UTF-8");
	}

	private void discovery() {
		byte[] buf = new byte[256];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				disc.receive(p);
				probes++;
				if (on && "HF-A11ASSISTHREAD".equals(new String(buf, 0, p.getLength(), "UTF-8"))) {
					byte[] a = answer();
					disc.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private void accept(ServerSocket server, boolean isP2p) {
		while (true) {
			try {
				final Socket s = server.accept();
				if (isP2p) {
					synchronized (this) {
						if (!on) {
							s.close();
							continue;
						}
						air.add(s);
					}
				}
				loop(new Runnable() {
					public void run() {
						serve(s, isP2p);
					}
				});
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve(Socket s, boolean isP2p) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			OutputStream os = s.getOutputStream();
			String l;
			while ((l = in.readLine()) != null) {
				JSONObject m = new JSONObject(l);
				JSONObject r = !on ? null : isP2p ? p2p(m) : ccl(m);
				if (r != null) {
					os.write((r + "\n").getBytes("UTF-8"));
					os.flush();
				}
			}
		} catch (Exception e) {
		}
	}

	private JSONObject ccl(JSONObject m) throws Exception {
		int cmd = m.getInt("cmd");
		byte[] a = Base64.getDecoder().decode(m.getJSONObject("m").getString("a"));
		DMap<String, Integer> ans = DMap.init();
		if (cmd == 0xFEF2) {
			DMap<String, Integer> h = EmbedUtil.parse(Arrays.copyOf(a, 18));
			if (h.get("8FEFFEFC") == 0) {
				file.reset();
				pieces = 0;
			}
			int len = h.get("8FEFFEFD"), sum = 0;
			for (int i = 0; i < len; i++) {
				sum += a[22 + i];
			}
			boolean ok = h.get("8FEFFEFC") == pieces && (short) sum == h.get("8FEFFEFE");
			if (ok) {
				file.write(a, 22, len);
				pieces++;
			}
			out.println("device: file piece " + h.get("8FEFFEFC") + ", " + len + " bytes" + (ok ? "" : ", refused"));
			ans.put("8FEFEFEF", ok ? 0 : 1);
		} else {
			DMap<String, Integer> q = EmbedUtil.parse(a);
			synchronized (regs) {
				for (String k : q.keys()) {
					regs.put(k, q.get(k));
					ans.put(k, regs.get(k));
				}
			}
			if (cmd == 0xFFEE) {
				int d = q.get("FFEFFFFF"), t = q.get("FFEFFFFE");
				out.println(String.format("device: date %d%02d-%02d-%02d %02d:%02d:%02d weekday %d", d >>> 24,
						d >> 16 & 0xFF, d >> 8 & 0xFF, d & 0xFF, t >>> 24, t >> 16 & 0xFF, t >> 8 & 0xFF, t & 0xFF));
			} else {
				out.println(String.format("device: command 0x%X %s", cmd, q));
			}
		}
		return new JSONObject().put("ch", m.getInt("ch")).put("cmd", cmd).put("seq", m.getInt("seq")).put("m",
				new JSONObject().put("a", Base64.getEncoder().encodeToString(EmbedUtil.encode(ans))));
	}

	private JSONObject p2p(JSONObject m) throws Exception {
		String t = m.getString("t");
		if (t.equals("br")) {
			return new JSONObject().put("t", "br").put("from", 1).put("cmd", 1).put("data",
					new JSONObject().put("RIP", lo.getHostAddress()).put("RPID", mac));
		} else if (t.equals("conn")) {
			return mac.equals(m.getString("peer")) ? new JSONObject().put("t", "connok").put("peer", mac)
					: new JSONObject().put("t", "err").put("peer", m.getString("peer")).put("code", -2);
		} else if (t.equals("cmd") && m.getInt("id") == 0x0F) {
			out.println("device: Wi-Fi credentials " + NetCodec.decode(m.getJSONObject("data").getString("SSID")));
			return new JSONObject().put("t", "cmd").put("peer", mac).put("type", 0x0B).put("id", 0x10)
					.put("data", new JSONObject());
		}
		return null;
	}

	private static void loop(Runnable r) {
		Thread t = new Thread(r, "device");
		t.setDaemon(true);
		t.start();
	}
}
