/*
 * Checks MessageManager's 204 paging and how replies are merged, ChatMessageAdapter's rows,
 * CallActity's screen and locks, and ChatModoule's requests, with Service swapped into MsgLayer in
 * place of the message service. Service answers each request synchronously from a queue filled
 * beforehand, so a test queues the replies first and then calls the code. MessageManager posts
 * list positions to a main-looper Handler, which setUp records in sels; tests idle the main looper
 * to deliver them. reply builds 204 answers from short row strings, and last and mids read what
 * was sent and what the list holds.
 */
package com.nortavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarel.R;
import com.nortavia.CallActity;
import com.nortavia.ChatMessageAdapter;
import com.nortavia.MessageManager;
import com.nortavia.jsapi.ChatModoule;
import com.nortavia.msg.LECDevice;
import com.nortavia.msg.Listener;
import com.nortavia.utils.Global;
import com.nortavia.utils.IdType;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The chat rules: 204 paging and replies, the message rows, the call screen, the chat's replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
	/**
	 * Plays MsgService: keeps each request and answers it with the next reply queued, if any; keeps
	 * the pushes' callbacks; a login succeeds.
	 */
	static class Service extends IMessage.Stub {
		/**
		 * Each request body with its cmd added, oldest first; last() reads the newest.
		 */
		final List<JSONObject> sent = new ArrayList<>();
		/**
		 * First in, first out; a request made while it is empty gets no callback at all.
		 */
		final Deque<String> replies = new ArrayDeque<>();
		/**
		 * A second registration for the same cmd replaces the first callback.
		 */
		final Map<Integer, Callback> pushes = new HashMap<>();

		public void req(int cmd, String m, int msgType, Callback cbk) {
			try {
				sent.add(new JSONObject(m).put("cmd", cmd));
				if (!replies.isEmpty()) {
					// The callback runs inside req, before it returns, so its effect is visible
					// right after the call under test.
					cbk.proc(cmd, false, replies.poll());
				}
			} catch (Exception e) {
				// JSON errors are rethrown unchecked, so a malformed request body fails the test.
				throw new RuntimeException(e);
			}
		}

		public void reg(int cmd, int moudleId, int msgType, Callback cbk) {
			pushes.put(cmd, cbk);
		}

		/**
		 * Never calls back.
		 */
		public void loginDelay(String usr, String pwd, Callback cbk) {
		}

		public void login(String usr, String pwd, Callback cbk) throws android.os.RemoteException {
			// Every login succeeds with an empty object.
			cbk.proc(0, false, "{}");
		}

		/**
		 * Every sys command reports success.
		 */
		public boolean sys(int command, String para) {
			return true;
		}
	}

	private final Service service = new Service();
	/**
	 * Positions posted with what 1, in order; any other message is recorded as null.
	 */
	private final List<Integer> sels = new ArrayList<>();
	private Activity activity;
	private MessageManager mm;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MsgLayer layer = MsgLayer.ref(activity);
		// Idles the main looper after MsgLayer.ref, then swaps in service, so the layer's later
		// requests and registrations go to it.
		shadowOf(Looper.getMainLooper()).idle();
		layer.msg = service;
		mm = new MessageManager(activity, new Handler(Looper.getMainLooper(), m -> {
			sels.add(m.what == 1 ? m.getData().getInt("sel") : null);
			return true;
		}));
		// u1 is the viewer, so rows with UID u1 count as the viewer's own messages.
		mm.setUID("u1");
	}

	/** A 204 reply: rows of "MID UID CSTAT [MTYPE L]" for the room. */
	private void reply(String rid, String... rows) throws Exception {
		JSONArray data = new JSONArray();
		for (String row : rows) {
			// The appended " V 3.7" supplies MTYPE V and L 3.7 when a row gives three fields;
			// "00003 u2 0 S 0" keeps its own S and 0 and ignores the extras.
			String[] f = (row + " V 3.7").split(" ");
			data.put(new JSONObject().put("MID", f[0]).put("UID", f[1]).put("CSTAT", f[2]).put("MTYPE", f[3])
					.put("MSG", new JSONObject().put("E", "k" + f[0]).put("L", f[4]).put("M", "tip").toString()));
		}
		// data is the array's JSON text, not a nested array.
		service.replies.add(new JSONObject().put("RID", rid).put("data", data.toString()).toString());
	}

	private String mids() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < mm.getSize(); i++) {
			b.append(mm.getMessageBody(i).getMID()).append(' ');
		}
		// Idles after reading so selections posted during the calls reach sels.
		shadowOf(Looper.getMainLooper()).idle();
		return b.toString().trim();
	}

	private JSONObject last() {
		return service.sent.get(service.sent.size() - 1);
	}

	@Test
	public void pagingCursorsFollowTheOldestAndNewestMid() throws Exception {
		service.replies.add("{\"RID\":\"r1\",\"data\":\"[]\"}");
		mm.chatMenberChange("r1", "1");
		mm.loadMoreMsg("", MessageManager.ATTOP);
		// The first page sends no cursor, only RID and cmd.
		assertEquals("{\"RID\":\"r1\",\"cmd\":204}", last().toString());

		// a hidden (deleted) row still moves the cursors
		reply("r1", "0000B u2 0", "0000A u2 2", "0000C u1 0");
		// 0000A has CSTAT 2 and is hidden, yet the next top page starts from it as the oldest MID;
		// the newest, 0000C, serves both ATLAST and receiveMsg.
		mm.loadMoreMsg("", MessageManager.ATTOP);
		assertEquals("0000B 0000C", mids());
		mm.loadMoreMsg("", MessageManager.ATTOP);
		assertEquals("0000A", last().getString("STR"));
		mm.loadMoreMsg("", MessageManager.ATLAST);
		assertEquals("0000C", last().getString("ETR"));
		mm.receiveMsg(204);
		assertEquals("0000C", last().getString("ETR"));
	}

	@Test
	public void anotherRoomPagesFromItsOwnMids() throws Exception {
		reply("r1", "00001 u2 0", "0000Z u2 0");
		mm.chatMenberChange("r1", "1");
		reply("r2", "0000B u2 0", "0000C u2 0");
		mm.chatMenberChange("r2", "1");
		// Only r2's rows, B and C, set the cursors once r2 is entered; r1's 00001 and 0000Z are
		// not used.
		mm.loadMoreMsg("", MessageManager.ATTOP);
		assertEquals("0000B", last().getString("STR"));
		mm.loadMoreMsg("", MessageManager.ATLAST);
		assertEquals("0000C", last().getString("ETR"));
	}

	@Test
	public void repliesArePrependedAppendedOrDropped() throws Exception {
		// A reply for r2 while r1 is entered is dropped, so the list stays empty.
		reply("r2", "00001 u2 0");
		mm.chatMenberChange("r1", "1");
		assertEquals("", mids());
		reply("r1", "0000y u2 0", "0000z u1 0");
		mm.loadMoreMsg("", -1);
		reply("r1", "0000x u2 0");
		mm.loadMoreMsg("", MessageManager.ATTOP);
		// y and z come from the -1 load and x is prepended at the top, recording 2 then 1.
		assertEquals("0000x 0000y 0000z", mids());
		assertEquals("[2, 1]", sels.toString());

		// at the bottom, the next MID in base 62 joins silently and scrolls to the end
		mm.setBotoom(true);
		// 00010 follows 0000z in base 62 and joins with 4; 00012 skips a MID but is the viewer's
		// own, so it joins silently with 5.
		reply("r1", "00010 u2 0");
		mm.receiveMsg(204);
		reply("r1", "00012 u1 0");
		mm.receiveMsg(204);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// a gap before another member's message: a toast and the position is kept
		reply("r1", "00014 u2 0");
		// 00014 from u2 after the gap at 00013 raises the toast and records -1.
		mm.receiveMsg(204);
		assertEquals("0000x 0000y 0000z 00010 00012 00014", mids());
		assertEquals("[2, 1, 4, 5, -1]", sels.toString());
		assertEquals("收到一条信息", ShadowToast.getTextOfLatestToast());
		// A data that is no array adds nothing; the message posted for it is not what 1 and is
		// recorded as null.
		service.replies.add("{\"RID\":\"r1\",\"data\":\"{}\"}");
		mm.receiveMsg(204);
		mids();
		assertEquals("[2, 1, 4, 5, -1, null]", sels.toString());
	}

	@Test
	public void deletedRowsOnlyAtTheBottomAddNothing() throws Exception {
		reply("r1", "00001 u2 0");
		mm.chatMenberChange("r1", "1");
		mm.setBotoom(true);
		reply("r1", "00002 u2 2");
		// A deleted row alone at the bottom adds no row, but a position 1 is still recorded.
		mm.receiveMsg(204);
		assertEquals("00001", mids());
		assertEquals("[1, 1]", sels.toString());
	}

	/** The list sees the rows of a refresh from another thread only with its notice, on the UI thread. */
	@Test
	public void refreshFromAnotherThreadWaitsForTheUiThread() throws Exception {
		reply("r1", "00001 u2 0");
		mm.chatMenberChange("r1", "1");
		final ChatMessageAdapter adapter = new ChatMessageAdapter(activity);
		Thread t = new Thread(() -> adapter.refresh(mm));
		t.start();
		t.join();
		// The other thread's refresh shows in the count only once the main looper runs its notice.
		assertEquals(0, adapter.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void rowKindsAndBubbleWidth() throws Exception {
		// Own voice gives type 0, another member's voice 1, an S row 2; the bubble is 110 wide for
		// 3.7 s, 200 for 15 s, and 3.7 is shown as 3".
		reply("r1", "00001 u1 0 V 3.7", "00002 u2 0 V 15", "00003 u2 0 S 0");
		mm.chatMenberChange("r1", "1");
		ChatMessageAdapter adapter = new ChatMessageAdapter(activity);
		adapter.refresh(mm);
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));
		assertEquals(2, adapter.getItemViewType(2));
		ListView list = new ListView(activity);
		View sent = adapter.getView(0, null, list);
		assertEquals(110, sent.findViewById(R.id.rl_content).getLayoutParams().width);
		assertEquals("3\"", ((TextView) sent.findViewById(R.id.tv_length_no_fy)).getText().toString());
		assertEquals(200, adapter.getView(1, null, list).findViewById(R.id.rl_content).getLayoutParams().width);
		assertEquals("tip", ((TextView) adapter.getView(2, null, list).findViewById(R.id.system_tip)).getText().toString());
	}

	@Test
	public void callScreenShowsCallerAndCalleeHeads() {
		mm.putCallUserRole("100", "1");
		mm.putCallUserRole("200", "A");
		// A blank role makes the screen show the user id as IdType.UD formats it instead of a role
		// name.
		mm.putCallUserRole("300", " ");
		Global.callerID = "100";
		Global.calledID = "200";
		ActivityController<CallActity> c = Robolectric.buildActivity(CallActity.class).setup();
		CallActity call = c.get();
		assertEquals(activity.getString(R.string.family_role_1), text(call, R.id.tv_role_1));
		assertEquals(activity.getString(R.string.family_role_a), text(call, R.id.tv_role_2));
		// For this call the accept button is hidden and only hang-up shows.
		assertFalse(call.findViewById(R.id.btn_accept_line).isShown());
		assertEquals(View.VISIBLE, call.findViewById(R.id.btn_cut_line).getVisibility());
		c.destroy();

		Global.callerID = "100";
		Global.calledID = "300";
		c = Robolectric.buildActivity(CallActity.class).setup();
		assertEquals(IdType.UD.toStr(300), text(c.get(), R.id.tv_role_2));
		// the screen's end clears the call's parties
		c.destroy();
		// Destroying the screen clears both ids to empty strings.
		assertEquals("", Global.callerID + Global.calledID);
	}

	/** A failure reported off the UI thread shows; the screen's end gives the lock screen back. */
	@Test
	public void callScreenFailsOffTheUiThreadAndGivesBackTheLockScreen() throws Exception {
		ActivityController<CallActity> c = Robolectric.buildActivity(CallActity.class).setup();
		// getVoIP is private, so it is called by reflection to get the listener the screen uses.
		java.lang.reflect.Method m = CallActity.class.getDeclaredMethod("getVoIP");
		m.setAccessible(true);
		final Listener.VoIP voip = (Listener.VoIP) m.invoke(c.get());
		final Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				// FAILED is reported from a background thread; any throwable is kept so it is not
				// lost with the thread.
				voip.doProc("c1", "100", "200", LECDevice.CallDirect.OUTGOING, LECDevice.CallState.FAILED, 0);
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		t.join();
		// Idles so the update posted to the UI thread runs before the message text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(thrown[0]);
		assertEquals("拨打失败", text(c.get(), R.id.tv_msg));
		c.destroy();
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("t"))).isEnabled());
	}

	/** The call screen lets its screen-off lock go when the app's process leaves the foreground, and takes it back on return. */
	@Test
	public void callScreenLetsTheWakeLockGoInTheBackground() {
		ActivityController<CallActity> c = Robolectric.buildActivity(CallActity.class).setup();
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(),
				android.os.Process.myPid(), null);
		// IMPORTANCE_SERVICE marks the app's process as not in the foreground when the screen
		// stops.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
		c.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.destroy();
	}

	/**
	 * The chat in a room without a device, opened twice: the empty 387 answer and a member's presence
	 * leave calling off, and a login sends one 203.
	 */
	@Test
	public void chatInARoomWithoutADevice() throws Exception {
		// The login answer that MsgLayer.login consumes from the queue.
		service.replies.add(new JSONObject().put("projectNo", "p").put("usid", "u1").put("imsi", "").put("userId", 1001)
				.put("deviceId", 1).put("clientId", 1).put("deviceNo", "d").put("cid", "c").put("projectId", 7)
				.put("hostId", 1).toString());
		MsgLayer.ref(activity).login("a", "b", new MsgLayer.ICallback() {
			public void proc(int cmd, JSONObject obj) {
			}

			public void error(JSONObject obj) {
			}
		});
		NLayer.connInfo = new NConnInfo(activity, "p-1", 0);
		UZWebView wv = new UZWebView(activity);
		ChatModoule chat = new ChatModoule(wv);
		for (int i = 0; i < 2; i++) {
			// Four replies per opening, consumed in order by the chat's requests; the last is the
			// empty 387 answer.
			service.replies.addAll(Arrays.asList("{\"usid\":\"u1\"}", "{\"RID\":\"r1\",\"data\":\"[]\"}",
					"{\"R\":[{\"USID\":\"u1\",\"USRID\":\"1001\",\"FAMILYROLE\":\"1\"}]}", "{\"R\":[]}"));
			chat.jsmethod_chat(new UZModuleContext(new JSONObject().put("RID", "r1").put("ROLE", "1"), activity, null));
		}
		// The push registered for 99 reports another member, 1003.
		service.pushes.get(99).proc(99, false, "{\"USRID\":\"1003\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// The webview's second child is the chat's view; its call button stays disabled.
		assertFalse(((ViewGroup) wv.getChildAt(1)).findViewById(R.id.rl_call).isEnabled());
		service.sent.clear();
		activity.sendBroadcast(new Intent("com.nortavia.login"));
		shadowOf(Looper.getMainLooper()).idle();
		// One login broadcast sends exactly one 203 for r1, even though the chat was opened twice.
		assertEquals("[{\"RID\":\"r1\",\"cmd\":203}]", service.sent.toString());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
