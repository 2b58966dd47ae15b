package com.nortavia.service.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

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
			for (String a : new String[] {"127.0.0.1,ACCF23000001,HF", "bad answer", "127.0.0.1,ACCF23000001,HF"}) {
				dev.send(new DatagramPacket(a.getBytes(), a.length(), lo, port));
				Thread.sleep(100);
			}
		}
		assertEquals("[discover ACCF23000001 127.0.0.1]", calls.toString());
		assertEquals(2, d.getPeer("accf23000001").times);
		Thread.sleep(2200); // the first clearing runs 2 s after the start
		assertEquals("[discover ACCF23000001 127.0.0.1, miss ACCF23000001]", calls.toString());
		assertFalse(d.getPeers().iterator().hasNext());
		d.stopScan();
	}
}
