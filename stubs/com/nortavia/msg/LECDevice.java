// Stand-in for the VoIP SDK: a plain in-process call switch. makeCall opens the logged-in call
// screen; answer(), ring(from) and hangup() are admin actions for the runner's script.
package com.nortavia.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LECDevice {
	public enum CallType {
		VOICE
	}

	public enum CallDirect {
		INCOMING, OUTGOING
	}

	public enum CallState {
		PROCEEDING, ALERTING, ANSWERED, RELEASED, FAILED
	}

	private static final Handler main = new Handler(Looper.getMainLooper());
	private static Context context;
	private static String user;
	private static Class<?> screen;
	private static IVoIPCallActivty activity;
	private static int seq;
	// The one call in progress: id, caller, called, direction; null when there is none.
	private static String callId, caller, called;
	private static CallDirect direct;

	public static synchronized void login(Context ctx, String userId, Class<? extends IVoIPCallActivty> cls) {
		context = ctx.getApplicationContext();
		user = userId;
		screen = cls;
		Log.i("LECDevice", "login " + userId);
	}

	public static synchronized void logout(Context ctx) {
		state(CallState.RELEASED);
		user = null;
	}

	public static synchronized void makeCall(CallType type, String to) {
		if (user == null || callId != null) {
			return;
		}
		open(user, to, CallDirect.OUTGOING);
	}

	/** Admin: the called side answers the outgoing call. */
	public static synchronized void answer() {
		state(CallState.ANSWERED);
	}

	/** Admin: another account calls the logged-in user. */
	public static synchronized void ring(String from) {
		if (user == null || callId != null) {
			return;
		}
		open(from, user, CallDirect.INCOMING);
	}

	/** Admin: the other side hangs up. */
	public static synchronized void hangup() {
		state(CallState.RELEASED);
	}

	private static void open(String from, String to, CallDirect cdr) {
		callId = "call" + (++seq);
		caller = from;
		called = to;
		direct = cdr;
		activity = null;
		context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static synchronized void attach(IVoIPCallActivty a) {
		if (callId == null) {
			return;
		}
		activity = a;
		if (direct == CallDirect.OUTGOING) {
			deliver(CallState.PROCEEDING);
		}
		deliver(CallState.ALERTING);
	}

	static synchronized void state(CallState s) {
		if (callId == null) {
			return;
		}
		deliver(s);
		if (s == CallState.RELEASED) {
			callId = null;
			activity = null;
		}
	}

	private static void deliver(final CallState s) {
		Log.i("LECDevice", callId + " " + direct + " " + s);
		final IVoIPCallActivty a = activity;
		if (a == null) {
			return;
		}
		final String id = callId, from = caller, to = called;
		final CallDirect cdr = direct;
		main.post(new Runnable() {
			public void run() {
				a.getVoIP().doProc(id, from, to, cdr, s, 0);
			}
		});
	}
}
