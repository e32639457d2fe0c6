/*
 * Drives the main activity through route navigation in yard 1 by calling its page contacts and
 * feeding GPS fixes, then checks the spoken prompts, turn icons and page scripts that each fix
 * produces. Each test starts through NaviCase.start, which waits for the data sync first. look()
 * returns only the changes since the previous look, so a call whose result is unused clears
 * earlier output.
 */
package com.wellazo.navigation.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Routes to a berth, a key point, a mark, from a given start, and to the exit. */
public class NaviRouteTest extends NaviCase {

	/** To berth A01 up 中央大道, right at 二期中心路口, arrival near the road node nearest the berth; restartNavi to A02 then. */
	@Test
	public void navigatesToABerthWithTurnPromptsAndArrival() throws Exception {
		start("1");
		host.contact("beginNavi", "A01", "field", "A01");
		// This clears what beginNavi itself produced, so the assertions below see only what the
		// first fix causes.
		look();
		// The fix sits on the entrance node 二期入口 (120.203, 36.02), which is the first node of the
		// naviLine checked below.
		gps(120.2030, 36.0200, 4, 0);
		String seen = look();
		saw(seen, "speak 正在为您规划行驶路线");
		assertTrue(seen, seen.contains("javascript:startNavi('{\"isDrawMinDancePointLine\":false,\"naviLine\":[{\"zbjd\":120.203,\"zbwd\":36.02,\"nodeName\":\"二期入口\"}"));
		assertTrue(seen, seen.contains("\"nodeName\":\"二期东南路口\"}]}');"));
		assertTrue(seen, seen.contains("javascript:pointTo('{\"zbjd\":120.203,\"zbwd\":36.02,\"driver\":1}');"));
		// The turn at 二期中心路口 (36.0235) is 0.0035° of latitude, about 390 m, north of the fix, and
		// it is announced as 300 m.
		saw(seen, "speak 前方300米后右转");
		saw(seen, "icon  nav_turn_right_s");
		// At 36.0229 the junction is 0.0006°, about 67 m, ahead, and this produces the 50 m
		// prompt.
		gps(120.2030, 36.0229, 4, 0);
		saw(look(), "speak 前方50米后右转");
		gps(120.2030, 36.0232, 4, 0);
		saw(look(), "speak 右转");
		// Bearing 90 heads east after the right turn, along the latitude of 二期中心路口.
		gps(120.2038, 36.0235, 4, 90);
		saw(look(), "speak 前方300米后到达终点");
		gps(120.2043, 36.0235, 4, 90);
		seen = look();
		saw(seen, "speak 请保持直行");
		saw(seen, "icon  nav_turn_front_s");
		// removeAllLine receives this fix's own coordinates, which marks the end of navigation at
		// the car.
		gps(120.2074, 36.0235, 4, 90);
		seen = look();
		saw(seen, "speak 到达终点附近本次导航结束");
		saw(seen, "page  javascript:removeAllLine('120.2074','36.0235')");
		gps(120.2076, 36.0235, 4, 90);
		// A later fix draws no pointTo, so the ended navigation no longer tracks the car.
		sawNot(look(), "pointTo");
		// sent on to berth A02
		host.contact("restartNavi", "A02");
		// The restarted route begins from this fix and runs through 二期北路口 and 二期东北路口, as checked
		// below.
		gps(120.2075, 36.0235, 2, 90);
		seen = look();
		saw(seen, "speak 正在为您规划行驶路线");
		assertTrue(seen, seen.contains("{\"zbjd\":120.203,\"zbwd\":36.0275,\"nodeName\":\"二期北路口\"},{\"zbjd\":120.208,\"zbwd\":36.0275,\"nodeName\":\"二期东北路口\"}]}');"));
	}

	/** To key point 26 (二期西路口), then to mark 1 (二期待检区, its nearest road node 二期北路口). */
	@Test
	public void navigatesToAKeyPointAndToAMark() throws Exception {
		start("1");
		host.contact("beginNavi", "二期西路口", "point,26", "二期西路口");
		gps(120.2030, 36.0200, 4, 0);
		String seen = look();
		assertTrue(seen, seen.contains("{\"zbjd\":120.203,\"zbwd\":36.0235,\"nodeName\":\"二期中心路口\"},{\"zbjd\":120.2,\"zbwd\":36.0235,\"nodeName\":\"二期西路口\"}]}');"));
		saw(seen, "speak 前方300米后左转");
		// finishNavi ends the first navigation. As another test notes, the ended navigation
		// rebuilds the routes, and the second in idle time lets that finish before the next
		// beginNavi.
		host.contact("finishNavi");
		host.idle(1000);
		host.contact("beginNavi", "二期待检区", "mark,1", "二期待检区");
		gps(120.2030, 36.0202, 4, 0);
		seen = look();
		assertTrue(seen, seen.contains("{\"zbjd\":120.203,\"zbwd\":36.0235,\"nodeName\":\"二期中心路口\"},{\"zbjd\":120.203,\"zbwd\":36.0275,\"nodeName\":\"二期北路口\"}]}');"));
		// The nearest road node of mark 1, 二期北路口 at 36.0275, is 0.0073°, about 810 m, north of the
		// fix, and it is announced as 800 m.
		saw(seen, "speak 前方800米后到达终点");
	}

