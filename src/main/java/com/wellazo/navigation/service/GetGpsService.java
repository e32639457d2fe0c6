/*
 * Receives GPS fixes from the system location manager while the service runs and stores each fix's
 * longitude, latitude and speed in the shared application object, where other code reads them.
 * Updates are requested in onCreate with the time and distance fields below and removed in
 * onDestroy, so the location listener is only called between those two steps. A separate GPS
 * status listener is defined that tallies visible satellites into the count field.
 */
package com.wellazo.navigation.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.wellazo.navigation.application.LocationApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

public class GetGpsService extends Service {

	private LocationManager lm;

	/**
	 * Minimum time between location updates, in milliseconds, so 1000 means at most one fix per
	 * second.
	 */
	private static final long minTime = 1000;

	/**
	 * Minimum movement in meters before another update is delivered.
	 */
	private static final float minDistance = 1;

	private static final float minAccuracyMeters = 30;
	// 定义一个获取定位监听器
	private LocationListener locationListener = new LocationListener() {
		/**
		 * 定位位置更新事件
		 * */
		@Override
		public void onLocationChanged(Location location) {
			// Every new fix goes straight to updateView, which writes it into the application
			// object.
			updateView(location);
		}

		/**
		 * 定位提供者状态改变事件
		 * */
		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {

		}

		/**
		 * 定位提供者可用事件
		 * */
		@Override
		public void onProviderEnabled(String provider) {

		}

		/**
		 * 定位提供者不可用事件
		 * */
		@Override
		public void onProviderDisabled(String provider) {
			// 更新视图
			updateView(null);
		}
	};

	private int count;
	
	private LocationApplication agentApp;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		agentApp = (LocationApplication) getApplication();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Updates come from the GPS provider only, at most once per second and only after at least
		// 1 m of movement.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
				minDistance, locationListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, which reruns
		// onCreate and registers for updates again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener so no fixes reach updateView after the service is gone.
		lm.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * 监听GPS状态，统计卫星数
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 获取第一次定位
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			// 获取卫星数
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// 通过lm实例获取已有的GPS信息
				GpsStatus gpsStatus = lm.getGpsStatus(null);
				// 获取最大用于配对卫星的个数
				int maxsatellites = gpsStatus.getMaxSatellites();
				// 获取卫星列表
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
						.iterator();
				// Reset before each tally so count holds only the satellites from the latest
				// status event.
				count = 0;
				// 循环发现卫星
				while (iters.hasNext() && count <= maxsatellites) {
					iters.next();
					count++;
				}
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 更新视图。
	 * 
	 * @param location
	 *            - 位置对象。
	 */

	protected void updateView(Location location) {
		float speed;
		
		// A null location, sent when GPS is disabled, leaves the last stored values unchanged.
		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			// Locale.US forces a dot as decimal separator so the text can be parsed back by
			// Double; six fraction digits round the value, e.g. 116.3974289 becomes "116.397429"
			// and then 116.397429.
			DecimalFormat decimalFormat = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
			String p1 = decimalFormat.format(longitude);
			String p2 = decimalFormat.format(latitude);
			longitude = new Double(p1);
			latitude = new Double(p2);
			// getSpeed is in meters per second, and multiplying by 3.6 gives km/h, e.g. 10 m/s
			// gives 36 km/h.
			speed = location.getSpeed()*3.6F;
			// 更新视图
			agentApp.setLatitudeWGS(latitude);
			agentApp.setLongitudeWGS(longitude);
			agentApp.setSpeed(speed);
		}
	}

}
