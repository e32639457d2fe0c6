package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Speeding, leaving the route, gate prompts, driving against the route. */
public class NaviWarningTest extends NaviCase {

	/** Over the road's limit (30 km/h on 中央大道) the warning comes on every tenth fix; GpsService reports it. */
	@Test
	public void speedingIsSpokenEveryTenthFixAndReported() throws Exception {
		start("1");
		host.contact("beginNavi", "A01", "field", "A01");
		String seen = "";
		for (int i = 0; i < 9; i++) {
			gps(120.2030, 36.0197 + i * 0.0004, 10, 0);
			seen += look();
		}
		assertTrue(seen, seen.contains("javascript:setSpeed('36')"));
		sawNot(seen, "您已超速");
		gps(120.2030, 36.0233, 10, 0);
		saw(look(), "speak 您已超速,限速30");
		host.gpsTimer();
		String reports = String.join("\n", host.server.requests);
		assertTrue(reports, reports.contains("/DHGL/saveGps {") && reports.contains("lat=36.0233, speed=36.0, cph=鲁A12345, isOverSpeed=true}"));
	}

	/** Fixes farther than reDesignRange (50 m) count the re-plan time (5) down; then the routes are rebuilt. */
	@Test
	public void leavingTheRouteCountsDownAndReplans() throws Exception {
		start("1");
		host.contact("beginNavi", "A01", "field", "A01");
		gps(120.2030, 36.0198, 4, 0);
		look();
		String seen = "";
		for (int i = 0; i < 4; i++) {
			gps(120.2041 + i * 0.0001, 36.0200 + i * 0.0002, 4, 20);
			seen += look();
		}
		saw(seen, "info  偏离路线(偏离:98时间:5)");
		saw(seen, "info  偏离路线(偏离:125时间:2)");
		sawNot(seen, "重新规划");
		gps(120.2045, 36.0208, 4, 20);
		host.idle(500);
		seen = look();
		saw(seen, "speak 正在为您重新规划路线");
		assertTrue(seen, seen.contains("javascript:startNavi('{\"isDrawMinDancePointLine\":true,\"nearLine\":[{\"zbjd\":120.2045,\"zbwd\":36.0208},"));
	}

	/** Gate prompts are checked on every tenth fix on the route: the entrance gate is spoken, the north gate (dxflag 1) ends navigation. */
	@Test
	public void gatePromptsAreSpokenAndTheLastEndsNavigation() throws Exception {
		start("1");
		host.contact("beginNavi", "二期待检区", "mark,1", "二期待检区");
		String seen = "";
		for (int i = 0; i < 10; i++) {
			gps(120.2030, 36.0196 + i * 0.00007, 1, 0);
			seen += look();
		}
		assertEquals(seen, 1, seen.split("speak 您已进入二期堆场，请减速慢行").length - 1);
		seen = "";
		for (int i = 0; i < 9; i++) {
			gps(120.2030, 36.0214 + i * 0.0005, 4, 0);
			seen += look();
		}
		sawNot(seen, "您已进入二期堆场");
		sawNot(seen, "北门道闸");
		gps(120.2030, 36.0262, 4, 0);
		seen = look();
		saw(seen, "speak 前方北门道闸，请出示提箱单，本次导航结束");
		saw(seen, "toast 前方北门道闸，请出示提箱单，本次导航结束");
		saw(seen, "page  javascript:removeAllLine('120.203','36.0262')");
	}

	/** After the north gate ended a navigation, gate prompts go on: the next navigation hears the entrance gate. */
	@Test
	public void gatePromptsGoOnAfterTheLastEndedNavigation() throws Exception {
		start("1");
		host.contact("beginNavi", "二期待检区", "mark,1", "二期待检区");
		for (int i = 0; i < 9; i++) {
			gps(120.2030, 36.0214 + i * 0.0005, 4, 0);
		}
		gps(120.2030, 36.0262, 4, 0);
		saw(look(), "speak 前方北门道闸，请出示提箱单，本次导航结束");
		// the ended navigation rebuilds the routes, and a new one is taken once they are built
		host.idle(300);
		for (int i = 0; i < 100 && !NewMainsActivity.isInitEnd; i++) {
			host.idle(100);
		}
		host.contact("beginNavi", "二期待检区", "mark,1", "二期待检区");
		String seen = "";
		for (int i = 0; i < 10; i++) {
			gps(120.2030, 36.0196 + i * 0.00007, 1, 0);
			seen += look();
		}
		saw(seen, "speak 您已进入二期堆场，请减速慢行");
	}

	/** A car heading against the route is told to turn round at the next junction. */
	@Test
	public void drivingAgainstTheRouteAsksForAUTurn() throws Exception {
		start("1");
		host.contact("beginNavi", "A01", "field", "A01");
		gps(120.2030, 36.0200, 4, 0);
		saw(look(), "info  前方300米后右转");
		gps(120.2030, 36.0205, 4, 180);
		saw(look(), "info  港区内请在前方路口调头！");
	}
}
