/*
 * Part of the uzmap host stand-in: what a person does on the chat view and the status bar (long
 * press or tap one row of a list, pull a list down or up, read the toasts, tap the last
 * notification), and the VoIP stand-in's admin actions (another account rings, the called side
 * answers, the other side hangs up). The system's part: a touchscreen phone (windows in touch
 * mode), and a media player that plays an MP3 file or address it can read for as long as its
 * frames last (sources named by the host's `media` step keep their given length).
 *   taprow <list> <pos> <id>    taps the view with that id in the list's row at that position
 *   longtap <list> <pos> <id>   presses it past the long-press time
 *   rows <list>           prints the list's rows on screen: position and texts
 *   swipe down|up <list>  drags the list down (to its top) or up (to its end)
 *   pull down|up <list>   drags it past its top (older messages) or end (newer)
 *   toast                 prints the toasts shown since the last look
 *   notification          taps the last notification
 *   ring <userId> | answer | hangup
 */
package com.uzmap.pkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.nortavia.msg.LECDevice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ChatSteps implements Steps {
	private int toastsSeen;

	@Override
	public void start(final Host host) {
		// a touchscreen phone: its windows are in touch mode
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, true));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String src = ReflectionHelpers.getField(ds, "dataSource");
			long ms = -1;
			try (InputStream in = src.startsWith("http") ? new URL(src).openStream() : new FileInputStream(src)) {
				ms = mp3Millis(in.readAllBytes());
			} catch (Exception e) {
			}
			host.out().println("host: player opens " + src + (ms < 0 ? ": unreadable" : " (" + ms + " ms)"));
			return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
		});
	}

	private static final int[] KBPS1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	/** How long an MP3 plays: the samples of its Layer III frames; -1 when it has none. */
	static long mp3Millis(byte[] b) {
		long us = 0;
		for (int p = 0; p + 4 <= b.length;) {
			int h = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
			int ver = h >>> 19 & 3, kbps = h >>> 12 & 15, sr = h >>> 10 & 3;
			if (h >>> 21 != 0x7ff || ver == 1 || (h >>> 17 & 3) != 1 || kbps == 0 || kbps == 15 || sr == 3) {
				p++;
				continue;
			}
			int rate = new int[] {44100, 48000, 32000}[sr] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
			int samples = ver == 3 ? 1152 : 576;
			p += samples / 8 * (ver == 3 ? KBPS1 : KBPS2)[kbps] * 1000 / rate + (h >>> 9 & 1);
			us += samples * 1000000L / rate;
		}
		return us == 0 ? -1 : us / 1000;
	}

	@Override
	public boolean run(Host host, String verb, String arg) throws Exception {
		String[] a = arg.split("\\s+");
		switch (verb) {
		case "longtap":
		case "taprow": {
			View v = row(host, a[0], Integer.parseInt(a[1])).findViewById(id(host, a[2]));
			if (verb.equals("taprow")) {
				v.performClick();
				return true;
			}
			long down = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			host.waitFor(ViewConfiguration.getLongPressTimeout() + 200);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			return true;
		}
		case "rows": {
			AbsListView list = (AbsListView) shown(host, a[0]);
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder b = new StringBuilder("row ").append(list.getFirstVisiblePosition() + i).append(':');
				texts(list.getChildAt(i), b);
				host.out().println(b);
			}
			return true;
		}
		case "swipe":
		case "pull": {
			// drags on the screen over the list until it goes no further that way; a pull drags once more
			View list = shown(host, a[1]);
			int direction = a[0].equals("down") ? -1 : 1;
			for (int i = 0; i < 20 && list.canScrollVertically(direction); i++) {
				drag(host, list, -direction * 200);
			}
			if (verb.equals("pull")) {
				drag(host, list, -direction * 200);
			}
			return true;
		}
		case "toast": {
			// the one on screen now, if any came since the last look
			if (ShadowToast.shownToastCount() > toastsSeen) {
				host.out().println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			toastsSeen = ShadowToast.shownToastCount();
			return true;
		}
		case "notification": {
			// the system sends the content intent and drops an auto-cancel notification
			NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
			StatusBarNotification[] all = shadowOf(nm).getActiveNotifications();
			if (all.length == 0) {
				host.out().println("host: no notification");
				return true;
			}
			StatusBarNotification last = all[all.length - 1];
			host.out().println("host: tapped notification \"" + last.getNotification().extras.get(Notification.EXTRA_TEXT) + "\"");
			nm.cancel(last.getTag(), last.getId());
			last.getNotification().contentIntent.send();
			return true;
		}
		case "ring":
			LECDevice.ring(a[0]);
			return true;
		case "answer":
			LECDevice.answer();
			return true;
		case "hangup":
			LECDevice.hangup();
			return true;
		default:
			return false;
		}
	}

	/** A finger drags over the list by dy pixels in 5 moves and lets go (the touch reaches its parent). */
	private static void drag(Host host, View list, float dy) throws Exception {
		View v = (View) list.getParent();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f - dy / 2;
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			host.waitFor(40);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * dy / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		host.waitFor(300);
	}

	private static int id(Host host, String idName) {
		return host.app().getResources().getIdentifier(idName, "id", host.app().getPackageName());
	}

	/** The view with this id in the top activity. */
	private static View shown(Host host, String idName) {
		View v = host.top().findViewById(id(host, idName));
		if (v == null || !v.isShown()) {
			throw new IllegalArgumentException("no view " + idName);
		}
		return v;
	}

	/** The row of the list at this position, if it is on screen. */
	private static View row(Host host, String listId, int position) {
		AbsListView list = (AbsListView) shown(host, listId);
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		if (position < list.getFirstVisiblePosition() || v == null) {
			throw new IllegalArgumentException("row " + position + " is not on screen");
		}
		return v;
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			b.append(' ').append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
