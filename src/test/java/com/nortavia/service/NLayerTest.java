/*
 * Tests NLayer's static request list rl and its listener registry, timeouts, and going offline. It
 * also covers MsgLayer holding a call until its service connects, and MsgService's sys commands
 * reached through the IMessage binder that a Host-started service returns. Replies reach Rec from
 * other threads, so got polls for them. Timeouts only fire when the Robolectric main looper is
 * idled forward. NLayer's state is static, so clear resets the listeners and login id before each
 * test.
 */
package com.nortavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.uzmap.pkg.host.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request/listener list, going offline, MsgLayer's wait for the service, MsgService's sys commands. */
@RunWith(RobolectricTestRunner.class)
public class NLayerTest {
	/**
	 * Records each proc call as "cmd para" and each error as "error type". The list is
	 * synchronized because deliveries come from other threads while the test reads it.
	 */
	static class Rec extends Callback.Stub {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void proc(int cmd, boolean local, String para) {
			got.add(cmd + " " + para);
		}

		@Override
		public void error(int type, String info) {
			got.add("error " + type);
		}
	}

	@Before
	public void clear() {
		// Without this reset, listeners and the login id left by an earlier test would change the
		// results.
		NLayer.clearMsgLsn();
		NLayer.curr_login_cid = null;
	}

