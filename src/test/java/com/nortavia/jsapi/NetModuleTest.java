/*
 * Drives NetModule and MediaModule.encodeBaseInfo through a Host whose printed output lands in
 * buf, so every callback and server line can be searched as text. Each test writes script lines to
 * run, which then polls the output until the given fragments appear before returning it. logIn
 * waits for MsgLayer's MacInfo as well as the login callback, so the steps after it see the
 * logged-in account. broadcasts reads what the app has sent through Robolectric's shadow, and
 * count tallies callbacks by regex.
 */
package com.nortavia.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.nortavia.netinfo.NetCodec;
import com.nortavia.service.MsgLayer;
import com.nortavia.utils.TL;
import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetModule's jobs and encodeBaseInfo, run as the host runs them against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetModuleTest {
	/**
	 * Holds everything the host prints; run resets it, so a result mostly holds the output of that
	 * script alone.
	 */
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;

	@Before
	public void start() throws Exception {
		// Auto-flush is on, so each printed line reaches buf before the test reads it.
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
	}

	/** Runs the steps, then waits until the output has all of expect (at most 5 s) and 300 ms more. */
	private String run(String script, String... expect) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		// Polls at most 50 times at 100 ms, so about 5 s; with no expect arguments has returns
		// true at once and the loop is skipped.
		for (int i = 0; i < 50 && !has(buf.toString("UTF-8"), expect); i++) {
			host.waitFor(100);
		}
		// The extra 300 ms lets output that follows the awaited fragments, such as a second
		// callback, arrive before the test counts or checks for its absence.
		host.waitFor(300);
		return buf.toString("UTF-8");
	}

	private static boolean has(String out, String... expect) {
		// An empty expect list falls through to true.
		for (String e : expect) {
			if (!out.contains(e)) {
				return false;
			}
		}
		return true;
	}

	/** Logs in and waits for the account's MacInfo that the login loads. */
	private String logIn() throws Exception {
		String out = run("NetModule.login {\"usrName\":\"13800000001\",\"passwd\":\"123456\"}", "NetModule.login");
		// The login callback can be printed before MacInfo is set, so this polls up to 5 s more
		// for it.
		for (int i = 0; i < 50 && MsgLayer.ref(host.app()).getMacInfo() == null; i++) {
			host.waitFor(100);
		}
		return out;
	}

	private List<String> broadcasts() {
		List<String> l = new ArrayList<>();
		// The shadow keeps every broadcast sent since the app started, so contains also matches
		// broadcasts sent earlier in the same test.
		for (Intent i : shadowOf(host.app()).getBroadcastIntents()) {
			l.add(i.getAction());
		}
		return l;
	}

	@Test
	public void startRegistersTheDevice() throws Exception {
		// Registration finishes after start; "-" stands for no id yet, so this polls up to 5 s for
		// a real one, which must match the id the server printed.
		for (int i = 0; i < 50 && TL.getDid(host.app()).equals("-"); i++) {
			host.waitFor(100);
		}
		Matcher m = Pattern.compile("dev.reg (\\w+)").matcher(buf.toString("UTF-8"));
		assertTrue(m.find());
		assertEquals(m.group(1), TL.getDid(host.app()));
	}

	@Test
	public void loginRightWrongEmpty() throws Exception {
		// A wrong password, then an empty user name; the run waits for the -2 failure reply, and
		// the checks below expect each case to send its own broadcast.
		run("NetModule.login {\"usrName\":\"13800000001\",\"passwd\":\"000000\"}\n"
				+ "NetModule.login {\"usrName\":\"\",\"passwd\":\"x\"}", "{\"rst\":-2,\"msg\":\"登录失败\"}");
		assertTrue(broadcasts().contains("com.nortavia.login.authz.fails"));
		assertTrue(broadcasts().contains("com.nortavia.login.paraerr"));
		// No failed login may send the plain login broadcast; only the successful login below
		// does.
		assertFalse(broadcasts().contains("com.nortavia.login"));
		assertTrue(logIn().contains("NetModule.login success {\"rst\":0,\"msg\":\"登录成功\"}"));
		assertTrue(broadcasts().contains("com.nortavia.login"));
	}

	@Test
	public void logout() throws Exception {
		logIn();
		// Waits until the server reports the user offline before checking the stored keys.
		run("NetModule.logout", "13800000001 offline");
		assertTrue(broadcasts().contains("com.nortavia.logout"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app()).contains("-==KEY_CID==-"));
	}

	@Test
	public void req() throws Exception {
		// Before any login the request fails with code -1.
		assertTrue(run("NetModule.req {\"cmd\":104,\"type\":1}", "NetModule.req").contains("NetModule.req error {\"code\":-1,"));
		logIn();
		String out = run("NetModule.req {\"cmd\":104,\"type\":1}\nNetModule.req {\"cmd\":0}", "NetModule.req success");
		assertTrue(out.contains("NetModule.req success {\"projectNo\":\"garvarel\",\"usid\":\"u1001\""));
		// Two requests but one callback: cmd 0 gives neither success nor error.
		assertEquals(1, count(out, "NetModule.req (success|error)"));
	}

	/** The synchronous request gives back the server's reply. */
	@Test
	public void syncReqReturnsTheReply() throws Exception {
		logIn();
		// req blocks until the reply, so it runs on its own thread while this thread keeps calling
		// host.waitFor for up to 10 s.
		FutureTask<JSONObject> f = new FutureTask<>(() -> MsgLayer.ref(host.app()).req(104, 1, new JSONObject()));
		new Thread(f).start();
		for (int i = 0; i < 100 && !f.isDone(); i++) {
			host.waitFor(100);
		}
		assertEquals("u1001", f.get(1, TimeUnit.SECONDS).optString("usid"));
	}

	/** A notice has no callback; its reply still reaches the page's listener of that command. */
	@Test
	public void noticeReplyReachesListeners() throws Exception {
		logIn();
		run("NetModule.reg {\"cmd\":104}");
		buf.reset();
		// A notice passes no callback; the only output expected is the listener registered by
		// NetModule.reg above.
		MsgLayer.ref(host.app()).notice(104, new JSONObject());
		for (int i = 0; i < 50 && !buf.toString("UTF-8").contains("NetModule.reg"); i++) {
			host.waitFor(100);
		}
		assertTrue(buf.toString("UTF-8").contains("NetModule.reg success {\"projectNo\":\"garvarel\""));
	}

	/** Commands 1..65535 and types 0..2 go out; others are dropped without a callback. */
	@Test
	public void reqArgumentBounds() throws Exception {
		logIn();
		// cmd 65536 and type 3 are out of range and dropped; 65535 and 1 go out, and the server
		// answers each with an unknown-command error. The trailing quote in "unknown command 1\""
		// keeps it from matching the reply to 104 or 65535, and the 2 counted callbacks are those
		// two errors.
		String out = run("NetModule.req {\"cmd\":65536,\"type\":1}\nNetModule.req {\"cmd\":104,\"type\":3}\n"
				+ "NetModule.req {\"cmd\":65535,\"type\":2}\nNetModule.req {\"cmd\":1,\"type\":0}",
				"unknown command 65535", "unknown command 1\"");
		assertEquals(2, count(out, "NetModule.req (success|error)"));
	}

	@Test
	public void trans() throws Exception {
		logIn();
		// The server logs in a second user; trans to u1002 reaches it, shown by the server's "got
		// 7" line, while u9999 is offline and gets the not-online error text.
		String out = run("server.login 13800000002\nNetModule.trans {\"cmd\":7,\"aim\":\"u1002\",\"para\":{\"ring\":1}}\n"
				+ "NetModule.trans {\"cmd\":7,\"aim\":\"u9999\",\"para\":{}}", "{\"S\":\"0\"}", "目标不在线");
		assertTrue(out.contains("server: 13800000002 got 7 {\"ring\":1}"));
		assertTrue(out.contains("NetModule.trans success {\"error\":\"目标不在线\""));
	}

	@Test
	public void regUntilUnreg() throws Exception {
		logIn();
		// With cmd 99 registered, the second user's login pushes a callback carrying USRID 1002.
		assertTrue(run("NetModule.reg {\"cmd\":99}\nserver.login 13800000002", "NetModule.reg")
				.contains("NetModule.reg success {\"USRID\":\"1002\"}"));
		// After unreg the same login gives no callback; with no expect arguments run waits only
		// its 300 ms.
		assertFalse(run("NetModule.unreg {\"cmd\":99}\nserver.logout 13800000002\nserver.login 13800000002")
				.contains("NetModule.reg"));
	}

	@Test
	public void encodeBaseInfo() throws Exception {
		logIn();
		Matcher m = Pattern.compile("encodeBaseInfo success (\\S+)").matcher(run("MediaModule.encodeBaseInfo {\"APP\":\"chat\"}"));
		assertTrue(m.find());
		// The callback's text is encoded; NetCodec.decode turns it back into JSON, which must hold
		// exactly these four keys.
		JSONObject o = new JSONObject(NetCodec.decode(m.group(1)));
		assertEquals(4, o.length());
		assertEquals("garvarel", o.getString("PN"));
		assertEquals("c1001", o.getString("CID"));
		assertEquals(0, o.getInt("MODE"));
		assertEquals("chat", o.getString("APP"));
	}

	private static int count(String out, String regex) {
		int n = 0;
		// find resumes after each match, so matches are counted without overlap.
		for (Matcher m = Pattern.compile(regex).matcher(out); m.find();) {
			n++;
		}
		return n;
	}
}
