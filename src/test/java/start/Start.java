package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.elronix.softphonelib.AppTestRunner;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the app launched by Robolectric as Android launches it, and the person's
 * steps read from standard input (see README, "Start"). Run by ./start.
 */
public class Start
{
	public static void main(String[] args)
	{
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("(the process ended)")));
		// The app ends its own process (its restart) with Runtime.exit: the start takes it over,
		// keeps the app's data and ends the process itself (see Session.restart).
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(java.security.Permission p)
			{
				if (p.getName().startsWith("exitVM") && System.getProperty(LEAVING) == null)
				{
					System.setProperty(EXIT_ASKED, "true");
					throw new SecurityException("the app ends its process");
				}
			}

			@Override
			public void checkPermission(java.security.Permission p, Object context)
			{
			}
		});
		Result r = new JUnitCore().run(Session.class);
		for (Failure f : r.getFailures()) System.out.println("!! the app stopped: " + f.getTrace());
		System.setProperty(LEAVING, "true");
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** System properties, as the start's own classes and the sandbox's (another class loader) share them. */
	static final String LEAVING = "start.leaving", EXIT_ASKED = "start.exitAsked";
	/** The exit status that tells ./start to start the app's new process. */
	static final int RESTART = 75;

	/**
	 * Robolectric needs its runner; AppTestRunner installs the manifest's providers first. The
	 * application is made only when the session asks for it, so that the data a restart kept is
	 * in place before it starts.
	 */
	@RunWith(AppTestRunner.class)
	@Config(qualifiers = "w411dp-h891dp")
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public static class Session
	{
		@Test
		public void run() throws Exception
		{
			new Start().session();
		}
	}

	// ---- the steps' words ----

	/** Splits "a b=\"c d\" e" into words; double quotes keep spaces. */
	static List<String> words(String s)
	{
		List<String> out = new ArrayList<>();
		StringBuilder w = null;
		boolean q = false;
		for (char c : s.toCharArray())
		{
			if (c == '"') { q = !q; if (w == null) w = new StringBuilder(); }
			else if (c == ' ' && !q) { if (w != null) out.add(w.toString()); w = null; }
			else { if (w == null) w = new StringBuilder(); w.append(c); }
		}
		if (w != null) out.add(w.toString());
		return out;
	}

	/** key=value words as a map, in order. */
	static Map<String, String> pairs(String s)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (String w : words(s))
		{
			int e = w.indexOf('=');
			if (e < 1) throw new Step("not key=value: " + w);
			m.put(w.substring(0, e), w.substring(e + 1));
		}
		return m;
	}

	/**
	 * A view as the person names it: "text" (quoted: the view showing that text), id[n] (the
	 * n-th shown view with that id, from 0) or id. Returns {id or null, n, text or null}.
	 */
	static Object[] target(String t)
	{
		t = t.trim();
		if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) return new Object[] {null, 0, t.substring(1, t.length() - 1)};
		int b = t.indexOf('[');
		if (b > 0 && t.endsWith("]")) return new Object[] {t.substring(0, b), Integer.parseInt(t.substring(b + 1, t.length() - 1)), null};
		return new Object[] {t, 0, null};
	}

	/** A step that cannot be done: said to the person, and the session goes on. */
	static class Step extends IllegalArgumentException
	{
		Step(Object why) { super(String.valueOf(why)); }
	}

	// ---- the host ----

	static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	static class Act
	{
		ActivityController<? extends Activity> c;
		Activity caller;
		Intent request;
		int code = -1;
		boolean focus;
		int state = RESUMED;
	}

	Application app;
	String pkg;
	PackageManager pm;
	ShadowApplication sa;
	final List<Act> stack = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final Map<String, Integer> denials = new HashMap<>();
	/** The app's service starts (true) and stops (false) in the order it asked them; Robolectric keeps them in two lists. */
	final java.util.Queue<Boolean> asked = new java.util.concurrent.ConcurrentLinkedQueue<>();
	int startId, toastsSeen;
	PermissionsRequest pending, answered;
	long last = System.nanoTime();
	/** The person is on the home screen (the app's activities are stopped), from `home` until `launch`. */
	boolean home;
	/** A screen outside the app that an activity of the app started (for a result or not), shown until `result` or `back`. */
	Act outside;
	/** The person's lines, read one at a time as the steps are done: what a restart leaves unread stays on the input. */
	final BlockingQueue<String> in = new LinkedBlockingQueue<>();
	final java.util.concurrent.Semaphore want = new java.util.concurrent.Semaphore(1);
	/** Where a restart keeps the app's data and what the new process is to do (./start gives it). */
	final java.nio.file.Path kept = java.nio.file.Paths.get(System.getProperty("start.restart", "target/start/restart"));

	void session() throws Exception
	{
		boolean restarted = java.nio.file.Files.isDirectory(kept.resolve("data"));
		if (restarted)
			copy(kept.resolve("data"), RuntimeEnvironment.getTempDirectory().createIfNotExists(com.elronix.softphonelib.BuildConfig.APPLICATION_ID + "-dataDir"));
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		pm = app.getPackageManager();
		sa = shadowOf(app);
		Object instrumentation = org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
		for (boolean start : new boolean[] {true, false})
			org.robolectric.util.ReflectionHelpers.setField(instrumentation, start ? "startedServices" : "stoppedServices", new ArrayList<Object>()
			{
				@Override
				public boolean add(Object o) { super.add(o); asked.add(start); return true; }
			});
		if (System.getenv("START_LOG") != null) ShadowLog.stream = System.err;
		// a 60 Hz display whose frames come as the looper's clock (real time) passes
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		device();
		List<String> next = new ArrayList<>();
		if (restarted)
		{
			deviceKept();
			System.out.println("(the app restarted)");
			next = java.nio.file.Files.readAllLines(kept.resolve("next"));
			in.addAll(java.nio.file.Files.readAllLines(kept.resolve("lines")));
		}
		if (next.isEmpty()) startActivity(pm.getLaunchIntentForPackage(pkg), -1);
		for (String uri : next) startActivity(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME), -1);
		settle(1000);
		show();
		Thread reader = new Thread(() -> {
			try
			{
				// unbuffered, a line at a time: the next process reads on where this one stopped
				java.io.InputStream is = new java.io.FileInputStream(java.io.FileDescriptor.in);
				while (true)
				{
					want.acquire();
					java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
					int c;
					while ((c = is.read()) >= 0 && c != '\n') b.write(c);
					if (c < 0 && b.size() == 0) break;
					in.put(b.toString(StandardCharsets.UTF_8));
				}
			}
			catch (Exception e) { }
			in.add("quit");
		}, "start-stdin");
		reader.setDaemon(true);
		reader.start();
		while (true)
		{
			String line = in.poll(20, TimeUnit.MILLISECONDS);
			slice();
			if (line == null) continue;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) { want.release(); continue; }
			System.out.println("> " + line);
			if (line.equals("quit")) break;
			try
			{
				step(line);
			}
			catch (Step | NumberFormatException e)
			{
				System.out.println("?? " + e.getMessage());
			}
			show();
			want.release();
		}
		System.out.println("(end)");
	}

	/**
	 * The device's part: the managed configuration a device administrator sets, the device's
	 * content providers (stand-ins in stubs/), and the app's sounds known to the media player.
	 */
	void device()
	{
		String prov = System.getProperty("start.prov_name_server", "");
		if (!prov.isEmpty())
		{
			Bundle b = new Bundle();
			b.putString("prov_name_server", prov);
			shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
		}
		Robolectric.setupContentProvider(contacts.ContactsProviderStandIn.class, android.provider.ContactsContract.AUTHORITY);
		for (java.lang.reflect.Field f : com.elronix.softphonelib.R.raw.class.getFields())
			tone(android.net.Uri.parse("android.resource://" + pkg + "/" + app.getResources().getIdentifier(f.getName(), "raw", pkg)));
	}

	/** A sound the device can play (Robolectric's media player knows only what it is told). */
	void tone(android.net.Uri uri)
	{
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, uri),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	void step(String line) throws Exception
	{
		int sp = line.indexOf(' ');
		String w = sp < 0 ? line : line.substring(0, sp), rest = sp < 0 ? "" : line.substring(sp + 1);
		switch (w)
		{
			case "show": break;
			case "wait": settle((long) (Double.parseDouble(rest.trim()) * 1000)); return;
			case "type": type(rest); break;
			case "enter": enter(view(rest)); break;
			case "tap": tap(view(rest), false); break;
			case "long": tap(view(rest), true); break;
			case "slide": slide(rest); break;
			case "scroll": scroll(rest); break;
			case "back": back(); break;
			case "menu": menu(rest.trim()); break;
			case "context": case "dialog": dialog(rest.trim()); break;
			case "grant": case "deny": permission(w.equals("grant"), rest); break;
			case "push": push(pairs(rest)); break;
			case "token": fcm(s -> s.onNewToken(rest.trim())); break;
			case "notification": notification(rest); break;
			case "config": config(pairs(rest)); break;
			case "open": open(rest.trim()); break;
			case "home": goHome(true); break;
			case "launch": launch(); break;
			case "result": result(rest.trim()); break;
			case "pbx": pbx(rest); return; // it waited
			default: throw new Step("unknown step: " + w);
		}
		settle(500);
	}

	// ---- time: the main looper and its clock follow real time ----

	void slice()
	{
		long now = System.nanoTime();
		// real time, but at most 100 ms at once: a slow host lets the app's clock fall behind
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.min(now - last, 100_000_000L)));
		last = now;
		// the display draws what changed (scrolling views move on in draw, through computeScroll)
		for (View w : windows())
			if (w.isDirty() && w.getWidth() > 0) w.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
		host();
	}

	void settle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			slice();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
		while (System.currentTimeMillis() < end);
		slice();
	}

	// ---- what Android does between the steps: services, activities, permission requests ----

	void host()
	{
		if (System.getProperty(EXIT_ASKED) != null) restart();
		int running = services.size();
		// the app's starts and stops in the order it asked them: a service it stops and starts
		// again in one go (a notification it shows anew) runs on, made anew
		for (Boolean start; (start = asked.poll()) != null; )
		{
			Intent i = start ? sa.getNextStartedService() : sa.getNextStoppedService();
			if (i == null) continue;
			if (!start)
			{
				ServiceController<? extends Service> c = services.remove(component(i, false));
				if (c != null) stopped(c);
				continue;
			}
			String cls = component(i, false);
			if (cls == null) { System.out.println("(service outside the app: " + describe(i) + ")"); continue; }
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null)
			{
				System.out.println("(service " + cls.substring(cls.lastIndexOf('.') + 1) + " created)");
				services.put(cls, c = Robolectric.buildService(load(cls, Service.class), i).create());
			}
			c.withIntent(i).startCommand(0, ++startId);
		}
		services.values().removeIf(c -> { if (!shadowOf(c.get()).isStoppedBySelf()) return false; stopped(c); return true; });
		if (running != services.size() || running == 0)
		{
			List<ActivityManager.RunningServiceInfo> l = new ArrayList<>();
			for (String cls : services.keySet())
			{
				ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
				r.service = new ComponentName(pkg, cls);
				r.started = true;
				l.add(r);
			}
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(l);
		}
		// what the app asked for is started before the window focus settles (an activity that
		// comes back may ask for another at once)
		for (boolean again = true; again; )
		{
			again = false;
			// in the order the app asked them (Robolectric gives the newest first)
			List<IntentForResult> started = new ArrayList<>();
			for (IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; again = true) started.add(0, r);
			for (IntentForResult r : started)
			{
				if (home && component(r.intent, true) != null)
					System.out.println("(Android starts no activity from the background: " + describe(r.intent) + ")");
				else startActivity(r.intent, r.requestCode);
				// the activity ended the process (a later instance restarts the app): what it
				// asked goes to the new process, not to this one
				if (System.getProperty(EXIT_ASKED) != null) restart();
			}
			for (; !stack.isEmpty() && top().isFinishing(); again = true) finishTop(true);
			for (int k = stack.size() - 2; k >= 0; k--)
				if (stack.get(k).c.get().isFinishing()) { loseFocus(stack.get(k)); stack.remove(k).c.destroy(); }
		}
		// an activity that moved its task to the back (moveTaskToBack) leaves the home screen on top
		for (Act t : new ArrayList<>(stack))
			if (shadowOf(t.c.get()).isTaskMovedToBack())
			{
				org.robolectric.util.ReflectionHelpers.setField(shadowOf(t.c.get()), "isTaskMovedToBack", false);
				System.out.println("(the app's task moved to the back)");
				if (!home) goHome(false);
			}
		if (!stack.isEmpty())
		{
			PermissionsRequest p = shadowOf(top()).getLastRequestedPermission();
			if (p != null && p != answered && p != pending)
			{
				pending = p;
				// a permission denied twice is denied at once, with no dialog, as Android does
				if (java.util.Arrays.stream(p.requestedPermissions).allMatch(n -> denials.getOrDefault(n, 0) >= 2))
				{
					System.out.println("(permission request " + p.requestCode + " denied at once: " + String.join(", ", p.requestedPermissions) + " was denied twice)");
					permission(false, "");
				}
				else pause(stack.get(stack.size() - 1)); // the permission dialog covers the activity
			}
		}
		// The window focus: the top activity's window has it unless a dialog, the permission
		// dialog or a screen outside the app covers it; Android gives it after the window's
		// first layout.
		Dialog d = dialogShown();
		for (int k = 0; k < stack.size(); k++)
		{
			Act t = stack.get(k);
			View decor = t.c.get().getWindow().getDecorView();
			boolean f = k == stack.size() - 1 && pending == null && d == null && !home && outside == null
					&& t.state == RESUMED && decor.getViewRootImpl() != null && decor.isLaidOut();
			if (f != t.focus && decor.getViewRootImpl() != null) t.c.windowFocusChanged(t.focus = f);
		}
	}

	void stopped(ServiceController<? extends Service> c)
	{
		System.out.println("(service " + c.get().getClass().getSimpleName() + " destroyed)");
		c.destroy();
	}

	Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
	}

	String component(Intent i, boolean activity)
	{
		ComponentName cn = i.getComponent();
		if (cn == null)
		{
			ResolveInfo ri = activity ? pm.resolveActivity(i, 0) : pm.resolveService(i, 0);
			if (ri == null) return null;
			cn = activity ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
					: new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		return pkg.equals(cn.getPackageName()) ? cn.getClassName() : null;
	}

	static <T> Class<? extends T> load(String cls, Class<T> as)
	{
		try { return Class.forName(cls).asSubclass(as); }
		catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
	}

	/** An intent as it is printed: with its whole data and its extras. */
	static String describe(Intent i)
	{
		StringBuilder s = new StringBuilder(i.toString());
		if (i.getData() != null) s.append(' ').append(i.getDataString());
		Bundle e = i.getExtras();
		if (e != null) for (String k : e.keySet()) s.append(' ').append(k).append('=').append(e.get(k));
		return s.toString();
	}

	void startActivity(Intent i, int code)
	{
		String cls = component(i, true);
		if (cls == null)
		{
			// the permission dialog is answered by the steps grant and deny
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return;
			System.out.println("(opens outside the app: " + describe(i) + ")");
			if (!stack.isEmpty() && !home)
			{
				// the screen outside covers the app until it answers (`result`, or `back`); one
				// started without a result until `back`
				outside = new Act();
				outside.caller = top();
				outside.request = i;
				outside.code = code;
				stop(stack.get(stack.size() - 1));
			}
			return;
		}
		int launch;
		try { launch = pm.getActivityInfo(new ComponentName(pkg, cls), 0).launchMode; }
		catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException(e); }
		boolean clear = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launch >= ActivityInfo.LAUNCH_SINGLE_TASK;
		boolean single = launch != ActivityInfo.LAUNCH_MULTIPLE || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		for (int k = stack.size() - 1; k >= 0; k--)
		{
			if (!stack.get(k).c.get().getClass().getName().equals(cls) || !(clear || k == stack.size() - 1)) continue;
			if (!single && !clear) break;
			while (stack.size() - 1 > k) { top().finish(); finishTop(false); }
			Act a = stack.get(k);
			if (!single)
			{
				// a standard activity is finished and made anew
				a.c.get().finish();
				finishTop(false);
				break;
			}
			// Android pauses the activity, delivers the intent, and resumes it
			pause(a);
			a.c.newIntent(i);
			resume(a);
			return;
		}
		Act a = new Act();
		a.caller = top();
		a.request = i;
		a.code = code;
		Act below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) pause(below);
		a.c = Robolectric.buildActivity(load(cls, Activity.class), i);
		stack.add(a);
		a.c.setup();
		if (below != null) stop(below);
	}

	/** The top activity has finished: the one below comes back (resumeBelow) and gets its result. */
	void finishTop(boolean resumeBelow)
	{
		Act t = stack.remove(stack.size() - 1);
		loseFocus(t);
		pause(t);
		if (!stack.isEmpty())
		{
			Act b = stack.get(stack.size() - 1);
			restart(b);
			if (t.code >= 0 && t.caller != null)
				shadowOf(t.caller).receiveResult(t.request, shadowOf(t.c.get()).getResultCode(), shadowOf(t.c.get()).getResultIntent());
			if (resumeBelow && !home) resume(b);
		}
		t.c.stop().destroy();
		if (stack.isEmpty())
		{
			System.out.println("(the app has no activity on screen)");
			home = true;
		}
	}

	/**
	 * A window that closes loses the focus before its activity is destroyed: the loss waits in the
	 * looper behind the window's next frame, so that frame passes.
	 */
	void loseFocus(Act a)
	{
		if (!a.focus) return;
		a.c.windowFocusChanged(a.focus = false);
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	void pause(Act a)
	{
		if (a.state == RESUMED) { a.c.pause(); a.state = PAUSED; }
	}

	void stop(Act a)
	{
		pause(a);
		if (a.state == PAUSED) { a.c.stop(); a.state = STOPPED; }
	}

	void restart(Act a)
	{
		if (a.state == STOPPED) { a.c.restart(); a.state = PAUSED; }
	}

	void resume(Act a)
	{
		restart(a);
		if (a.state != RESUMED) { a.c.resume(); a.state = RESUMED; }
	}

	/**
	 * The app ended its process to restart. As on a phone its data (preferences, files,
	 * databases) stays, and so does what the device holds for it (its permissions, the battery
	 * setting); ./start then starts a new process with them, which starts the activity the app
	 * asked for and reads the person's next steps.
	 */
	void restart()
	{
		try
		{
			List<String> next = new ArrayList<>();
			for (IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; )
				if (component(r.intent, true) != null) next.add(0, r.intent.toUri(Intent.URI_INTENT_SCHEME));
			// the preferences' writes still queued, as Android completes them before a process ends
			Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
			delete(kept);
			copy(app.getDataDir().toPath(), kept.resolve("data"));
			java.nio.file.Files.write(kept.resolve("next"), next);
			List<String> lines = new ArrayList<>();
			in.drainTo(lines);
			java.nio.file.Files.write(kept.resolve("lines"), lines);
			List<String> granted = new ArrayList<>();
			for (String p : pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions)
				if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
			if (((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(pkg))
				granted.add("battery");
			denials.forEach((n, k) -> granted.add(n + " denied " + k));
			java.nio.file.Files.write(kept.resolve("device"), granted);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("the app's data could not be kept", e);
		}
		System.out.flush();
		System.setProperty(LEAVING, "true");
		System.exit(RESTART);
	}

	/** What the device kept for the app across its restart. */
	void deviceKept() throws java.io.IOException
	{
		for (String p : java.nio.file.Files.readAllLines(kept.resolve("device")))
			if (p.equals("battery")) shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
			else if (p.contains(" denied "))
			{
				String[] w = p.split(" denied ");
				denials.put(w[0], Integer.parseInt(w[1]));
				shadowOf(pm).setShouldShowRequestPermissionRationale(w[0], w[1].equals("1"));
			}
			else sa.grantPermissions(p);
	}

	static void copy(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException
	{
		try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(from))
		{
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) all::iterator)
			{
				java.nio.file.Path t = to.resolve(from.relativize(f).toString());
				if (java.nio.file.Files.isDirectory(f)) java.nio.file.Files.createDirectories(t);
				else java.nio.file.Files.copy(f, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void delete(java.nio.file.Path dir) throws java.io.IOException
	{
		if (!java.nio.file.Files.exists(dir)) return;
		try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(dir))
		{
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) all.sorted(java.util.Comparator.reverseOrder())::iterator)
				java.nio.file.Files.delete(f);
		}
	}

	// ---- the person's part ----

	Dialog dialogShown()
	{
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int k = l.size() - 1; k >= 0; k--) if (l.get(k).isShowing()) return l.get(k);
		return null;
	}

	/** The app's windows on screen, the top one last: none on the home screen or under a screen outside the app. */
	List<View> windows()
	{
		List<View> w = new ArrayList<>();
		if (top() == null || home || outside != null) return w;
		w.add(top().getWindow().getDecorView());
		Dialog d = dialogShown();
		if (d != null) w.add(d.getWindow().getDecorView());
		return w;
	}

	String name(View v)
	{
		if (v.getId() == View.NO_ID) return "";
		if (v.getId() >>> 24 == 0) return "#" + v.getId(); // made by the code, not a resource
		try
		{
			String p = v.getResources().getResourcePackageName(v.getId());
			return (p.equals("android") ? "android:" : "") + v.getResources().getResourceEntryName(v.getId());
		}
		catch (Exception e) { return "#" + Integer.toHexString(v.getId()); }
	}

	/** The views a person sees, with an id or a text, in screen order (topmost window last). */
	void shown(View v, List<View> out)
	{
		if (!v.isShown()) return;
		if (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
		boolean frame = v instanceof ViewGroup && !v.isClickable() && !(v instanceof AdapterView);
		if ((v.getId() != View.NO_ID && !frame) || text(v).length() > 0) out.add(v);
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) shown(((ViewGroup) v).getChildAt(k), out);
	}

	static String text(View v)
	{
		return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
	}

	View view(String t)
	{
		Object[] tg = target(t);
		List<View> all = new ArrayList<>();
		List<View> ws = windows();
		if (ws.isEmpty()) throw new Step("the app shows no screen");
		shown(ws.get(ws.size() - 1), all); // a dialog takes the touches while it shows
		int n = 0;
		for (View v : all)
		{
			if (tg[2] != null ? text(v).equals(tg[2]) : name(v).equals(tg[0]))
				if (n++ == (Integer) tg[1]) return v;
		}
		if (tg[2] != null) for (View v : all) if (text(v).equalsIgnoreCase((String) tg[2])) return v;
		throw new Step("no such view shown: " + t.trim());
	}

	void type(String rest)
	{
		int sp = rest.indexOf(' ');
		View v = view(sp < 0 ? rest : rest.substring(0, sp));
		String s = sp < 0 ? "" : rest.substring(sp + 1);
		v.requestFocus();
		InputConnection ic = v.onCreateInputConnection(new EditorInfo());
		if (ic == null || !(v instanceof TextView)) throw new Step("not a text field");
		CharSequence old = ((TextView) v).getText();
		if (old instanceof Spannable) Selection.setSelection((Spannable) old, 0, old.length()); // typed over what it held
		ic.commitText(s, 1);
	}

	/** The keyboard's action key (Done, Go, Next...) as the field's imeOptions ask for it. */
	void enter(View v)
	{
		v.requestFocus();
		EditorInfo ei = new EditorInfo();
		InputConnection ic = v.onCreateInputConnection(ei);
		if (ic == null) throw new Step("not a text field");
		int action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
		if (action > EditorInfo.IME_ACTION_NONE && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) ic.performEditorAction(action);
		else
		{
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
	}

	/** A finger taps (or holds, for the long-press time) the middle of what V shows; the touch falls to what takes it, as on a screen. */
	void tap(View v, boolean longPress)
	{
		android.graphics.Rect r = new android.graphics.Rect();
		v.getGlobalVisibleRect(r);
		long t0 = android.os.SystemClock.uptimeMillis();
		if (!touch(t0, android.view.MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())) throw new Step("nothing takes a tap there");
		// a hold lasts the long-press time on the app's clock, which a slow host moves slowly, and
		// until the view's checks for it have run (a list row first waits the tap timeout)
		if (longPress) while (android.os.SystemClock.uptimeMillis() - t0 <= android.view.ViewConfiguration.getLongPressTimeout() || pressChecks()) settle(20);
		else settle(60);
		touch(t0, android.view.MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
	}

	/** A view's check for a tap or a long press waits on the main looper. */
	static boolean pressChecks()
	{
		android.os.MessageQueue q = android.os.Looper.getMainLooper().getQueue();
		synchronized (q)
		{
			for (android.os.Message m = org.robolectric.util.ReflectionHelpers.getField(q, "mMessages"); m != null; m = org.robolectric.util.ReflectionHelpers.getField(m, "next"))
				if (m.getCallback() != null && m.getCallback().getClass().getName().matches(".*\\$CheckFor(Tap|LongPress)")) return true;
		}
		return false;
	}

	/** A touch event to the window on top (a dialog takes the touches while it shows). */
	boolean touch(long down, int action, float x, float y)
	{
		android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
		Dialog d = dialogShown();
		return d != null ? d.dispatchTouchEvent(e) : top().dispatchTouchEvent(e);
	}

	/** A finger drags across view V, from its current value (a seek bar) or its middle, to P percent of its width. */
	void slide(String rest) throws Exception
	{
		int sp = rest.trim().lastIndexOf(' ');
		if (sp < 0) throw new Step("slide <view> <percent>");
		View v = view(rest.trim().substring(0, sp));
		float to = Float.parseFloat(rest.trim().substring(sp + 1)) / 100f;
		float from = v instanceof android.widget.ProgressBar ? (float) ((android.widget.ProgressBar) v).getProgress() / ((android.widget.ProgressBar) v).getMax() : 0.5f;
		int[] at = new int[2];
		v.getLocationInWindow(at);
		int w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
		float y = at[1] + v.getHeight() / 2f;
		long t0 = android.os.SystemClock.uptimeMillis();
		for (int k = 0; k <= 10; k++)
		{
			float x = at[0] + v.getPaddingLeft() + w * (from + (to - from) * k / 10f);
			touch(t0, k == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, x, y);
			if (k == 10) touch(t0, android.view.MotionEvent.ACTION_UP, x, y);
			settle(30);
		}
	}

	void back()
	{
		if (outside != null)
		{
			answer(Activity.RESULT_CANCELED, null);
			return;
		}
		if (home) throw new Step("the app is not on screen");
		Dialog d = dialogShown();
		for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
		{
			KeyEvent e = new KeyEvent(a, KeyEvent.KEYCODE_BACK);
			if (d != null) d.dispatchKeyEvent(e);
			else if (top() != null) top().dispatchKeyEvent(e);
		}
	}

	/** The options menu the activity's window made (its tool bar's, or the panel's). */
	Menu optionsMenu()
	{
		Activity a = top();
		if (a == null) throw new Step("no activity");
		if (dialogShown() != null) throw new Step("a dialog covers the screen");
		View t = find(a.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class);
		if (t != null) return ((androidx.appcompat.widget.Toolbar) t).getMenu();
		t = find(a.getWindow().getDecorView(), android.widget.Toolbar.class);
		if (t != null) return ((android.widget.Toolbar) t).getMenu();
		Menu m = shadowOf(a).getOptionsMenu();
		if (m == null) throw new Step("no options menu");
		return m;
	}

	String itemName(MenuItem it)
	{
		if (it.getItemId() >>> 24 == 0) return String.valueOf(it.getItemId()); // not a resource id
		try { return app.getResources().getResourceEntryName(it.getItemId()); }
		catch (Exception e) { return String.valueOf(it.getItemId()); }
	}

	void menu(String which)
	{
		Menu m = optionsMenu();
		which = which.length() > 1 && which.startsWith("\"") && which.endsWith("\"") ? which.substring(1, which.length() - 1) : which;
		if (which.isEmpty())
		{
			for (int k = 0; k < m.size(); k++)
				if (m.getItem(k).isVisible()) System.out.println("  menu " + itemName(m.getItem(k)) + " \"" + m.getItem(k).getTitle() + "\"");
			return;
		}
		if (!pick(m, which)) throw new Step("no such menu item: " + which);
	}

	boolean pick(Menu m, String which)
	{
		for (int k = 0; k < m.size(); k++)
		{
			MenuItem it = m.getItem(k);
			if (it.isVisible() && (which.equals(itemName(it)) || which.equalsIgnoreCase(String.valueOf(it.getTitle()))))
			{
				if (!it.isEnabled()) throw new Step("the item is disabled");
				if (m instanceof androidx.appcompat.view.menu.MenuBuilder) ((androidx.appcompat.view.menu.MenuBuilder) m).performItemAction(it, 0);
				else m.performIdentifierAction(it.getItemId(), 0); // as the tap on the item
				return true;
			}
			if (it.hasSubMenu() && pick(it.getSubMenu(), which)) return true;
		}
		return false;
	}

	/** A dialog's button (positive, negative, neutral) or item (its text); a context menu's item. */
	void dialog(String which)
	{
		Dialog d = dialogShown();
		if (d == null) throw new Step("no dialog shown");
		which = which.length() > 1 && which.startsWith("\"") && which.endsWith("\"") ? which.substring(1, which.length() - 1) : which;
		int b = List.of("positive", "negative", "neutral").indexOf(which);
		if (b >= 0)
		{
			View v = d.findViewById(new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}[b]);
			if (v == null || !v.isShown()) throw new Step("the dialog has no " + which + " button");
			v.performClick();
			return;
		}
		AbsListView list = (AbsListView) find(d.getWindow().getDecorView(), AbsListView.class);
		if (list != null)
			for (int pos = 0; pos < list.getCount(); pos++)
			{
				Object o = list.getItemAtPosition(pos);
				if (which.equalsIgnoreCase(String.valueOf(o)) || (o instanceof MenuItem && which.equals(itemName((MenuItem) o))))
				{
					list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
					return;
				}
			}
		tap(view("\"" + which + "\""), false);
	}

	/** The first shown view of a kind. */
	static View find(View v, Class<?> kind)
	{
		if (!v.isShown()) return null;
		if (kind.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
			{
				View l = find(((ViewGroup) v).getChildAt(k), kind);
				if (l != null) return l;
			}
		return null;
	}

	/** The answer to the permission dialog, delivered as Android delivers it; or a grant in Settings. */
	void permission(boolean grant, String rest)
	{
		if (pending == null)
		{
			for (String p : words(rest))
			{
				p = p.contains(".") ? p : "android.permission." + p;
				if (grant) sa.grantPermissions(p); else sa.denyPermissions(p);
				denials.remove(p); // a change in Settings lets the app ask again
			}
			if (rest.isBlank()) throw new Step("no permission asked for");
			return;
		}
		PermissionsRequest p = pending;
		int[] res = new int[p.requestedPermissions.length];
		for (int k = 0; k < res.length; k++)
		{
			String n = p.requestedPermissions[k];
			if (grant) sa.grantPermissions(n);
			else
			{
				sa.denyPermissions(n);
				res[k] = PackageManager.PERMISSION_DENIED;
				// after a first denial Android offers a rationale; after a second, it asks no more
				shadowOf(pm).setShouldShowRequestPermissionRationale(n, denials.merge(n, 1, Integer::sum) == 1);
			}
		}
		Intent data = new Intent();
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", p.requestedPermissions);
		data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res);
		answered = p;
		pending = null;
		shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK, data);
		resume(stack.get(stack.size() - 1));
	}

	/** A message from the push service: the service from the manifest gets it on a worker thread. */
	void push(Map<String, String> data) throws Exception
	{
		Bundle b = new Bundle();
		data.forEach(b::putString);
		fcm(s -> s.onMessageReceived(new RemoteMessage(b)));
	}

	void fcm(Consumer<FirebaseMessagingService> call) throws Exception
	{
		List<ResolveInfo> l = pm.queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg), 0);
		if (l.isEmpty()) throw new Step("no messaging service in the manifest");
		ServiceController<? extends FirebaseMessagingService> c =
				Robolectric.buildService(load(l.get(0).serviceInfo.name, FirebaseMessagingService.class)).create();
		Throwable[] err = new Throwable[1];
		Thread t = new Thread(() -> { try { call.accept(c.get()); } catch (Throwable e) { err[0] = e; } }, "fcm");
		t.start();
		while (t.isAlive()) { slice(); t.join(20); }
		c.destroy();
		if (err[0] != null) { System.out.println("!! the messaging service threw:"); err[0].printStackTrace(System.out); }
	}

	/** A tap on a posted notification, or on one of its actions (by title). */
	void notification(String rest) throws Exception
	{
		List<String> w = words(rest);
		if (w.isEmpty()) throw new Step("notification <id> [action]");
		for (StatusBarNotification s : nm().getActiveNotifications())
		{
			if (s.getId() != Integer.parseInt(w.get(0))) continue;
			Notification n = s.getNotification();
			if (w.size() == 1)
			{
				if (n.contentIntent == null) throw new Step("the notification has no tap action");
				if (n.contentIntent.isActivity()) home = false; // the app comes to the front
				n.contentIntent.send();
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm().cancel(s.getTag(), s.getId());
				return;
			}
			for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
				if (String.valueOf(a.title).equalsIgnoreCase(w.get(1)))
				{
					if (a.actionIntent.isActivity()) home = false;
					a.actionIntent.send();
					return;
				}
			throw new Step("no such action: " + w.get(1));
		}
		throw new Step("no notification " + w.get(0));
	}

	NotificationManager nm()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A device administrator changes the managed configuration. */
	void config(Map<String, String> conf)
	{
		Bundle b = new Bundle();
		conf.forEach(b::putString);
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
		app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
	}

	/** A finger scrolls list or screen V (or the first one inside it) to P percent of its length. */
	void scroll(String rest)
	{
		int sp = rest.trim().lastIndexOf(' ');
		if (sp < 0) throw new Step("scroll <view> <percent>");
		View v = view(rest.trim().substring(0, sp));
		float p = Float.parseFloat(rest.trim().substring(sp + 1)) / 100f;
		View s = find(v, AbsListView.class);
		if (s != null)
		{
			((AbsListView) s).setSelection(Math.round(p * (((AbsListView) s).getCount() - 1)));
			return;
		}
		s = find(v, androidx.recyclerview.widget.RecyclerView.class);
		if (s != null && ((androidx.recyclerview.widget.RecyclerView) s).getAdapter() != null)
		{
			((androidx.recyclerview.widget.RecyclerView) s).scrollToPosition(Math.round(p * (((androidx.recyclerview.widget.RecyclerView) s).getAdapter().getItemCount() - 1)));
			return;
		}
		s = find(v, android.widget.ScrollView.class);
		if (s == null || ((ViewGroup) s).getChildCount() == 0) throw new Step("nothing scrolls there");
		s.scrollTo(0, Math.round(p * Math.max(0, ((ViewGroup) s).getChildAt(0).getHeight() - s.getHeight())));
	}

	/** A link from another app, as Android hands it to the app's intent filters. */
	void open(String uri)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (component(i, true) == null) throw new Step("the app takes no such link: " + uri);
		if (outside != null) answer(Activity.RESULT_CANCELED, null);
		home = false;
		startActivity(i, -1);
	}

	/**
	 * The person goes to the home screen (or the app moves its task to the back, with no user
	 * leaving hint): the app's activity is paused and stopped, its window loses focus.
	 */
	void goHome(boolean person)
	{
		if (home) throw new Step("already on the home screen");
		home = true;
		if (stack.isEmpty()) return;
		Act t = stack.get(stack.size() - 1);
		if (t.state == RESUMED && person) t.c.userLeaving();
		stop(t);
	}

	/** The person opens the app from the launcher: its task comes back, or the launcher activity starts. */
	void launch()
	{
		if (!home && !stack.isEmpty() && outside == null) throw new Step("the app is already on screen");
		home = false;
		if (outside != null) answer(Activity.RESULT_CANCELED, null);
		if (stack.isEmpty()) startActivity(pm.getLaunchIntentForPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
		else resume(stack.get(stack.size() - 1));
	}

	/**
	 * The screen outside the app answers as it would: the ringtone picker with `default`, `silent`
	 * or a sound's URI; a contact picker with a name or number; a picture picker with a file or
	 * URI; the battery-optimisation settings with the app no longer optimised; other screens with
	 * no result.
	 */
	void result(String arg) throws Exception
	{
		if (outside == null || outside.code < 0) throw new Step("no screen outside the app waits for an answer");
		Intent q = outside.request;
		String action = String.valueOf(q.getAction());
		if (action.equals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER))
		{
			android.net.Uri u = arg.equals("silent") ? null : arg.equals("default")
					? q.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI) : android.net.Uri.parse(arg);
			if (u != null && arg.contains(":")) tone(u);
			answer(Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, u));
		}
		else if (action.equals(Intent.ACTION_PICK) && String.valueOf(q.getType() != null ? q.getType() : q.getData()).matches(".*(contact|phone).*"))
		{
			String name = arg.replace("\"", "");
			try (android.database.Cursor c = app.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, new String[] {"_id"},
					"mimetype = ? AND (display_name = ? OR data1 = ?)", new String[] {android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, name, name}, null))
			{
				if (c == null || !c.moveToFirst()) throw new Step("no such contact with a number: " + name);
				answer(Activity.RESULT_OK, new Intent().setData(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, c.getLong(0))));
			}
		}
		else if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK))
		{
			if (arg.isEmpty()) throw new Step("result <file or URI>");
			answer(Activity.RESULT_OK, new Intent().setData(arg.contains(":") ? android.net.Uri.parse(arg) : android.net.Uri.fromFile(new java.io.File(arg).getAbsoluteFile())));
		}
		else
		{
			if (action.contains("IGNORE_BATTERY_OPTIMIZATION"))
				shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
			answer(Activity.RESULT_CANCELED, null);
		}
	}

	/** The screen outside the app closes with its result; the app's activity comes back and gets it (if it asked for one). */
	void answer(int code, Intent data)
	{
		Act o = outside;
		outside = null;
		if (stack.isEmpty()) return; // the app's activities ended meanwhile: the home screen shows
		Act t = stack.get(stack.size() - 1);
		restart(t);
		if (o.code >= 0) shadowOf(o.caller).receiveResult(o.request, code, data);
		if (!home) resume(t);
	}

	/** A line for the PBX stand-in's console; prints what it answers. */
	void pbx(String line) throws Exception
	{
		String fifo = System.getProperty("start.pbx.console", ""), log = System.getProperty("start.pbx.log", "");
		if (fifo.isEmpty()) throw new Step("the PBX stand-in was not started by this start: type on its own console");
		long from;
		try (RandomAccessFile f = new RandomAccessFile(log, "r")) { from = f.length(); }
		try (FileOutputStream o = new FileOutputStream(fifo)) { o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); }
		settle(500);
		try (RandomAccessFile f = new RandomAccessFile(log, "r"))
		{
			f.seek(from);
			byte[] b = new byte[(int) (f.length() - from)];
			f.readFully(b);
			for (String l : new String(b, StandardCharsets.UTF_8).split("\n")) if (!l.isEmpty()) System.out.println("  pbx| " + l);
		}
	}

	// ---- what the screen shows ----

	void show()
	{
		Activity a = top();
		if (outside != null) System.out.println("== (outside the app: " + outside.request.getAction() + (outside.code >= 0 ? ", `result` or `back`)" : ", `back`)"));
		else if (home) System.out.println("== (the home screen)");
		else System.out.println("== " + (a == null ? "(no activity)" : a.getClass().getSimpleName()));
		if (!windows().isEmpty()) views(a.getWindow().getDecorView());
		Dialog d = windows().size() > 1 ? dialogShown() : null;
		if (d != null)
		{
			String frag = "";
			if (a instanceof androidx.fragment.app.FragmentActivity)
				for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
					if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() == d)
						frag = " (" + f.getClass().getSimpleName() + ")";
			System.out.println("-- dialog " + d.getClass().getSimpleName() + frag);
			views(d.getWindow().getDecorView());
		}
		if (pending != null)
			System.out.println("-- permission request " + pending.requestCode + ": " + String.join(", ", pending.requestedPermissions) + " (grant or deny)");
		for (StatusBarNotification s : nm().getActiveNotifications())
		{
			Bundle e = s.getNotification().extras;
			StringBuilder acts = new StringBuilder();
			if (s.getNotification().actions != null)
				for (Notification.Action x : s.getNotification().actions) acts.append(acts.length() == 0 ? " [" : ", ").append(x.title);
			System.out.println("-- notification " + s.getId() + ": \"" + e.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ e.getCharSequence(Notification.EXTRA_TEXT) + "\"" + (acts.length() > 0 ? acts + "]" : ""));
		}
		List<Toast> toasts = sa.getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
		{
			Toast t = toasts.get(toastsSeen);
			System.out.println("-- toast \"" + org.robolectric.util.ReflectionHelpers.getField(shadowOf(t), "text") + "\"");
		}
		System.out.flush();
	}

	void views(View root)
	{
		List<View> all = new ArrayList<>();
		shown(root, all);
		Map<String, Integer> seen = new HashMap<>();
		for (View v : all)
		{
			String n = name(v);
			int k = n.isEmpty() ? 0 : seen.merge(n, 1, Integer::sum) - 1;
			StringBuilder s = new StringBuilder("  ").append(n).append(k > 0 ? "[" + k + "]" : "");
			String t = text(v);
			if (t.length() > 0) s.append(n.isEmpty() ? "\"" : " \"").append(t.replace("\n", "\\n")).append('"');
			else if (v instanceof TextView && ((TextView) v).getHint() != null) s.append(" (hint \"").append(((TextView) v).getHint()).append("\")");
			if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " (on)" : " (off)");
			if (!v.isEnabled()) s.append(" (disabled)");
			if (v.isSelected() && !(v instanceof ViewGroup)) s.append(" (selected)");
			System.out.println(s);
		}
	}
}
