/*
 * Runs a real Discovery on loopback with a test IProc that records each callback as text. A second
 * socket plays the device and sends text answers of the form "ip,MAC,HF" to the Discovery's port,
 * where EmbedDiscovery's own decoder turns them into peers. The tests check that a repeated answer
 * updates the existing peer, that silence removes it, and that an answer arriving mid-clearing is
 * still taken. They also check that EmbedDiscovery can bind its port again after release.
 */
package com.nortavia.service.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery's peer table on loopback: a peer's answers update it, silence past 2 intervals removes it. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private final List<String> calls = new ArrayList<>();
	private final InetAddress lo = InetAddress.getLoopbackAddress();
	private int port;

	@Test
	public void peerUpdateAndExpiry() throws Exception {
		// Binds an ephemeral port and closes the socket at once, so that Discovery can bind the
		// same now-free port number.
		try (DatagramSocket s = new DatagramSocket(0, lo)) {
			port = s.getLocalPort();
		}
		Discovery d = new Discovery(new IProc() {
			public int getPort() {
				return port;
			}

			public int getInterval() {
				return 300;
			}

			public void removePeer(Peer peer) {
				calls.add("miss " + peer.sid);
			}

			public void findNewPeer(Peer peer) {
				calls.add("discover " + peer.sid + " " + peer.ip);
			}

			public Peer decodeAndGenPeer(DatagramPacket packet) {
				return EmbedDiscovery._iproc.decodeAndGenPeer(packet);
			}

			public DatagramPacket genDatagramPacket() {
				return new DatagramPacket(new byte[1], 1, lo, 9); // nobody on loopback's discard port
			}
		});
		d.startScan();
		try (DatagramSocket dev = new DatagramSocket(0, lo)) {
			// The first answer reports a discover. The malformed one is ignored. The repeat raises
			// times to 2 without a second discover.
			for (String a : new String[] {"127.0.0.1,ACCF23000001,HF", "bad answer", "127.0.0.1,ACCF23000001,HF"}) {
				dev.send(new DatagramPacket(a.getBytes(), a.length(), lo, port));
				Thread.sleep(100);
			}
		}
		assertEquals("[discover ACCF23000001 127.0.0.1]", calls.toString());
		// The lookup uses lowercase while the answer used uppercase, so getPeer matches the MAC
		// regardless of case.
		assertEquals(2, d.getPeer("accf23000001").times);
		Thread.sleep(2200); // the first clearing runs 2 s after the start
		assertEquals("[discover ACCF23000001 127.0.0.1, miss ACCF23000001]", calls.toString());
		assertFalse(d.getPeers().iterator().hasNext());
		d.stopScan();
	}

	/** A peer answering while the clearing runs is added, and the clearing goes on to the next peer. */
	@Test
	public void answerDuringClearing() throws Exception {
		// Callbacks run on Discovery's threads while the test thread reads the list, hence a
		// copy-on-write list.
		final List<String> seen = new CopyOnWriteArrayList<>();
		final DatagramSocket dev = new DatagramSocket(0, lo);
		// A one-slot array lets the anonymous IProc reach the Discovery, which is assigned only
		// after the IProc is built.
		final Discovery[] d = new Discovery[1];
		try (DatagramSocket s = new DatagramSocket(0, lo)) {
			port = s.getLocalPort();
		}
		d[0] = new Discovery(new IProc() {
			public int getPort() {
				return port;
			}

			public int getInterval() {
				return 300;
			}

			public void removePeer(Peer peer) {
				seen.add("miss " + peer.sid);
				// The third entry is the first miss, after the discovers of A1 and B2. At that
				// point the test answers for C3 and blocks for up to 5 s until C3 is in the table.
				// This makes the add happen while the clearing loop is still running.
				if (seen.size() == 3) {
					try {
						send(dev, "127.0.0.1,C3,HF");
						for (int i = 0; i < 100 && d[0].getPeer("C3") == null; i++) {
							Thread.sleep(50);
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			public void findNewPeer(Peer peer) {
				seen.add("discover " + peer.sid);
			}

			public Peer decodeAndGenPeer(DatagramPacket packet) {
				return EmbedDiscovery._iproc.decodeAndGenPeer(packet);
			}

			public DatagramPacket genDatagramPacket() {
				return new DatagramPacket(new byte[1], 1, lo, 9);
			}
		});
		d[0].startScan();
		send(dev, "127.0.0.1,A1,HF");
		send(dev, "127.0.0.1,B2,HF");
		// Waits at most 200 × 50 ms = 10 s for both the A1 and the B2 miss.
		for (int i = 0; i < 200 && !(seen.contains("miss A1") && seen.contains("miss B2")); i++) {
			Thread.sleep(50);
		}
		d[0].stopScan();
		dev.close();
		assertTrue(seen.toString(), seen.contains("miss A1") && seen.contains("miss B2") && seen.contains("discover C3"));
	}

	private void send(DatagramSocket dev, String a) throws Exception {
		dev.send(new DatagramPacket(a.getBytes(), a.length(), lo, port));
	}

	/** release frees the discovery port, so a later getDiscovery binds it again. */
	@Test
	public void releaseThenDiscoverAgain() {
		assertNotNull(EmbedDiscovery.getDiscovery());
		// If release did not free the port, the second getDiscovery could not bind it.
		EmbedDiscovery.release();
		assertNotNull(EmbedDiscovery.getDiscovery());
		EmbedDiscovery.release();
	}
}
