/*
 * Runs the device links through the Host. run feeds a script of commands such as device.discover,
 * wait and device.trans to host.run, and returns what the host printed; the tests then search that
 * text for the lines they expect. The device object from DeviceSteps shows what the device
 * received and how often it was probed. transAfterLinkError drives Peer and EmbedCCL directly
 * instead of through a script. start runs before each test, so every test gets its own Host and
 * buffer.
 */
package com.nortavia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortavia.service.embed.Peer;
import com.nortavia.utils.DMap;
import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.DeviceSteps;

/** The device links as device code uses them, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmbedCCLTest {
	/**
	 * Collects everything the host prints, as UTF-8 (autoflush is on). run resets it, so each
	 * script's output is checked on its own.
	 */
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;
	private Device device;

	@Before
	public void start() throws Exception {
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
		device = DeviceSteps.device();
	}

	/**
	 * Clears buf, has the host run the script line by line, and returns only the text printed
	 * during this run.
	 */
	private String run(String script) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		return buf.toString("UTF-8");
	}

	@Test
	public void discoverTransAndMiss() throws Exception {
		// The second trans comes right after device.stop, and the third after five more seconds.
		// The test expects state -3 and state -103 lines, and a miss report for the device; it
		// checks only that they occur, not their order.
		String out = run("device.discover\nwait 2\ndevice.trans 0x1001 {\"0FEF0001\":200,\"8FEF0002\":-2,\"FFEF0003\":100000}\n"
				+ "device.file 1300\ndevice.date\ndevice.stop\ndevice.trans 0x1001 {\"0FEF0001\":1}\nwait 5\n"
				+ "device.trans 0x1001 {\"0FEF0001\":1}\ndevice.start");
		assertTrue(out, out.contains("device.discover discover ACCF23000001 " + device.ip()));
		assertTrue(out, out.contains("device.trans state 0 data {FFEF0003=100000, 0FEF0001=200, 8FEF0002=-2}"));
		// 1300 bytes arrive in pieces. The second piece carries the remaining 276 bytes, so the
		// first held 1024 (1024 + 276 = 1300).
		assertTrue(out, out.contains("device: file piece 2, 276 bytes\ndevice.file state 0 data {8FEFEFEF=0}"));
		// The byte pattern i * 7, cut to a byte, must equal exactly what the device stored from
		// device.file 1300.
		byte[] sent = new byte[1300];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = (byte) (i * 7);
		}
		assertArrayEquals(sent, device.file.toByteArray());
		assertTrue(out, out.contains("device: date "));
		assertTrue(out, out.contains("device.trans state -3 data null\n"));
		assertTrue(out, out.contains("device.discover miss ACCF23000001\n"));
		assertTrue(out, out.contains("device.trans state -103 data null\n"));
	}

	/** An error the native layer reports on a live link is taken, and the next trans connects again. */
	@Test
	public void transAfterLinkError() throws Exception {
		// Builds the peer from the device's MAC and IP directly, without going through discovery.
		Peer p = new Peer(device.mac, device.ip());
		EmbedCCL c = p.getEmbedCCL();
		assertEquals(0, c.trans(0x1001, DMap.init().put("0FEF0001", 3)).state);
		// onError on the connected peer's sid returns 0 and drops isConnected. The following trans
		// must then connect again, and it echoes the new value 4.
		assertEquals(0, c.onError(p.sid, -1));
		assertFalse(p.isConnected);
		EmbedCCL.Info i = c.trans(0x1001, DMap.init().put("0FEF0001", 4));
		assertEquals(0, i.state);
		assertEquals(4, (int) i.data.get("0FEF0001"));
	}

	@Test
	public void ccl2FindsDeviceAndCallsBack() throws Exception {
		// Here the MAC is written with dashes. The scan test also passes it in lowercase with
		// colons, and as bare hex.
		String out = run("device.ccl2 AC-CF-23-00-00-01 0x1002 {\"0FEF0001\":1}");
		assertTrue(out, out.contains("device.ccl2 isOnLine true " + device.ip()));
		assertTrue(out, out.contains("device.ccl2 proc {0FEF0001=1}"));
	}

	/** scan asks up to 3 times for another MAC, once when nobody answers, not at all for a linked device. */
	@Test
	public void scanRetryDepthAndLinkedDevice() throws Exception {
		EmbedCCL2 c = EmbedCCL2.ref(host.top());
		// probes counts the device's probes. The deltas below are taken from this starting value.
		int p = device.probes;
		assertFalse(c.isOnLine("00:11:22:33:44:55"));
		// A MAC nobody owns costs three probes, one for each try.
		assertEquals(p + 3, device.probes);
		device.setOn(false);
		assertFalse(c.isOnLine("ACCF23000001"));
		// With the device switched off, the known MAC costs one probe, since nobody answers.
		assertEquals(p + 4, device.probes);
		device.setOn(true);
		run("device.ccl2 ac:cf:23:00:00:01 0x1002 {\"0FEF0001\":2}");
		assertTrue(c.isOnLine("AC:CF:23:00:00:01"));
		// The ccl2 run links the device with one probe, taking the count from p + 4 to p + 5.
		// isOnLine on the linked device adds none.
		assertEquals(p + 5, device.probes);
	}
}
