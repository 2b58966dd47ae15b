/*
 * Script steps of the device stand-in and of the phone's Wi-Fi world (the host's part):
 *   device.stop | device.start          the device stops answering / answers again
 *   device.discover                     as a caller of EmbedDiscovery: prints discover/miss
 *   device.trans CMD {KEY: value}       EmbedCCL.trans through the discovered Peer
 *   device.file SIZE                    EmbedCCL.transFile of a SIZE-byte file
 *   device.date                         EmbedCCL.syncDate
 *   device.ccl2 MAC CMD {KEY: value}    EmbedCCL2.isOnLine(MAC), then trans with a callback
 *   wifi.scan SSID [CAPS]               a network the phone's scan finds
 *   wifi.connected [SSID]               the phone is on that Wi-Fi (none: off the network)
 *   wifi.mobile on|off                  SIM ready with mobile data on / off
 *   wifi.state                          prints the phone's Wi-Fi state
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.nortavia.service.EmbedCCL;
import com.nortavia.service.EmbedCCL2;
import com.nortavia.service.embed.EmbedDiscovery;
import com.nortavia.service.embed.Peer;
import com.nortavia.utils.DMap;
import com.uzmap.pkg.host.Host;
import com.uzmap.pkg.host.Steps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceSteps implements Steps {
	/** One device on the test LAN for the whole run. */
	static Device device;
	private Peer peer;

	public static Device device() {
		return device;
	}

	@Override
	public void start(Host host) throws Exception {
		if (device == null) {
			device = new Device();
			device.start();
		}
		device.out = host.out();
		device.setOn(true);
		System.setProperty("com.nortavia.p2p", device.ip() + ":" + device.p2pPort());
		System.setProperty("com.nortavia.disc", device.ip() + ":" + device.discPort());
	}

	@Override
	public boolean run(Host host, String verb, String arg) throws Exception {
		final PrintStream out = host.out();
		String[] a = arg.split("\\s+", 3);
		WifiManager wm = (WifiManager) host.app().getSystemService(Context.WIFI_SERVICE);
		switch (verb) {
		case "device.stop":
		case "device.start":
			device.setOn(verb.equals("device.start"));
			return true;
		case "device.discover":
			EmbedDiscovery.setPeerLister(new EmbedDiscovery.IPeerProc() {
				public void discover(Peer p) {
					peer = p;
					out.println("device.discover discover " + p.sid + " " + p.ip);
				}

				public void miss(Peer p) {
					out.println("device.discover miss " + p.sid);
				}
			});
			// The test LAN's broadcast address is loopback: the probe never reaches a real
			// interface. The device's answers reach the discovery port there.
			Field f = EmbedDiscovery.class.getDeclaredField("_iproc");
			f.setAccessible(true);
			Field iaddr = f.get(null).getClass().getDeclaredField("iaddr");
			iaddr.setAccessible(true);
			iaddr.set(f.get(null), InetAddress.getLoopbackAddress());
			EmbedDiscovery.getDiscovery().startScan();
			device.answerTo(48899);
			return true;
		case "device.trans": {
			EmbedCCL.Info i = peer.getEmbedCCL().trans(Integer.decode(a[0]), dmap(a[1]));
			out.println("device.trans state " + i.state + " data " + i.data);
			return true;
		}
		case "device.file": {
			File file = new File(host.app().getCacheDir(), "piece.bin");
			byte[] b = new byte[Integer.parseInt(a[0])];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (i * 7);
			}
			try (FileOutputStream o = new FileOutputStream(file)) {
				o.write(b);
			}
			EmbedCCL.Info i = peer.getEmbedCCL().transFile(0xFEF2, file);
			out.println("device.file state " + i.state + " data " + i.data);
			return true;
		}
		case "device.date":
			peer.getEmbedCCL().syncDate();
			return true;
		case "device.ccl2": {
			EmbedCCL2 c = EmbedCCL2.ref(host.top());
			boolean online = c.isOnLine(a[0]);
			out.println("device.ccl2 isOnLine " + online + " " + c.getPeerIP());
			final CountDownLatch done = new CountDownLatch(1);
			if (online && c.trans(Integer.decode(a[1]), dmap(a[2]), new EmbedCCL2.ICallback() {
				public void proc(DMap<String, Integer> val) {
					out.println("device.ccl2 proc " + val);
					done.countDown();
				}
			})) {
				done.await(3, TimeUnit.SECONDS);
			}
			return true;
		}
		case "wifi.scan": {
			ScanResult r = new ScanResult();
			r.SSID = a[0];
			r.capabilities = a.length > 1 ? a[1] : "[ESS]";
			List<ScanResult> rs = new ArrayList<ScanResult>();
			if (wm.getScanResults() != null) {
				rs.addAll(wm.getScanResults());
			}
			rs.add(r);
			shadowOf(wm).setScanResults(rs);
			return true;
		}
		case "wifi.connected": {
			WifiInfo info = ShadowWifiInfo.newInstance();
			ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (arg.isEmpty()) {
				shadowOf(cm).setActiveNetworkInfo(null);
			} else {
				shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_ENABLED);
				shadowOf(info).setSSID(arg);
				shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			}
			shadowOf(wm).setConnectionInfo(info);
			host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			return true;
		}
		case "wifi.mobile": {
			TelephonyManager tm = (TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
			shadowOf(tm).setDataEnabled(arg.equals("on"));
			shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
			return true;
		}
		case "wifi.state": {
			Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
			WifiConfiguration joined = last == null ? null : shadowOf(wm).getWifiConfiguration(last.first);
			out.println("wifi.state enabled " + wm.isWifiEnabled() + " joined " + (joined == null ? "-" : joined.SSID)
					+ " connected " + wm.getConnectionInfo().getSSID());
			return true;
		}
		default:
			return false;
		}
	}

	private static DMap<String, Integer> dmap(String json) throws Exception {
		JSONObject o = new JSONObject(json);
		DMap<String, Integer> m = DMap.init();
		for (Iterator<String> k = o.keys(); k.hasNext();) {
			String key = k.next();
			m.put(key, o.getInt(key));
		}
		return m;
	}
}
