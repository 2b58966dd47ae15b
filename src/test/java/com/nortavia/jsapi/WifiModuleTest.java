package com.nortavia.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nortavia.utils.WifiAdmin;
import com.nortavia.utils.WifiApAdmin;
import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WifiModule's jobs, run as the host runs them with the Wi-Fi world and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
	private static final String AP = "WifiModule.connectAP {\"DVID\":\"D001\",\"SSID\":\"Home\",\"SEC\":\"pw88\",\"TYPE\":\"2\"}\nwait 1\n";
	private static final Intent AP_STATE = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;

	@Before
	public void start() throws Exception {
		// each test is a new app process: the Wi-Fi helpers' cached managers belong to the old one
		for (Class<?> c : new Class<?>[] {WifiAdmin.class, WifiApAdmin.class}) {
			Field f = c.getDeclaredField("admin");
			f.setAccessible(true);
			f.set(null, null);
		}
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
	}

	private String run(String script) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		host.waitFor(200);
		return buf.toString("UTF-8");
	}

	/** Each part appears after the one before it. */
	private static void assertInOrder(String out, String... parts) {
		int at = 0;
		for (String p : parts) {
			at = out.indexOf(p, at);
			assertTrue(p + " in\n" + out, at >= 0);
		}
	}

	@Test
	public void secTypeOfScannedNetwork() throws Exception {
		assertTrue(run("wifi.scan Home [WPA2-PSK-CCMP][ESS]\nWifiModule.getWifiSecType {\"SSID\":\"Home\"}")
				.contains("getWifiSecType success {\"SEC\":2}"));
	}

	@Test
	public void apIsNotStarted() throws Exception {
		assertTrue(run("WifiModule.isApStart").contains("isApStart success {\"R\":false}"));
	}

	@Test
	public void start4gReportsApState() throws Exception {
		String out = run("wifi.connected Home\nWifiModule.start4G\nwait 0.5\nwifi.state");
		assertTrue(out, out.contains("wifi.state enabled false"));
		// the system's hotspot broadcasts reach the receiver that start4G registered: 12 (on) is
		// reported and keeps it; the callback was delivered with delete=true, so the page gets no more
		assertEquals("WifiModule.start4G success {\"AP\":0}", apState(12).trim());
		assertTrue(shadowOf(host.app()).hasReceiverForIntent(AP_STATE));
		// 10 (off) removes the receiver, and a second 10 reaches nothing
		assertEquals("", apState(10).trim());
		assertFalse(shadowOf(host.app()).hasReceiverForIntent(AP_STATE));
		assertEquals("", apState(10).trim());
	}

	private String apState(int state) throws Exception {
		buf.reset();
		host.app().sendBroadcast(new Intent(AP_STATE).putExtra("wifi_state", state));
		host.waitFor(100);
		return buf.toString("UTF-8");
	}

	@Test
	public void mobileConnected() throws Exception {
		assertTrue(run("wifi.mobile on\nWifiModule.isMobileConnected").contains("success {\"R\":true}"));
	}

	@Test
	public void currentWifiNameWithoutQuotes() throws Exception {
		assertTrue(run("wifi.connected Home\nWifiModule.getCurrentWifiName").contains("success {\"SSID\":\"Home\"}"));
	}

	@Test
	public void connectApHandshake() throws Exception {
		String out = run("wifi.connected Home\nNetModule.login {\"usrName\":\"13800000001\",\"passwd\":\"123456\"}\n"
				+ "wait 0.5\n" + AP + "wifi.state\nwifi.connected Home\ndevice.stop\n" + AP + "device.start");
		assertInOrder(out, "{\"R\":\"A\"}", "device: Wi-Fi credentials {\"SSID\":\"Home\",\"SEC\":\"pw88\",\"DVID\":\"D001\"",
				"{\"R\":\"B\"}", "{\"R\":\"C\"}", "{\"R\":\"D\"}", "joined \"LF_D001\"", "{\"R\":\"E\"}", "{\"R\":\"F\"}");
		assertEquals(out, 1, out.split("\"R\":\"E\"").length - 1);
	}

	/** connectAP again before the login broadcast: one listener is left, so E comes once. */
	@Test
	public void repeatedConnectApReportsEOnce() throws Exception {
		String out = run("wifi.connected Home\nNetModule.login {\"usrName\":\"13800000001\",\"passwd\":\"123456\"}\n"
				+ "wait 0.5\n" + AP + AP + "wifi.connected Home\nwait 1");
		assertEquals(out, 2, out.split("\"R\":\"D\"").length - 1);
		assertEquals(out, 1, out.split("\"R\":\"E\"").length - 1);
	}

	@Test
	public void disconnect() throws Exception {
		assertTrue(run("WifiModule.disconnect").contains("disconnect success {\"R\":\"D\"}"));
	}
}