	/** What r got once the pool has delivered n calls (or 5 s passed) and 100 ms more. */
	private static List<String> got(Rec r, int n) throws Exception {
		// Polls at most 100 × 50 ms = 5 s. It then waits 100 ms more, so a delivery beyond n would
		// still show up in the returned copy.
		for (int i = 0; i < 100 && r.got.size() < n; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return new ArrayList<>(r.got);
	}

	@Test
	public void replyGoesToItsRequestOnceAndToListenersOfItsType() throws Exception {
		Rec req = new Rec(), sys7 = new Rec(), net70 = new Rec();
		// push registers a one-shot request; addMsgLsn registers lasting listeners. Of the two
		// replies, req gets one, sys7 gets both, and the NETWORK listener gets none.
		NLayer.rl.push(202, 5, NLayer.MsgType.SYSTEM, req);
		NLayer.addMsgLsn(202, 7, NLayer.MsgType.SYSTEM, sys7);
		NLayer.addMsgLsn(202, 70, NLayer.MsgType.NETWORK, net70);
		NLayer.rl.handMsg(202, 5, NLayer.MsgType.SYSTEM, "{}");
		NLayer.rl.handMsg(202, 5, NLayer.MsgType.SYSTEM, "{}");
		assertEquals(Arrays.asList("202 {}", "202 {}"), got(sys7, 2));
		assertEquals(Arrays.asList("202 {}"), got(req, 1));
		assertEquals(0, got(net70, 0).size());
		// Drops every listener of module 7, so only the module 70 listener's key is left in mps.
		NLayer.removeMsgLsn(7);
		assertEquals(Collections.singleton("M:70:0:202"), NLayer.rl.mps.keySet());
	}

	@Test
	public void unansweredRequestTimesOutAnsweredOneDoesNot() throws Exception {
		Rec answered = new Rec(), silent = new Rec();
		NLayer.rl.push(5, 1, NLayer.MsgType.NETWORK, answered);
		NLayer.rl.push(5, 2, NLayer.MsgType.NETWORK, silent);
		NLayer.rl.handMsg(5, 1, NLayer.MsgType.NETWORK, "{}");
		got(answered, 1);
		// After 29 s the silent request has no error yet. One more second produces the timeout, so
		// it fires at 30 s. The answered request still has only its one reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, got(silent, 0).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("error " + NLayer.ERR_TIMEOUT), got(silent, 1));
		assertEquals(Arrays.asList("5 {}"), got(answered, 2));
	}

	@Test
	public void errorFailsRequestsAndKeepsListeners() throws Exception {
		Rec req = new Rec(), lsn = new Rec();
		NLayer.curr_login_cid = "c1";
		NLayer.rl.push(5, 1, NLayer.MsgType.SYSTEM, req);
		NLayer.addMsgLsn(99, 7, NLayer.MsgType.NETWORK, lsn);
		// The error clears the login id and fails the pending request with the same code. The
		// listener survives and still receives the later recv.
		NLayer.error(NLayer.ERR_NO_NETWORK, "gone");
		assertEquals(Arrays.asList("error " + NLayer.ERR_NO_NETWORK), got(req, 1));
		assertNull(NLayer.curr_login_cid);
		NLayer.recv(99, 0, "{}");
		assertEquals(Arrays.asList("99 {}"), got(lsn, 1));
	}

	/** Offline, a request gets one error and is not sent, so no timeout follows it. */
	@Test
	public void requestWhileOfflineFailsOnce() throws Exception {
		Rec r = new Rec();
		// curr_login_cid is null after clear, so this request fails at once with ERR_NOLOGIN.
		// Idling 31 s, past the 30 s timeout, adds nothing.
		NLayer.req(5, "{}", NLayer.MsgType.SYSTEM, r);
		got(r, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(Arrays.asList("error " + NLayer.ERR_NOLOGIN), got(r, 2));
	}

	/** A SYSTEM request without a callback goes out on the SYSTEM channel, so its reply reaches SYSTEM listeners. */
	@Test
	public void systemRequestWithoutCallbackUsesTheSystemChannel() throws Exception {
		Host host = new Host(new PrintStream(new ByteArrayOutputStream()));
		host.start();
		IMessage msg = (IMessage) host.service(MsgService.class).onBind(new Intent());
		// Logs in through the binder, then waits until NLayer reports c1001 online before any
		// request is sent.
		msg.login("13800000001", "123456", null);
		online(host, true);
		Rec sys = new Rec();
		NLayer.addMsgLsn(104, 7, NLayer.MsgType.SYSTEM, sys);
		// No callback is given, so the reply can only reach the SYSTEM listener for command 104.
		NLayer.req(104, "{}", NLayer.MsgType.SYSTEM, null);
		assertEquals(1, got(sys, 1).size());
	}

	/** A user file is copied whole even when the asset comes in more than one read. */
	@Test
	public void copyFileCopiesAllOfTheStream() throws Exception {
		// The temp path plus ".new" gives a file that does not exist yet, for copyFile to create.
		File dest = new File(File.createTempFile("copy", ".db").getPath() + ".new");
		dest.deleteOnExit();
		// SequenceInputStream never returns bytes of both streams in one read. The 8000 bytes
		// therefore take more than one read, and all must land in dest.
		assertTrue(NConnInfo.copyFile(new SequenceInputStream(new ByteArrayInputStream(new byte[3000]),
				new ByteArrayInputStream(new byte[5000])), dest));
		assertEquals(8000, dest.length());
	}

	@Test
	public void offLineTakesTypesOneAndTwo() {
		// The login id is set again on every pass. Only types 1 and 2 return true and clear it;
		// types 0 and 3 leave it.
		for (int type = 0; type <= 3; type++) {
			NLayer.curr_login_cid = "c1";
			assertEquals(type == 1 || type == 2, NLayer.doOffLine(type));
			assertEquals(type == 1 || type == 2, NLayer.curr_login_cid == null);
		}
	}

	/** A call made before the service is bound goes on when it connects, even if that comes first. */
	@Test
	public void waitingCallGoesOnWhenTheServiceConnects() throws Exception {
		Host host = new Host(new PrintStream(new ByteArrayOutputStream()));
		host.start();
		CountDownLatch hold = new CountDownLatch(1), done = new CountDownLatch(1);
		// Keeps MsgLayer's executor busy, so the req below has to wait behind this task.
		MsgLayer.es.submit(() -> hold.await(9, TimeUnit.SECONDS));
		MsgLayer.ref(host.app()).req(104, null, 1, new MsgLayer.ICallback() {
			public void proc(int cmd, JSONObject obj) {
			}

			public void error(JSONObject obj) {
				done.countDown();
			}
		});
		// Runs the pending main-thread work, so the service connects while the executor is still
		// held. The connection thus comes before the waiting call runs, and that call must still
		// finish (here through error).
		host.pump();
		hold.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void sysCommands() throws Exception {
		Host host = new Host(new PrintStream(new ByteArrayOutputStream()));
		host.start();
		IMessage msg = (IMessage) host.service(MsgService.class).onBind(new Intent());
		msg.login("13800000001", "123456", null);
		online(host, true);
		NLayer.addMsgLsn(202, 7, NLayer.MsgType.SYSTEM, new Rec());
		NLayer.addMsgLsn(202, 7, NLayer.MsgType.NATIVE, new Rec());
		NLayer.addMsgLsn(98, 8, NLayer.MsgType.NETWORK, new Rec());
		// sys 0 removes just the listener matching the cmd, moudleId and msgType given, leaving 2
		// of the 3. sys 1 then removes the rest of module 7.
		msg.sys(0, "{\"cmd\":202,\"moudleId\":7,\"msgType\":1}");
		assertEquals(2, NLayer.rl.mps.size());
		msg.sys(1, "{\"moudleId\":7}");
		assertEquals(Collections.singleton("M:8:0:98"), NLayer.rl.mps.keySet());

		// sys 4 goes offline and sys 3 comes back online. sys 7 sends one logout broadcast, and
		// the client then comes online again. sys 2 logs out for good: a second logout broadcast,
		// and the token preference is removed. sys 9 given text that is not JSON still returns
		// true.
		msg.sys(4, "{}");
		assertFalse(NLayer.isOnLine("c1001"));
		msg.sys(3, "{}");
		assertTrue(NLayer.isOnLine("c1001"));
		msg.sys(7, "{}");
		online(host, true);
		assertEquals(1, Collections.frequency(actions(host), "com.nortavia.logout"));
		msg.sys(2, "{}");
		assertFalse(NLayer.isOnLine("c1001"));
		assertEquals(2, Collections.frequency(actions(host), "com.nortavia.logout"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app()).contains("-==KEY_TK==-"));
		assertTrue(msg.sys(9, "not json"));
	}

	/**
	 * Waits at most 50 × 100 ms through host.waitFor, then fails the test if the state is still
	 * not reached.
	 */
	private static void online(Host host, boolean on) throws Exception {
		for (int i = 0; i < 50 && NLayer.isOnLine("c1001") != on; i++) {
			host.waitFor(100);
		}
		assertEquals(on, NLayer.isOnLine("c1001"));
	}

	/**
	 * Lists the actions of every broadcast the app has sent so far, in order.
	 */
	private static List<String> actions(Host host) {
		List<String> l = new ArrayList<>();
		for (Intent i : shadowOf(host.app()).getBroadcastIntents()) {
			l.add(i.getAction());
		}
		return l;
	}
}
