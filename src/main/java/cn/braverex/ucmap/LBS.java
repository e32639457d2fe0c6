/*
 * Wraps Android's LocationManager for GPS use. The constructor gets the manager and the GPS
 * provider from the Context. openGPS and closeGPS then add and remove a listener supplied by the
 * caller, and the getters read the last fix and the status.
 */
package cn.braverex.ucmap;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

public class LBS {
	private LocationManager locationManager;
	private LocationProvider locationProvider;

	public LBS(Context context) {
		new LBSLocationListener(this);
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
	}

	/**
	 * minTime is the minimum time in milliseconds and minDistance the minimum distance in metres
	 * between updates.
	 */
	public void openGPS(int minTime, float minDistance, LocationListener locationlistener) {
		// If the device reports no GPS provider, the request is silently skipped.
		if(locationProvider!=null){
			locationManager.requestLocationUpdates(locationProvider.getName(), minTime, minDistance, locationlistener);
		}
	}

	public void closeGPS(LocationListener locationlistener) {
		// A null listener is ignored, so nothing is removed.
		if (locationlistener!=null) {
			locationManager.removeUpdates(locationlistener);
		}
	}

	public Location getLastKnownLocation() {
		// This asks the GPS provider directly, even when the provider was not found.
		// LocationManager returns null when it has no known fix.
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public GpsStatus getGpsStatus() {
		return locationManager.getGpsStatus(null);
	}

	public void getPositionByNetwork(LocationListener locationlistener) {
	}
}