	/** A route planned from a given start, and from the car (0, 0), is drawn with its nearLine. */
	@Test
	public void plansRoutesFromAGivenStart() throws Exception {
		start("1");
		// The given start 120.2030, 36.0210 is joined to the network by a nearLine that begins at
		// the entrance node 36.0195.
		host.contact("beginRoutes", "A02", "field", "120.2030", "36.0210");
		String seen = look();
		assertTrue(seen, seen.contains("javascript:startNavi('{\"isDrawMinDancePointLine\":false,\"nearLine\":[{\"zbjd\":120.203,\"zbwd\":36.0195},"));
		assertTrue(seen, seen.contains("\"naviLine\":[{\"zbjd\":120.203,\"zbwd\":36.0195,\"nodeName\":\"二期入口\"},{\"zbjd\":120.203,\"zbwd\":36.0235,\"nodeName\":\"二期中心路口\"},"
				+ "{\"zbjd\":120.203,\"zbwd\":36.0275,\"nodeName\":\"二期北路口\"},{\"zbjd\":120.208,\"zbwd\":36.0275,\"nodeName\":\"二期东北路口\"}]}');"));
		// The idle lets the first plan settle before the fix below.
		host.idle(300);
		gps(120.2005, 36.0235, 4, 90);
		// A start of "0", "0" plans from the car's last fix instead, so the nearLine runs from
		// 二期西路口 (120.2, 36.0235) to the fix at 120.2005.
		host.contact("beginRoutes", "加油站", "mark,2", "0", "0");
		seen = look();
		assertTrue(seen, seen.contains("javascript:startNavi('{\"isDrawMinDancePointLine\":false,\"nearLine\":[{\"zbjd\":120.2,\"zbwd\":36.0235},{\"zbjd\":120.2005,\"zbwd\":36.0235}],"
				+ "\"naviLine\":[{\"zbjd\":120.2,\"zbwd\":36.0235,\"nodeName\":\"二期西路口\"}"));
	}

	/** Exit navigation after loading runs to the yard's "出口" node; finishNavi ends a navigation. */
	@Test
	public void exitNavigationLeadsToTheExitAndFinishNaviEndsNavigation() throws Exception {
		start("1");
		host.contact("naviExit");
		// naviExit only asks for confirmation, and the route is planned on the next fix after 确认.
		saw(look(), "dialog 提示 | 确认已装车完毕并进行出口导航吗? | 取消 | 确认");
		host.click("确认");
		gps(120.2076, 36.0235, 4, 270);
		String seen = look();
		// An exit route starts at the car's fix, named 起点, and ends at the yard's 出口 node at
		// 36.0285.
		assertTrue(seen, seen.contains("javascript:startNavi('{\"isDrawMinDancePointLine\":false,\"naviLine\":[{\"zbjd\":120.2076,\"zbwd\":36.0235,\"nodeName\":\"起点\"}"));
		assertTrue(seen, seen.contains("{\"zbjd\":120.203,\"zbwd\":36.0275,\"nodeName\":\"二期北路口\"},{\"zbjd\":120.203,\"zbwd\":36.0285,\"nodeName\":\"出口\"}]}');"));
		saw(seen, "speak 前方400米后右转");
		// The fix at 36.0281 is 0.0004°, about 44 m, short of 出口 and counts as arrival.
		gps(120.2030, 36.0281, 4, 0);
		saw(look(), "speak 到达终点附近本次导航结束");

		host.idle(1000);
		host.contact("beginNavi", "A03", "field", "A03");
		gps(120.2030, 36.0270, 4, 180);
		assertTrue(look().contains("javascript:startNavi("));
		host.contact("finishNavi");
		// finishNavi clears the lines at the last fix, 120.203, 36.027, and the next fix draws no
		// pointTo.
		saw(look(), "page  javascript:removeAllLine('120.203','36.027')");
		gps(120.2030, 36.0265, 4, 180);
		sawNot(look(), "pointTo");
	}
}
