package cn.braverex.ucmap;

import android.location.Location;
import android.location.LocationListener;

/**
 * LBS's own listener of locations; it keeps nothing.
 */
class LBSLocationListener implements LocationListener {
	LBSLocationListener(LBS lbs) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
