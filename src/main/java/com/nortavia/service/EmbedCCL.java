/*
 * Runs a blocking request and reply exchange with a single peer through the native "ccl" library.
 * trans ensures a connection, then registers a key built from sid, channel 2, the command and a
 * fresh sequence number, and sends the payload. It then waits on the line queue for onRecvdCommand
 * to store the reply in data and offer back that key. onError and onRecvConnSuccess feed the same
 * queue, so makeConnection and trans each clear it first and compare what arrives with what they
 * expect. transFile and syncDate are built on trans.
 */
package com.nortavia.service;

import android.util.Log;

import com.nortavia.service.embed.EmbedUtil;
import com.nortavia.service.embed.Peer;
import com.nortavia.utils.DMap;
import com.nortavia.utils.HMap;
import com.nortavia.utils.TL;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class EmbedCCL extends CommCCL {
	static {
		// The native methods below bind to this library, and loading the class fails if the
		// library is absent.
		System.loadLibrary("ccl");
	}

	/**
	 * state is 0 with data, or a negative code: -103 when the peer is unreachable or cannot
	 * connect, -3 on timeout, -4 on a mismatched or refused reply or a link error, -1 or -2 for file
	 * problems, or the negative native send result.
	 */
	public class Info {
		public final DMap<String, Integer> data; // 传回的数据
		public final int state; // 状态(0--正常,< 0 --错误)

		public Info(DMap<String, Integer> data) {
			this.data = data;
			this.state = 0;
		}

		public Info(int stat) {
			this.state = stat;
			this.data = null;
		}
	}

	/**
	 * Replies stored under their key by onRecvdCommand, taken out by trans.
	 */
	private Map<String, Info> data = Collections.synchronizedMap(new HashMap<String, Info>());
	/**
	 * Requests currently awaited; onRecvdCommand ignores replies whose key is not here.
	 */
	private Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Carries connection ids, request keys and error codes from the native callbacks to the thread
	 * waiting in makeConnection or trans. It holds 5 items, and offer drops anything beyond that.
	 */
	private final BlockingQueue<String> line = new ArrayBlockingQueue<String>(5);
	/**
	 * Last sequence number; genSeq keeps it within 0..4095.
	 */
	private int seq = 10;
	private final Peer peer;

	public EmbedCCL(final Peer _peer) {
		init(1, "EMBED");
		this.peer = _peer;
	}

	public void release() {
		// Clears awaited keys and stored replies so later replies are ignored; it does not call
		// deleteConnection.
		keys.clear();
		data.clear();
	}

	private boolean makeConnection() {
		try {
			// Clearing first makes the next queued item belong to this attempt.
			line.clear();
			// A nonzero result drops the connection for this sid. Only -101 (a connection for
			// this sid is already open) is tried again, other results fail.
			final int i = createConnection(1, peer.sid, peer.ip, (short) 8899);
			if (i != 0) {
				deleteConnection(peer.sid);
				return i == -101 && makeConnection();
			}
			// Waits up to 3 s for onRecvConnSuccess to offer the connection id; an error code from
			// onError lands in the mismatch branch.
			final String rx = line.poll(3, TimeUnit.SECONDS);
			if (rx == null) {
				// Left disconnected, so the next checkConn tries again.
				peer.isConnected = false;
			} else if (peer.sid.equalsIgnoreCase(rx)) {
				peer.isConnected = true;
				Log.i("创建连接成功", rx);
				return true;
			} else {
				Log.w("无法预料的连接", rx);
			}
		} catch (final Exception e) {
			Log.i("CONN", "make conn error.", e);
		}
		return false;
	}

	private boolean checkConn() {
		// An offline peer is not connected to, and trans turns this into -103.
		if (!peer.isOnLine()) {
			return false;
		}
		if (!peer.isConnected) {
			return makeConnection();
		}
		return true;
	}

	public Info trans(final int cmmd, final DMap<String, Integer> m) {
		return trans(cmmd, EmbedUtil.encode(m));
	}

	private int genSeq() {
		// Advances by 0 to 9 at random and masks to 12 bits, e.g. 4093 + 7 = 4100, then 4100 &
		// 0xfff = 4.
		seq = ((int) (seq + Math.random() * 10));
		return (seq &= 0xfff);
	}

	public Info trans(final int cmmd, final byte[] datas) {
		if (!checkConn()) {
			return new Info(-103);
		}

		genSeq();
		// Must match the format in onRecvdCommand, e.g. sid "AB12", cmmd 65522, seq 15 gives
		// "AB12:2:65522:15".
		final String _key = String.format("%s:%d:%d:%d", peer.sid, 2, cmmd, seq);
		// Registered before sending so a reply arriving before poll is still stored.
		keys.add(_key);
		Log.i("add keys", _key);
		final int r = sendUserCommand(peer.sid, (short) 2, cmmd, seq,
				HMap.init().add("a", datas));
		try {
			if (r < 0) {
				return new Info(r);
			}
			final String vl = line.poll(5, TimeUnit.SECONDS);
			if (vl == null) {
				// Drops every awaited key and any stale queue items, so a late reply is neither
				// stored nor taken for the next request's.
				keys.clear();

				line.clear();
				return new Info(-3);
			}
			if (_key.equalsIgnoreCase(vl)) {
				// Removing the entry hands the reply to the caller and keeps data from growing.
				return data.remove(_key);
			}
			// Another key or an error code arrived instead of this request's key.
			line.clear();
			return new Info(-4);
		} catch (final Exception e) {
			Log.d("LLL", "trans cmmd", e);
		} finally {
			// Runs on every exit, so any later reply for this key is ignored.
			keys.remove(_key);
		}
		return new Info(-3);
	}

	/**
	 * Sends the file in pieces of up to 512 bytes as command 0xFEF2, resends a piece once when its
	 * reply has a nonzero "8FEFEFEF", and gives -4 if the resend also fails.
	 */
	public Info transFile(final int cmmd, final File file) {
		if (file == null || !file.isFile()
				|| file.length() == 0L) {
			return new Info(-1);
		}

		InputStream input = null;
		try {
			input = new FileInputStream(file);
		} catch (final Exception ex) {
			return new Info(-2);
		}
		int b;
		final byte[] tmp = new byte[512];
		int sno = 0;
		Info info = null;
		try {
			while ((b = input.read(tmp)) != -1) {
				// sno counts pieces from 0, and b is the byte count read, which is below 512 on a
				// short last read.
				final byte[] d = packFilePie(sno++, b, tmp);
				info = trans(0xFEF2, d);
				if (info.state != 0) {
					return new Info(info.state);
				}
				if (info.data.get("8FEFEFEF") != 0) {
					info = trans(0xFEF2, d);
					if (info.state != 0
							|| info.data.get("8FEFEFEF") != 0) {
						return new Info(-4);
					}
				}
			}
		} catch (final Exception ex) {
			return new Info(-2);
		} finally {
			TL.close(input);
		}
		return new Info(DMap.init().put("8FEFEFEF", 0));
	}

	private byte[] packFilePie(final int sno, final int len, final byte[] data) {
		// Output is a 22-byte header area then data.length bytes; only the first len bytes are
		// copied, so the rest stay zero.
		final byte[] tmp = new byte[data.length + 22];

		// 8FEFFEFC // 段 序号
		// 8FEFFEFD // 段 大小
		// 8FEFFEFE // 段 校验
		// 8FEFFEFF // 分 包

		int s = 0;
		for (int i = 0; i < len; i++) {
			// The checksum adds signed bytes, e.g. {1, -1, 5} gives 5.
			s += data[i];
			tmp[i + 22] = data[i];
		}
		final byte[] tot = EmbedUtil
				.encode(DMap.init().put("8FEFFEFC", sno).put("8FEFFEFD", len)
						.put("8FEFFEFE", s).put("8FEFFEFF", 0));
		Log.i("TOT", "size" + tot.length);
		// All but the last two bytes of the encoded header go at the start of the 22-byte area.
		System.arraycopy(tot, 0, tmp, 0, tot.length - 2);
		return tmp;
	}

	protected int onRecvdCommand(final String pid, final short channel,
			final int cmd_id, final int seq, final HashMap<String, byte[]> m) {
		Log.d("VAL " + cmd_id, m.toString());
		final byte[] v = m.get("a");
		final String _key = String.format("%s:%d:%d:%d", pid, channel, cmd_id, seq);
		Log.i("-->KEYS", _key + "::::" + keys.toString());
		if (keys.contains(_key)) {
			if (v == null) {
				// A reply without "a" still completes the request, with state 0 and null data.
				data.put(_key, new Info(0));
			} else {
				data.put(_key, new Info(EmbedUtil.parse(v)));
			}
			// The entry is put before the key is offered so trans finds it as soon as it sees the
			// key.
			line.offer(_key);
		}
		return 0;
	}

	public void syncDate() {
		final DMap<String, Integer> m = DMap.init();
		final Calendar now = Calendar.getInstance();
		final byte[] date = new byte[4];
		final byte[] time = new byte[4];
		final int t = now.get(Calendar.YEAR);
		// 2024 splits into date[3] = 20 and date[2] = 24; the month is made 1-based.
		date[3] = (byte) (t / 100);
		date[2] = (byte) (t % 100);
		date[1] = (byte) (now.get(Calendar.MONTH) + 1);
		date[0] = (byte) now.get(Calendar.DAY_OF_MONTH);
		time[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
		time[2] = (byte) now.get(Calendar.MINUTE);
		time[1] = (byte) now.get(Calendar.SECOND);
		// Calendar counts Sunday as 1, so Monday becomes 1 and Sunday 7.
		int t2 = now.get(Calendar.DAY_OF_WEEK) - 1;
		if (t2 == 0) {
			t2 = 7;
		}
		time[0] = (byte) t2;
		m.put("FFEFFFFF", EmbedUtil.bytesToInt4(date, 0));
		m.put("FFEFFFFE", EmbedUtil.bytesToInt4(time, 0));
		trans(0xFFEE, m);
	}

	protected int onError(final String pid, final int error) {
		// Wakes a waiting makeConnection or trans early; trans compares it with a key containing
		// colons, so it returns -4.
		line.offer(String.valueOf(error));
		if (pid.equals(peer.sid)) {

			Log.e(pid, "->" + error);
			// The next checkConn reconnects.
			peer.isConnected = false;
		} else {
			Log.w("无法预料的连接", pid);
		}
		return 0;
	}

	protected int onRecvConnSuccess(final String pid) {
		// makeConnection compares this id with peer.sid.
		line.offer(pid);
		return 0;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

	private native int createConnection(int type, String sid, String ip,
			short port);

	private native int deleteConnection(String sid);

	private native int init(final int maxNum, final String name);

	private native int uninit();

	native int sendUserCommand(String sid, short channel, int cmd, int seq,
			HashMap<String, byte[]> m);
}
