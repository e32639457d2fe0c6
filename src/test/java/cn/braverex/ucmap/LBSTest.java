/*
 * Runs LBS under Robolectric with the fine location permission granted, feeding simulated GPS
 * fixes through the shadow LocationManager. The listener passed to openGPS must receive exactly
 * one fix while registered and none after closeGPS. getLastKnownLocation must follow the manager's
 * latest fix in both cases.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LBSTest {
	private static Location fix(double lon, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void gpsFixesReachTheListenerUntilTheGpsIsClosed() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		LBS lbs = new LBS(app);
		List<Location> fixes = new ArrayList<>();
		LocationListener listener = fixes::add;

		lbs.openGPS(1000, 0, listener);
		shadowOf(manager).simulateLocation(fix(120.2, 36.02));
		// Idling the main looper delivers the queued location callback; without it the listener
		// would not yet hold the fix.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		assertEquals(36.02, lbs.getLastKnownLocation().getLatitude(), 0);

		lbs.closeGPS(listener);
		shadowOf(manager).simulateLocation(fix(120.3, 36.1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		// getLastKnownLocation reports the second fix even after closeGPS, so it does not depend
		// on the listener still being registered.
		assertEquals(36.1, lbs.getLastKnownLocation().getLatitude(), 0);
	}
}
