package com.wellazo.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellazo.navigation.activity.NewMainsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import yard.YardServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app in Robolectric: settings, permissions, GPS, the map page's load and the
 * user's actions, and what the user sees and hears since the last look. Test classes that use it
 * need {@code @Config(shadows = Host.PageView.class)}.
 */
public class Host {
	/** Every url loaded into a web view, javascript: calls included. */
	public static final List<String> loaded = new ArrayList<String>();

	/** Records each url a web view loads. */
	@Implements(android.webkit.WebView.class)
	public static class PageView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	public YardServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	/** Set when the app ended its process (System.exit). */
	public boolean exited;
	private int seenLoaded, seenToasts, seenDialogs, seenSpoken, seenRequests;
	private boolean seenExit;
	private String seenInfo = "", seenIcon = "";

	/** Starts the yard server stand-in and points the app's settings at it (yhid is the yard). */
	public Host(String yhid, String carnum) throws Exception {
		loaded.clear();
		// a new process: the start screen's static state starts as declared
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "isNavi", false);
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "isRight", false);
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "designRes", false);
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "isInitEnd", true);
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "pointList", null);
		ReflectionHelpers.setStaticField(NewMainsActivity.class, "isExit", false);
		server = new YardServer(0, new File("stubs/yard/yard.json"));
		server.start();
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		settings.putString("serverip", "127.0.0.1:" + server.getPort());
		settings.putString("yhid", yhid);
		settings.putString("phonenum", "13800000000");
		settings.putString("carnum", carnum);
		settings.commit();
		// the settings are read when the application starts
		app.onCreate();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Launches the app's start screen and lets the map page finish loading. */
	public NewMainsActivity start() {
		ActivityController<NewMainsActivity> main = Robolectric.buildActivity(NewMainsActivity.class).setup();
		activities.add(main);
		pageLoaded(main.get());
		return main.get();
	}

	public void stop() {
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		server.stop();
	}

	/** The GpsService timer's task runs now (it runs every returnInterval seconds by itself). */
	public void gpsTimer() {
		for (ServiceController<? extends Service> service : services) {
			Object task = ReflectionHelpers.getField(service.get(), "task");
			if (task != null) {
				((Runnable) task).run();
			}
		}
		idle(300);
	}

	public Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** The web view's load reaching 100 %. */
	void pageLoaded(Activity activity) {
		android.webkit.WebView web = systemWebView(activity);
		if (web != null && shadowOf(web).getWebChromeClient() != null) {
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		}
		idle(0);
	}

	static android.webkit.WebView systemWebView(Activity activity) {
		View view = activity.findViewById(activity.getResources().getIdentifier("web_test", "id", "com.wellazo.navigation.activity"));
		return view == null ? null : (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) view).getView();
	}

	/** A call the map page makes on the activity's "contact" interface. */
	public void contact(String method, String... args) throws Exception {
		Object contact = shadowOf(systemWebView(activities.get(0).get())).getJavascriptInterface("contact");
		for (Method m : contact.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(contact, (Object[]) args);
				idle(0);
				return;
			}
		}
		throw new IllegalArgumentException("contact has no " + method + " with " + args.length + " arguments");
	}

	/**
	 * A GPS fix one second after the last on the device's clock (the app's threads get a tenth of it in
	 * real time): lon, lat, speed in m/s, bearing in degrees.
	 */
	public void gps(double lon, double lat, float speed, float bearing) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		idle(100);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle(0);
	}

	/** A push message, delivered as the push service does: a local broadcast to the start screen. */
	public void push(String message) {
		Intent intent = new Intent(NewMainsActivity.MESSAGE_RECEIVED_ACTION);
		intent.putExtra(NewMainsActivity.KEY_MESSAGE, message);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		idle(0);
	}

	public void back() {
		// the app may end its process with System.exit: the device sees it, the JVM goes on
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException e) {
			exited = true;
		} finally {
			System.setSecurityManager(before);
		}
		idle(0);
	}

	/** Taps the view with this id name in the top screen. */
	public void tap(String idName) {
		Activity activity = top();
		activity.findViewById(activity.getResources().getIdentifier(idName, "id", "com.wellazo.navigation.activity")).performClick();
		idle(0);
	}

	/** Taps the button with this text in the dialog shown last. */
	public void click(String text) {
		View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		if (button == null) {
			throw new IllegalArgumentException("no button " + text);
		}
		button.performClick();
		idle(0);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets ms of time pass on the device, and as much real time for the app's threads. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, Math.max(ms, 0))));
			startScreens();
			try {
				Thread.sleep(ms > 0 ? 50 : 0);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		startScreens();
		while (!activities.isEmpty() && top().isFinishing() && activities.size() > 1) {
			Activity closed = activities.remove(activities.size() - 1).pause().stop().destroy().get();
			loaded.add("close " + closed.getClass().getSimpleName());
		}
	}

	/** Opens the screens and starts the services the app started. */
	private void startScreens() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1));
				loaded.add("service " + cls.getSimpleName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().startsWith("com.wellazo")) {
				loaded.add("start " + intent);
				continue;
			}
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
				activities.add(screen);
				loaded.add("open " + cls.getSimpleName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** What the user saw and heard since the last call, a line each. */
	public List<String> changes() {
		List<String> out = new ArrayList<String>();
		for (; seenLoaded < loaded.size(); seenLoaded++) {
			out.add("page  " + loaded.get(seenLoaded));
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; seenToasts < toasts.size(); seenToasts++) {
			out.add("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(seenToasts)), "text"));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; seenDialogs < dialogs.size(); seenDialogs++) {
			out.add("dialog " + texts(dialogs.get(seenDialogs).getWindow().getDecorView(), new StringBuilder()));
		}
		List<ShadowLog.LogItem> spoken = ShadowLog.getLogsForTag("Speech");
		for (; seenSpoken < spoken.size(); seenSpoken++) {
			out.add("speak " + spoken.get(seenSpoken).msg);
		}
		for (; seenRequests < server.requests.size(); seenRequests++) {
			out.add("server " + server.requests.get(seenRequests));
		}
		if (exited && !seenExit) {
			out.add("exit  the app ended its process");
			seenExit = true;
		}
		if (!activities.isEmpty()) {
			ImageView icon = (ImageView) activities.get(0).get().findViewById(app.getResources().getIdentifier("iv_map_pic", "id", "com.wellazo.navigation.activity"));
			int id = icon == null || !icon.isShown() || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
			String name = id > 0 ? app.getResources().getResourceEntryName(id) : "(none)";
			if (!name.equals(seenIcon)) {
				out.add("icon  " + name);
				seenIcon = name;
			}
			View info = activities.get(0).get().findViewById(app.getResources().getIdentifier("dhxxTextView", "id", "com.wellazo.navigation.activity"));
			String text = info == null ? "" : ((TextView) info).getText().toString();
			if (!text.equals(seenInfo)) {
				out.add("info  " + text);
				seenInfo = text;
			}
		}
		return out;
	}

	private static StringBuilder texts(View view, StringBuilder sb) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
		return sb;
	}
}
