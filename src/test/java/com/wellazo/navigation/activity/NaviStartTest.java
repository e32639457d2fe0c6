package com.wellazo.navigation.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.Locale;

/** The start, and leaving the app with the back key. */
public class NaviStartTest extends NaviCase {

	/**
	 * The sync gives the page its settings, starts GpsService (which reports the car), builds the road
	 * graph, and the navigation box becomes yard 1's extent: a fix south of it, still inside the default box,
	 * draws nothing.
	 */
	@Test
	public void startSyncsStartsGpsServiceBuildsTheGraphAndSetsTheBox() throws Exception {
		String seen = start("1");
		int port = host.server.getPort();
		saw(seen, "page  javascript:getMapIpAndQqdm('127.0.0.1:" + port + "/DHGL','http://map.example/geoserver/QQCTU/wms','1','1.1.0','QQCTUGROUP',"
				+ "'120.17348564800011,35.98915778800006,120.33513534400004,36.11214937300006','鲁A12345');");
		saw(seen, "page  service GpsService");
		assertTrue(seen, seen.contains("\nserver /DHGL/getAllForAndroid {NowTime="));
		assertTrue(seen, seen.contains("\nserver /DHGL/saveGps {") && seen.contains("cph=鲁A12345, isOverSpeed=false} -> {\"isTrue\":true"));
		// the foreground notification has the icon the platform requires
		assertNotNull(shadowOf(host.services.get(0).get()).getLastForegroundNotification().getSmallIcon());
		host.contact("beginNavi", "A01", "field", "A01");
		gps(120.2030, 36.0185, 4, 0);
		seen = look();
		saw(seen, "speak 正在为您规划行驶路线");
		sawNot(seen, "pointTo");
		sawNot(seen, "setSpeed");
		gps(120.2030, 36.0200, 4, 0);
		seen = look();
		assertTrue(seen, seen.contains("javascript:pointTo('{\"zbjd\":120.203,\"zbwd\":36.02,\"driver\":1}');"));
		saw(seen, "speak 前方300米后右转");
	}

	/** One back press shows "再按一次退出导航"; after two seconds it does again; two within two seconds exit. */
	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		start("1");
		host.back();
		saw(look(), "toast 再按一次退出导航");
		assertFalse(host.exited);
		host.idle(2200);
		host.back();
		saw(look(), "toast 再按一次退出导航");
		assertFalse(host.exited);
		host.back();
		assertTrue(host.exited);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(main.isFinishing());
	}

	/** A device whose locale writes a decimal comma, and a car whose bill has a short position (鲁A54321: "B2"), sync and navigate. */
	@Test
	public void commaLocaleAndShortBillPositionStillSyncAndNavigate() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			saw(start("1", "鲁A54321"), "page  service GpsService");
			host.contact("beginNavi", "A01", "field", "A01");
			gps(120.2030, 36.0200, 4, 0);
			assertTrue(look().contains("javascript:pointTo('{\"zbjd\":120.203,\"zbwd\":36.02,\"driver\":1}');"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
