/*
 * Starts GetGpsService with fine location granted and GPS enabled, then simulates one fix through
 * the shadow LocationManager. It reads back the position and speed stored on LocationApplication.
 * The German default locale is set for the run and restored in finally, and destroying the service
 * must leave no location listener registered.
 */
package com.wellazo.navigation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.wellazo.navigation.application.LocationApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GetGpsServiceTest {

	/** A fix updates the position and speed, also on a device whose locale writes a decimal comma; a destroyed service lets the GPS go. */
	@Test
	public void gpsFixesUpdateTheApplicationsPositionAndSpeed() {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			LocationApplication app = (LocationApplication) RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			// create and startCommand must run first, so that the service's listener exists when
			// the fix is simulated.
			ServiceController<GetGpsService> service = Robolectric.buildService(GetGpsService.class).create().startCommand(0, 1);

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLongitude(120.20312345);
			fix.setLatitude(36.02345678);
			fix.setSpeed(5f);
			fix.setTime(System.currentTimeMillis());
			// Both times are set because a Location without them is incomplete.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();

			// Rounded to six decimals; m/s to km/h.
			assertEquals(120.203123, app.getLongitudeWGS(), 0);
			assertEquals(36.023457, app.getLatitudeWGS(), 0);
			assertEquals(18f, app.getSpeed(), 1e-4);

			service.destroy();
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		} finally {
			Locale.setDefault(before);
		}
	}
}
