/*
 * Keeps one shared native connection, created when the class loads, and delivers replies to
 * callbacks instead of blocking. isOnLine resolves a MAC to an ip through scan. trans then sends a
 * command, or with no connection id starts a connection and holds the command until
 * onRecvConnSuccess sends it after a date sync. Replies are matched to pendingCallbacks by a sid,
 * channel and command key and run on one background thread. Enty converts maps to and from a
 * reversed 4-byte hex key followed by a 1, 2 or 4-byte little-endian value.
 */
package com.nortavia.service;

import android.app.Activity;
import android.util.Log;

import com.nortavia.utils.DMap;
import com.nortavia.utils.HMap;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EmbedCCL2 extends CommCCL {
	static {
		System.loadLibrary("ccl");
		// The constructor calls native init, so the library must be loaded first.
		ref = new EmbedCCL2();
	}
	static EmbedCCL2 ref;
	/**
	 * Keyed "sid:2:cmmd"; at most one callback per command.
	 */
	private final Map<String, ICallback> pendingCallbacks = Collections.synchronizedMap(new HashMap<String, ICallback>());
	/**
	 * MAC is the last matched mac, sid its upper-case form used as connection id, ip the resolved
	 * address, and pid the id from onRecvConnSuccess, null while unconnected.
	 */
	private String MAC,sid,ip,pid;
	/**
	 * True while the native layer is initialized.
	 */
	private boolean flag;
	public interface ICallback{
		public void proc(DMap<String, Integer> val);
	}
	private EmbedCCL2() {
		init(1, "EMBED");
		flag=true;
	}
	static final ExecutorService callbackExecutor=Executors.newSingleThreadExecutor();
	static Activity act;
	/**
	 * Stores the activity in a static field; every call returns the same instance.
	 */
	public static EmbedCCL2 ref(Activity af) {
		act=af;
		return ref;
	}
	public static void init() {
		// When already initialized, init instead drops the current connection so the next trans
		// reconnects.
		if (!ref.stat()) {
			ref.init(1, "EMBED");
			ref.flag=true;
		} else {
			if(ref.pid!=null) {
				ref.deleteConnection(ref.pid);
				ref.pid=null;
			}
		}
	}
	public static void unInit() {
		if (ref.stat()) {
			ref.uninit();
			ref.flag=false;
		}
	}
	public boolean isOnLine(final String mac) {
		// E.g. "AA:BB-CC" becomes "AABBCC"; ip is overwritten, null when not found.
		ip=scan(mac.replaceAll("[-:]", ""), 3);
		return ip!=null;
	}
	public String getPeerMac() {
		return MAC;
	}
	public String getPeerIP() {
		return ip;
	}
	private String scan(final String mac, final int depth) {
		// A different mac removes the old connection and clears pid and ip before scanning.
		if(MAC==null || !MAC.equalsIgnoreCase(mac)) {
			if(pid!=null && ip!=null) {
				Log.w("SCAN", "正在移除前一段无效连接");
				ref.deleteConnection(pid);
				pid=null;
				ip=null;
			}
		}else {
			// Same mac and already connected: returns the cached ip without a native scan.
			if(pid!=null && ip!=null) {
				return ip;
			}
		}
		final String info = ref.getRemoteIpMac();
		if (info == null) {
			Log.i("RX", "scan is null");
		} else {
			// Expects three comma-separated fields; the second is compared with mac, the first is
			// returned as the ip.
			final String[] ss = info.split(",");
			if (ss.length == 3) {
				if (mac.equalsIgnoreCase(ss[1])) {
					sid = ss[1].toUpperCase();
					MAC = mac;
					return ss[0];
				}
				Log.i("scan", "scan x" + (depth - 1));
				// retry only while attempts remain
				if (depth > 1) {
					return scan(mac, depth - 1);
				}
			}
		}
		return null;
	}
	public boolean trans(final int cmmd, final DMap<String, Integer> m,final ICallback cbk) {
		// ip is null until isOnLine has found the peer.
		if(ip==null)
			return false;
		// The key has no sequence number, so a second call with the same cmmd before the reply
		// replaces the first callback. It is put before sending so that a fast reply finds it.
		String k=String.format("%s:%d:%d", sid, 2, cmmd);
		Log.i("KEY PUT", k);
		pendingCallbacks.put(k, cbk);
		// With no connection id, a connection is started and the command is held.
		if(pid==null) {
			final int i = ref.createConnection(1, sid, ip, (short) 8899);
			if (i != 0) {
				Log.i("创建连接返回值", "----->" +i);
				if(i==-101) {
					ref.deleteConnection(sid);
					return trans(cmmd, m, cbk);
				}
				return false;
			}
			// Only one held command is kept, and a later one replaces it.
			delay_cmd=cmmd;
			delay_m=m;
		}else {
			// The send result is ignored; true means only that the command was sent or held.
			sendUserCommand(pid, (short) 2, cmmd,
				HMap.init().add("a", Enty.encode(m)));
		}
		return true;
	}
	private boolean stat() {
		return flag;
	}
	protected int onRecvdCommand(final String pid, final short channel,
			final int cmd_id, final HashMap<String, byte[]> m) {
		Log.d("VAL " + cmd_id, m.toString());
		final byte[] v = m.get("a");
		// A reply without "a" is only logged and its callback stays pending.
		if (v == null) {
			Log.d("VAL", "-------------->");
		} else {
			// A single thread runs callbacks one at a time in arrival order, off the calling
			// thread.
			callbackExecutor.submit(new Runnable() {
				@Override
				public void run() {
					final DMap<String, Integer> vl = Enty.parse(v);
					final String k=String.format("%s:%d:%d", pid, channel, cmd_id);
					// Removing the callback means it runs at most once.
					ICallback cbk=pendingCallbacks.remove(k);
					Log.d("VAL->"+k, vl.toString());
					if(cbk!=null) {
						cbk.proc(vl);
					} else {
						Log.d("NF", k +"::::"+pendingCallbacks.toString());
					}
				}
			});
		}
		return 0;
	}
	protected int onRecvConnSuccess(final String pid) {
		// Later trans calls send directly on this id.
		this.pid=pid;
		Log.i("创建连接成功", sid+"::"+pid);
		// The date sync goes out first, then the held command.
		syncDate();
		if(delay_cmd!=null) {
			sendUserCommand(pid, (short) 2, delay_cmd,
					HMap.init().add("a", Enty.encode(delay_m)));		
			delay_cmd=null;
			delay_m=null;
		}
		return 0;
	}
	private Integer delay_cmd;
	private DMap<String, Integer> delay_m;
	public void syncDate() {
		final DMap<String, Integer> m = DMap.init();
		final Calendar now = Calendar.getInstance();
		final byte[] date = new byte[4];
		final byte[] time = new byte[4];
		final int t = now.get(Calendar.YEAR);
		date[3] = (byte) (t / 100);
		date[2] = (byte) (t % 100);
		date[1] = (byte) (now.get(Calendar.MONTH) + 1);
		date[0] = (byte) now.get(Calendar.DAY_OF_MONTH);
		time[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
		time[2] = (byte) now.get(Calendar.MINUTE);
		time[1] = (byte) now.get(Calendar.SECOND);
		int t2 = now.get(Calendar.DAY_OF_WEEK) - 1;
		if (t2 == 0) {
			t2 = 7;
		}
		time[0] = (byte) t2;
		// E.g. 15 March 2024 gives date bytes {15, 3, 24, 20}, which bytesToInt reads as
		// 0x1418030F.
		m.put("FFEFFFFF", Enty.bytesToInt(date, 0));
		m.put("FFEFFFFE", Enty.bytesToInt(time, 0));
		sendUserCommand(pid, (short) 2, 0xFFEE,
				HMap.init().add("a", Enty.encode(m)));
	}
	protected int onError(final String pid, final int error) {
		Log.e(pid, "->" + error);
		// Clearing pid makes the next trans start a new connection.
		this.pid=null;
		return 0;
	}
	private native int init(int type, String name);
	private native int uninit();
	private native int createConnection(int type, String sid, String ip, short port);
	private native int deleteConnection(String sid);
	private native String getRemoteIpMac();
	native int sendUserCommand(String sid, short channel, int cmd_id, HashMap<String, byte[]> vl);
	
	public static class Enty {
		static byte[] encode(final DMap<String, Integer> val) {
			// 8 bytes per entry cover a 4-byte key and up to 4 value bytes for 8-digit keys; the
			// result is trimmed to pos.
			byte[] data=new byte[val.size()*8];
			int pos=0,pos1;Integer vl;byte[] df;
			for(String es:val.keys()) {
				// "8FEFFEFC" becomes FC FE EF 8F.
				df=reve(hexStringToByte(es));
				System.arraycopy(df, 0, data, pos, df.length);
				pos+=df.length;
				pos1=pos;
				vl=val.get(es);
				// The first hex digit picks the value width, written low byte first, e.g.
				// "8FEFFEFC" = 300 gives 2C 01.
				switch (es.charAt(0)) {
				case '0':
					data[pos1++]=(byte)vl.intValue();
					break;
				case '8':
					data[pos1++]=(byte)(vl.intValue()&0xff);
					data[pos1++]=(byte)((vl.intValue()>>8)&0xff);
					break;
				case 'C':
				case 'F':
					data[pos1++]=(byte)(vl.intValue() & 0xff);
					data[pos1++]=(byte)((vl.intValue() >> 8) & 0xff);
					data[pos1++]=(byte)((vl.intValue() >> 16) & 0xff);
					data[pos1++]=(byte)((vl.intValue() >> 24) & 0xff);
					break;
				default:
					throw new RuntimeException("无效的数据类型"+es);
				}
				pos=pos1;
			}
			byte[] x=new byte[pos];
			System.arraycopy(data, 0, x, 0, pos);
			return x;
		}
		static DMap<String, Integer> parse(final byte[] data) {
			final DMap<String, Integer> map=DMap.init();
			// Input under 4 bytes gives an empty map.
			if(data.length<4)
				return map;
			int pos=0;
			do {
				byte[] keys=new byte[4];
				System.arraycopy(data, pos, keys, 0, 4);
				// Because the key arrives reversed, keys[3] holds the first hex digit. Types 0, 8
				// and 12 or 15 read 1, 2 and 4 value bytes, while any other type reads none and
				// stores 0.
				int vtype=(keys[3]&0xF0)>>4;
				int size=vtype==0?1:(vtype==8?2:(vtype==12||vtype==15?4:0));
				// Stops when the value would run past the end.
				if(pos+4+size>data.length)
					break;
				int value=0,pos1=pos+4;
				switch (vtype) {
				case 0:
					value=data[pos1++]&0xFF;
					break;
				case 8:
					value=data[pos1++]&0xFF;
					// Type 8 bytes 2C 01 give 44 + 256 = 300.
					value+=data[pos1++]<<8;
					break;
				case 12:
				case 15:
					value=bytesToInt(data, pos1);
					pos1+=4;
					break;
				}
				// FC FE EF 8F reverses back to the key "8FEFFEFC".
				String k=bytesToHexString(reve(keys));
				map.put(k, value);
				pos=pos1;
			} while(pos<data.length-4);
			return map;
		}
		/**
		 * Reverses in place and returns the same array.
		 */
		static final byte[] reve(byte[] data) {
			final int t=data.length-1;
			for(int i=0;i<=t/2;i++) {
				byte x=data[i];
				data[i]=data[t-i];
				data[t-i]=x;
			}
			return data;
		}
		static final String bytesToHexString(byte[] bArray) {
			StringBuilder sb = new StringBuilder(bArray.length);
			String sTemp;
			for (int i = 0; i < bArray.length; i++) {
			 // Each byte becomes two uppercase digits, e.g. 0x0A gives "0A".
			 sTemp = Integer.toHexString(0xFF & bArray[i]);
			 if (sTemp.length() < 2)
			  sb.append(0);
			 sb.append(sTemp.toUpperCase());
			}
			return sb.toString();
		}
		public static int bytesToInt(byte[] src, int offset) {
			// Little-endian, e.g. {0x0F, 0x03, 0x18, 0x14} gives 0x1418030F.
			return (src[offset] & 0xFF)
					| ((src[offset + 1] & 0xFF) << 8)
					| ((src[offset + 2] & 0xFF) << 16)
					| ((src[offset + 3] & 0xFF) << 24);
		}
		public static byte[] intToBytes(int value) {
			// Reverses bytesToInt, low byte first.
			byte[] src = new byte[4];
			src[3] =  (byte) ((value>>24) & 0xFF);
			src[2] =  (byte) ((value>>16) & 0xFF);
			src[1] =  (byte) ((value>>8) & 0xFF);
			src[0] =  (byte) (value & 0xFF);
			return src;
		}
		public static byte[] hexStringToByte(String hex) {
			// An odd trailing character is ignored.
			int len = (hex.length() / 2);
			byte[] result = new byte[len];
			char[] achar = hex.toCharArray();
			for (int i = 0; i < len; i++) {
				int pos = i * 2;
				result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
			}
			return result;
		}
		private static byte toByte(char c) {
			// Digits must be uppercase, since indexOf maps anything else to -1.
			return (byte) "0123456789ABCDEF".indexOf(c);
		}
	}
}
