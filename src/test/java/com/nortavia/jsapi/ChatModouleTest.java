/*
 * Drives the app through a scripted Host and checks the text the host prints. logIn starts a host,
 * logs in, and polls until MsgLayer has its device information. run clears the shared output
 * buffer, plays a script and polls for an expected string. Each test then asserts on the returned
 * output, using count for how many times a line appears. Later runs in a test depend on the state
 * that earlier runs left, such as an open room or a registered callback.
 */
package com.nortavia.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortavia.service.MsgLayer;
import com.nortavia.service.NormalNotification;
import com.uzmap.pkg.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatModoule's jobs and the entrance screen's resume, run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class ChatModouleTest {
	/**
	 * Registers the SET, EXITChat and chatting callbacks, opens room R0001 as role 1, and waits
	 * 1.5 s. Tests prepend it to any script that needs the room open.
	 */
	private static final String CHAT = "ChatModoule.regCallBack {\"CallBackName\":\"SET\"}\n"
			+ "ChatModoule.regCallBack {\"CallBackName\":\"EXITChat\"}\n"
			+ "ChatModoule.regCallBack {\"CallBackName\":\"chatting\"}\n"
			+ "ChatModoule.chat {\"RID\":\"R0001\",\"ROLE\":\"1\"}\nwait 1.5\n";
	/**
	 * The host writes all its output here, and run resets it, so each returned string holds one
	 * run only.
	 */
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private Host host;

	@Before
	public void logIn() throws Exception {
		host = new Host(new PrintStream(buf, true, "UTF-8"));
		host.start();
		// Polls at most 50 times at 100 ms, for 5 s in all. If the information never arrives, the
		// tests run anyway.
		host.step("NetModule.login", "{\"usrName\":\"13800000001\",\"passwd\":\"123456\"}");
		for (int i = 0; i < 50 && MsgLayer.ref(host.app()).getMacInfo() == null; i++) {
			host.waitFor(100);
		}
	}

	/** Runs the steps, then waits until the output has expect (at most 5 s); the output of the steps. */
	private String run(String script, String expect) throws Exception {
		buf.reset();
		host.run(new StringReader(script));
		// An empty expect is contained in any output, so run("...", "") returns as soon as the
		// script has been played.
		for (int i = 0; i < 50 && !buf.toString("UTF-8").contains(expect); i++) {
			host.waitFor(100);
		}
		return buf.toString("UTF-8");
	}

	private static int count(String out, String regex) {
		int n = 0;
		// Counts non-overlapping matches, since each find resumes after the previous match.
		for (Matcher m = Pattern.compile(regex).matcher(out); m.find();) {
			n++;
		}
		return n;
	}

	/** The room's view, its name, the page's buttons, and its removal. */
	@Test
	public void chatViewShowsTheRoom() throws Exception {
		String out = run("server.say 13800000002 m1\n" + CHAT + "screen", "");
		assertTrue(out, out.contains("#iv_username \"角色2\""));
		// The call button stays disabled until device ACCF00D0001 logs in, and it is disabled
		// again after that device logs out.
		assertTrue(out.contains("#rl_call disabled"));
		out = run("server.login ACCF00D0001\nChatModoule.chatChangeName {\"NAME\":\"家\"}\nscreen", "");
		assertTrue(out.contains("#name \"家\""));
		assertFalse(out.contains("disabled"));
		out = run("server.rename 我们家\nChatModoule.updateRoleInfo\nChatModoule.setMask\ntap rl_menu\ntap rl_out\n"
				+ "server.logout ACCF00D0001\nscreen", "");
		assertTrue(out.contains("#name \"我们家\""));
		assertTrue(out.contains("#rl_call disabled"));
		assertEquals(2, count(out, "regCallBack success \\{\\}"));
		// After clearChat the screen dump no longer lists the chat's list view.
		assertFalse(run("ChatModoule.clearChat\nscreen", "").contains("#list"));
	}

	/** Messages from the page and the record button, paging, playing and the row menu. */
	@Test
	public void messagesAreSentPagedPlayedAndHandled() throws Exception {
		StringBuilder says = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			says.append("server.say 13800000002 m").append(i).append('\n');
		}
		// Ten texts and one voice message are queued before the room opens. Pulling down then
		// loads the earlier page, so the first row belongs to role 2.
		String out = run(says + "server.voice 13800000002 3\n" + CHAT + "pull down list\nwait 0.5\nrows list", "");
		assertTrue(out, out.contains("rows list\nrow 1: 角色2 1\""));
		// The 500 ms hold is too short and only shows a toast. The 2000 ms hold records a message,
		// which appears after the one sent by sendMessage.
		out = run("ChatModoule.sendMessage {\"GROUPID\":\"R0001\",\"MSG\":\"{\\\"L\\\":\\\"3\\\"}\"}\nhold voice_btn 500\ntoast\n"
				+ "wait 1.2\nhold voice_btn 2000\nwait 3\npull up list\nrows list", "");
		assertTrue(out.contains("sendMessage success {\"Flag\":0}"));
		assertTrue(out.contains("toast: 时间太短  录音失败"));
		assertTrue(out, out.matches("(?s).*row 10: 角色2 3\"\nrow 11: 角色1 3\"\nrow 12: 角色1 \\d\"\n.*"));
		out = run("taprow list 12 rl_voice\nwait 2.5\ntaprow list 10 rl_voice\nwait 3.5\n"
				+ "longtap list 12 rl_voice\ntap btn1\nwait 1\nlongtap list 12 rl_voice\ntap btn2\nwait 0.5\ntoast\n"
				+ "longtap list 11 rl_voice\ntap btn3\nwait 0.5\ntoast\nrows list", "");
		// The own recording plays from a local Rec file named by 40 hex characters. The received
		// one plays from the local server as .fs, lasting 3000 to 3999 ms.
		assertTrue(out, out.matches("(?s).*player opens \\S+/Rec/[0-9a-f]{40} \\(\\d+ ms\\)\n"
				+ ".*player opens http://127.0.0.1:\\d+/[0-9a-f]{40}.fs \\(3\\d\\d\\d ms\\).*"));
		assertTrue(out.contains("toast: 收藏成功"));
		assertTrue(out.contains("toast: 删除成功"));
		// [^r]*$ forbids any later row line, so row 12 is the last one in the list.
		assertTrue(out, out.matches("(?s).*row 11: 角色1 \\d\"\nrow 12: 角色1 \\d\"\n[^r]*$"));
	}

	/** Sliding up from the press point cancels; after the system cancels a gesture, a hold records again. */
	@Test
	public void cancelledGestureLeavesTheButtonWorking() throws Exception {
		run(CHAT, "");
		ViewGroup btn = (ViewGroup) host.view("voice_btn");
		long t = SystemClock.uptimeMillis();
		// The arguments are downTime, eventTime, action, x, y and metaState. Moving from y 100 to
		// y 40 slides 60 px up from the press point.
		btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 100, 0));
		btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, 40, 0));
		assertEquals("松开手指 取消录音", ((TextView) btn.getChildAt(0)).getText().toString());
		// A cancel from the system, not an up. The hold that follows must still produce a new role
		// 1 row.
		btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 40, 0));
		String out = run("wait 1.2\nhold voice_btn 2000\nwait 3\nrows list", "");
		assertTrue(out, out.matches("(?s).*row \\d+: 角色1 \\d\"\n.*"));
	}

	/** Notifications of others' messages, their tap and the app's return with a new index. */
	@Test
	public void notificationsAndResumeReachThePage() throws Exception {
		String out = run("wifi.connected\nNetModule.login {\"usrName\":\"13800000001\",\"passwd\":\"123456\"}\nscreen\n"
				+ "tap button1\nwifi.connected HomeWiFi", "");
		// The no-network text must appear exactly once across the whole script.
		assertEquals(1, count(out, "\"无网络连接\""));
		run(CHAT + "ChatModoule.setDisturb {\"S\":\"0\"}\nChatModoule.startNotice\nserver.say 13800000002 hi", "");
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to 10 s, at 100 ms a step, for the first notification.
		for (int i = 0; i < 100 && shadowOf(nm).getActiveNotifications().length == 0; i++) {
			host.waitFor(100);
		}
		// Waits for regCallBack, the callback that the notification tap triggers.
		out = run("home\nnotification", "regCallBack");
		assertTrue(out.contains("host: tapped notification \"收到一条语音\"\nChatModoule.regCallBack success {}"));
		out = run("ChatModoule.sendMessage {\"GROUPID\":\"R0001\",\"MSG\":\"{\\\"L\\\":\\\"1\\\"}\"}\nwait 1\nnotification\n"
				+ "ChatModoule.setDisturb {\"S\":\"1\"}\nserver.say 13800000002 hi\nnotification", "");
		// No notification follows the user's own message, and none follows a message received with
		// disturb set to 1.
		assertEquals(2, count(out, "host: no notification"));
		// nanoTime makes the index unique, so launching the same index twice must give only one
		// callback.
		String index = "{\"flag\":true,\"index\":" + System.nanoTime() + "}";
		assertEquals(1, count(run("home\nlaunch " + index + "\nhome\nlaunch " + index, ""), "regCallBack success"));
	}

	/** Another member's message of another kind than voice shows its own text. */
	@Test
	public void notificationShowsTheTextOfOtherKinds() throws Exception {
		run("ChatModoule.setDisturb {\"S\":\"0\"}", "");
		new NormalNotification(host.app()).setData(new JSONObject().put("RID", "R0001").put("UID", "u1002")
				.put("MTYPE", "S").put("MSG", "{\"M\":\"晚饭好了\"}"));
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("晚饭好了", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/** The call button calls the room's device; incoming calls are rejected or answered. */
	@Test
	public void callsGoOutAndComeIn() throws Exception {
		// The room's device logs in first, so the call has someone to reach.
		run(CHAT + "server.login ACCF00D0001", "");
		String out = run("tap rl_call\nanswer\nwait 1.5\nscreen\ntap btn_cut_line\nring 1003\nscreen", "");
		assertTrue(out, out.matches("(?s).*#tv_msg \"通话中...\"\n *TextView #tv_time \"00:0\\d\".*"));
		assertTrue(out.contains("#tv_role_1 \"角色1\"") && out.contains("#tv_role_2 \"角色A\""));
		assertTrue(out.contains("#tv_msg \"接听中 ...\""));
		assertTrue(out.contains("#tv_role_1 \"角色A\""));
		out = run("tap btn_reject_line\nscreen\nring 1003\ntap btn_accept_line\nwait 1.2\nscreen\nhangup\nscreen", "");
		assertTrue(out, out.matches("(?s).*#tv_time \"00:0\\d\".*"));
		// The entrance activity's window is reported twice across the reject, answer and hang-up
		// steps.
		assertEquals(2, count(out, "window: com.nortavia.activity.EntranceActivity"));
	}
}
