/*
 * Stand-in for the uzmap host engine's part under Robolectric: it starts the app as the manifest
 * declares it, plays the system's part for the services and activities the app starts, opens
 * EntranceActivity, creates one module per class for its web view, runs a script of module calls
 * and host steps, and prints every callback the page gets.
 */
package com.uzmap.pkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class Host {
	/** The stand-ins this host starts, each with its own script steps. */
	final List<Steps> standIns = new ArrayList<>(Arrays.<Steps>asList(
			new standin.DeviceSteps(),
			new standin.ServerSteps(),
			new standin.SinVoiceSteps(),
			new ChatSteps(),
			new MediaSteps()
	));

	private final PrintStream out;
	private Application app;
	private final Map<String, Service> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Activity, Object[]> resultTargets = new HashMap<>();
	private final Map<String, UZModule> modules = new HashMap<>();
	private ActivityController<com.nortavia.activity.EntranceActivity> entrance;
	/** The user has gone to the launcher: another app's task is on top. */
	private boolean home;

	public Host(PrintStream out, Steps... extra) {
		this.out = out;
		standIns.addAll(Arrays.asList(extra));
	}

	public Application app() {
		return app;
	}

	/** Starts the stand-ins and the app's services, then opens EntranceActivity. */
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new Air().install();
		for (Steps s : standIns) {
			s.start(this);
		}
		pump();
		entrance = Robolectric.buildActivity(com.nortavia.activity.EntranceActivity.class,
				launchIntent()).setup();
		activities.add(entrance);
		pump();
	}

	public Intent launchIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public EntranceActivity entrance() {
		return entrance.get();
	}

	public Service service(Class<? extends Service> cls) {
		return services.get(cls.getName());
	}

	/** The topmost activity that is still open. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	public PrintStream out() {
		return out;
	}

	/** The system's part: start services, open activities, hand results back, run the main looper. */
	public void pump() throws Exception {
		boolean busy = true;
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				startService(i);
				busy = true;
			}
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				stopService(i);
				busy = true;
			}
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				openActivity(i);
				busy = true;
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
				Activity a = c.get();
				if (a.isFinishing() && !a.isDestroyed()) {
					c.pause().stop().destroy();
					Object[] target = resultTargets.remove(a);
					ShadowActivity sa = shadowOf(a);
					if (target != null) {
						shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1],
								sa.getResultCode(), sa.getResultIntent());
					}
					activities.remove(c);
					if (top() != null && activities.get(activities.size() - 1).get() == top()) {
						activities.get(activities.size() - 1).resume();
					}
					busy = true;
				}
			}
		}
	}

	private void startService(Intent i) throws Exception {
		String name = i.getComponent().getClassName();
		Service s = services.get(name);
		if (s == null) {
			Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
			s = Robolectric.buildService(cls, i).create().get();
			services.put(name, s);
			IBinder binder = s.onBind(i);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
			}
		}
		s.onStartCommand(i, 0, 1);
		reportServices();
	}

	/** What ActivityManager.getRunningServices tells the app: the services now running. */
	private void reportServices() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app.getPackageName(), name);
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	/**
	 * What ActivityManager tells the app, as on SDK 35: getRunningTasks lists only the app's own task
	 * (it shows this activity), getRunningAppProcesses the app's process, in the foreground unless
	 * the user has gone home.
	 */
	private void reportTopTask(ComponentName top) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = top;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(info));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = home ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Arrays.asList(process));
	}

	private void stopService(Intent i) {
		String name = i.getComponent().getClassName();
		Service s = services.get(name);
		// A bound service stays while it is bound, as on the system.
		if (s != null && !shadowOf(app).getBoundServiceConnections().isEmpty() && s.onBind(i) != null) {
			return;
		}
		if (s != null) {
			services.remove(name);
			s.onDestroy();
			reportServices();
		}
	}

	private void openActivity(Intent i) throws Exception {
		if (i.getComponent() == null) {
			out.println("host: no activity for " + i);
			return;
		}
		String name = i.getComponent().getClassName();
		if (home) {
			// the app comes to the front again
			home = false;
			reportTopTask(i.getComponent());
		}
		// Robolectric keeps one list of the requests for a result of all activities: the request is
		// the one of the activity on top, which started it
		Activity caller = top();
		int requestCode = -1;
		ShadowActivity.IntentForResult r = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
		if (r != null && r.intent.getComponent() != null && name.equals(r.intent.getComponent().getClassName())) {
			shadowOf(caller).getNextStartedActivityForResult();
			requestCode = r.requestCode;
		}
		if (name.equals(entrance.get().getClass().getName())) {
			// singleTask: the launcher activity gets the intent and comes to the front again
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
				if (c != entrance) {
					c.get().finish();
				}
			}
			entrance.newIntent(i);
			entrance.restart().start().resume();
			return;
		}
		if (top() != null) {
			activities.get(activities.size() - 1).pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class), i).setup();
		activities.add(c);
		createSurfaces(c.get().getWindow().getDecorView());
		if (caller != null && requestCode >= 0) {
			resultTargets.put(c.get(), new Object[] {caller, requestCode});
		}
		out.println("host: opened " + name);
	}

	/** Media the system's players can play: url (a path or http address) lasting the given time. */
	public void media(String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The system's part for the SurfaceViews an activity shows: their surfaces are created. */
	private void createSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
				cb.surfaceCreated(h);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Lets the given time pass, running the main looper and its clock along with the app's threads. */
	public void waitFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			pump();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
		pump();
	}

	/** Calls jsmethod_<method> of the page's module with the given JSON and prints its callbacks. */
	public void call(final String module, final String method, JSONObject params) throws Exception {
		UZModule m = modules.get(module);
		if (m == null) {
			m = (UZModule) Class.forName("com.nortavia.jsapi." + module).getConstructor(
					com.uzmap.pkg.uzcore.UZWebView.class).newInstance(entrance().getWebView());
			modules.put(module, m);
		}
		UZModuleContext mc = new UZModuleContext(params, entrance(), new UZModuleContext.Receiver() {
			@Override
			public void callback(boolean success, JSONObject ret, JSONObject err, String text) {
				out.println(module + "." + method + " " + (success ? "success " : "error ")
						+ (text != null ? text : ret) + (err != null ? " " + err : ""));
			}
		});
		m.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(m, mc);
		pump();
	}

	public View view(String idName) {
		Activity a = top();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) {
			// the system's views, e.g. a dialog's button1
			id = app.getResources().getIdentifier(idName, "id", "android");
		}
		View v = null;
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		if (p != null && p.isShowing() && id != 0) {
			v = p.getContentView().findViewById(id);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (v == null && d != null && d.isShowing() && id != 0) {
			v = d.findViewById(id);
		}
		if (v == null && a != null && id != 0) {
			v = a.findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName);
		}
		return v;
	}

	/** Runs a script, one step a line; '#' starts a comment. */
	public void run(Reader script) throws Exception {
		BufferedReader r = new BufferedReader(script);
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			String[] parts = line.split("\\s+", 2);
			step(parts[0], parts.length > 1 ? parts[1] : "");
		}
	}

	/** What the engine tells the page: ${host} is the server's base URL, ${sdcard} the external storage. */
	private static String page(String arg) {
		return arg.replace("${host}", System.getProperty("com.nortavia.host", ""))
				.replace("${sdcard}", Environment.getExternalStorageDirectory().getPath());
	}

	public void step(String verb, String arg) throws Exception {
		int dot = verb.indexOf('.');
		if (dot > 0 && Character.isUpperCase(verb.charAt(0))) {
			call(verb.substring(0, dot), verb.substring(dot + 1), new JSONObject(arg.isEmpty() ? "{}" : page(arg)));
			return;
		}
		switch (verb) {
		case "wait":
			waitFor((long) (Double.parseDouble(arg) * 1000));
			return;
		case "tap": {
			// a disabled view takes no tap
			View v = view(arg);
			if (v.isEnabled()) {
				v.performClick();
			}
			pump();
			return;
		}
		case "hold": {
			String[] a = arg.split("\\s+");
			View v = view(a[0]);
			long down = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			waitFor(Long.parseLong(a[1]));
			long up = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
			pump();
			return;
		}
		case "back": {
			// a dialog that the top activity shows takes the key before it
			Dialog d = ShadowDialog.getLatestDialog();
			Context c = d == null ? null : d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d != null && d.isShowing() && c == top()) {
				d.onBackPressed();
			} else {
				top().onBackPressed();
			}
			pump();
			return;
		}
		case "launch": {
			// the user opens the app again from the launcher or a notification, with extras
			Intent i = launchIntent();
			JSONObject extras = new JSONObject(arg.isEmpty() ? "{}" : arg);
			for (java.util.Iterator<String> k = extras.keys(); k.hasNext();) {
				String key = k.next();
				Object v = extras.get(key);
				if (v instanceof Boolean) {
					i.putExtra(key, (Boolean) v);
				} else if (v instanceof Number) {
					i.putExtra(key, ((Number) v).longValue());
				} else {
					i.putExtra(key, String.valueOf(v));
				}
			}
			if (!home) {
				entrance.pause().stop();
			}
			openActivity(i);
			pump();
			return;
		}
		case "home":
			// the user goes to the launcher: the app's process leaves the foreground and its screen
			// stops; its own task still shows its activity
			home = true;
			reportTopTask(activities.get(activities.size() - 1).get().getComponentName());
			activities.get(activities.size() - 1).pause().stop();
			pump();
			return;
		case "media": {
			String[] a = arg.split("\\s+");
			media(a[0], Integer.parseInt(a[1]));
			return;
		}
		case "screen":
			printTree();
			return;
		default:
			for (Steps s : standIns) {
				if (s.run(this, verb, arg)) {
					pump();
					return;
				}
			}
			throw new IllegalArgumentException("unknown step " + verb);
		}
	}

	/** The view tree of the current window: class, id name, text, visibility. */
	public void printTree() {
		Dialog d = ShadowDialog.getLatestDialog();
		Activity a = top();
		out.println("window: " + (a == null ? "none" : a.getClass().getName()));
		if (a != null) {
			printView(a.getWindow().getDecorView(), "  ");
		}
		if (d != null && d.isShowing()) {
			out.println("dialog:");
			printView(d.getWindow().getDecorView(), "  ");
		}
	}

	private void printView(View v, String indent) {
		StringBuilder b = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				b.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(" \"").append(((TextView) v).getText()).append('"');
		}
		b.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " gone" : " invisible");
		b.append(v.isEnabled() ? "" : " disabled");
		out.println(b);
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printView(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
