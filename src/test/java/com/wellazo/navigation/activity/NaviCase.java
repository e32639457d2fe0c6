package com.wellazo.navigation.activity;

import com.wellazo.navigation.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The navigation cases run as the README's start runs them: the real activity against the yard server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageView.class)
public abstract class NaviCase {
	protected Host host;
	protected NewMainsActivity main;

	/** Starts the app for the yard and car 鲁A12345, waits for the data sync to end, and tells what was seen. */
	protected String start(String yard) throws Exception {
		return start(yard, "鲁A12345");
	}

	protected String start(String yard, String car) throws Exception {
		host = new Host(yard, car);
		main = host.start();
		for (int i = 0; i < 100 && host.services.isEmpty() && ShadowDialog.getShownDialogs().size() < 2; i++) {
			host.idle(100);
		}
		host.idle(300);
		return look();
	}

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	/** What the user saw and heard since the last look, a line each (and a line break before and after). */
	protected String look() {
		return "\n" + String.join("\n", host.changes()) + "\n";
	}

	/** The look has this whole line. */
	protected static void saw(String seen, String line) {
		assertTrue(line + " not in:" + seen, seen.contains("\n" + line + "\n"));
	}

	protected static void sawNot(String seen, String part) {
		assertFalse(part + " in:" + seen, seen.contains(part));
	}

	protected void gps(double lon, double lat, float speed, float bearing) {
		host.gps(lon, lat, speed, bearing);
	}
}
