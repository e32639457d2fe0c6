/*
 * Drives NewMainsActivity under Robolectric. Each test stores user settings in the default shared
 * preferences, runs the application's onCreate again, sets the location permission and GPS state,
 * and then builds the activity with setup(). The first test checks the prompt dialog, the offline
 * map page in the web view and the settings call that the page receives at 100 % progress. The
 * second checks that fine location is requested first and that GPS updates start only after the
 * permission result arrives.
 */
package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.wellazo.navigation.dialog.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewMainsActivityTest {

	@Test
	public void startSetsUpTheMapPageAndShowsTheUsagePrompt() {
		Application app = RuntimeEnvironment.getApplication();
		// serverip and carnum come back in the JavaScript call checked at the end: 'localhost:1'
		// with '/DHGL' appended is its first argument, and the car number is its last.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("yhid", "2")
				.putString("phonenum", "13800000000")
				.putString("carnum", "鲁B12345")
				.putString("serverip", "localhost:1")
				.commit();
		// Robolectric created the application before the test: load the settings again.
		app.onCreate();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// setup() runs create, start, postCreate, resume and visible, so any dialog shown during
		// start-up has already been recorded.
		NewMainsActivity activity = Robolectric.buildActivity(NewMainsActivity.class).setup().get();

		assertFalse(activity.isFinishing());
		SweetAlertDialog prompt = null;
		// If several dialogs were shown, the loop keeps the last SweetAlertDialog; assertNotNull
		// fails when there is none.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof SweetAlertDialog) {
				prompt = (SweetAlertDialog) dialog;
			}
		}
		assertNotNull(prompt);
		ShadowAlertDialog shadowPrompt = shadowOf((AlertDialog) prompt);
		assertEquals("提示", shadowPrompt.getTitle().toString());
		assertTrue(shadowPrompt.getMessage().toString().contains("地图无法正常使用"));

		// web_test holds a wrapper view. getView() returns the platform WebView underneath, which
		// is the view Robolectric shadows and records page loads on.
		android.webkit.WebView page = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView)
				activity.findViewById(R.id.web_test)).getView();
		ShadowWebView shadowPage = shadowOf(page);
		assertEquals("file:///android_asset/mobile/QQCToffline.html", shadowPage.getLastLoadedUrl());
		assertNotNull(shadowPage.getJavascriptInterface("contact"));
		// The page reaching 100 % gets the map settings: server, yard and car from the settings.
		shadowPage.getWebChromeClient().onProgressChanged(page, 100);
		// Idling runs whatever the progress callback queued on the main looper, so the settings
		// call has been loaded before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:getMapIpAndQqdm('localhost:1/DHGL','http://map.example/geoserver/QQCTU/wms','2','1.1.0',"
				+ "'QQCTUGROUP','120.17348564800011,35.98915778800006,120.33513534400004,36.11214937300006','鲁B12345');",
				shadowPage.getLastLoadedUrl());
	}

	/** First start without the location permission: it is asked for, and GPS opens when it is granted. */
	@Test
	public void withoutLocationPermissionItAsksAndOpensGpsWhenGranted() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("yhid", "1")
				.putString("phonenum", "13800000000").putString("serverip", "localhost:1").commit();
		app.onCreate();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		NewMainsActivity activity = Robolectric.buildActivity(NewMainsActivity.class).setup().get();
		// With no location permission granted, the first permission requested is fine location,
		// and no location listener is registered yet.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Robolectric only records permission requests, so the result is delivered by hand: code
		// 100, with fine granted (0) and coarse denied (-1). Fine location alone is enough for one
		// GPS listener to be registered.
		activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, -1});
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
