/*
 * Exercises the routing and geometry helpers of Utils and UcmapBusiness on yard 1's records from
 * YardData. It uses fixed positions on three roads, one inside the yard but off its roads, and one
 * east of the yard. Navigation calls return MyPoint lists whose ids (-1 for the start, -2 for the
 * end) and node names are joined for comparison. The other tests cover which yard holds a point,
 * speed limits, outline ranges, bay positions, turn angles and heading sectors.
 */
package com.wellazo.navigation.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.braverex.gridgis.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Utils and UcmapBusiness on yard 1's data from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final YardData yard;
	/** on 中央大道 (21-22, 30 km/h), on 二三期通道 (27-153, 15 km/h), on 南横路 (153-24, 20 km/h) */
	private final Point onCentral = new Point(120.2030, 36.0220), onChannel = new Point(120.2050, 36.0235), onSouth = new Point(120.2070, 36.0236);
	/** in the yard away from its roads; east of the yard */
	private final Point offRoad = new Point(120.2100, 36.0200), outside = new Point(120.2115, 36.0255);

	public UtilsTest() throws Exception {
		yard = new YardData("1");
	}

	/**
	 * getTurnDirection takes MyPoints, so bare Points are wrapped.
	 */
	private static MyPoint node(Point p) {
		MyPoint node = new MyPoint();
		node.setPoint(p);
		return node;
	}

	private static String ids(List<MyPoint> line) {
		StringBuilder sb = new StringBuilder();
		for (MyPoint p : line) {
			sb.append(sb.length() > 0 ? "|" : "").append(p.getXh());
		}
		return sb.toString();
	}

	private static List<String> names(List<MyPoint> line) {
		List<String> names = new ArrayList<String>();
		for (MyPoint p : line) {
			names.add(p.getNodename());
		}
		return names;
	}

	@Test
	public void routesToAMarkAKeyPointAndTheExit() throws Exception {
		// to 二期待检区 (mark 1) going north on 中央大道: right at 二期北路口 (23) onto 北横路
		List<MyPoint> line = Utils.getPointNaviLine(yard.dcxxMap, yard.dwxxMap, yard.LxxxMap, yard.LkxxMap, yard.MarkMap, onCentral, "mark", 1, 1, 1);
		assertEquals("-1|22|23|-2", ids(line));
		assertEquals("[起点, 二期中心路口, 二期北路口, 终点附近]", names(line).toString());
		// The start point carries the first turn: its index in the list (2, node 23) and its turn
		// text.
		assertEquals(2, line.get(0).getZwIndex());
		assertEquals("右转", line.get(0).getZwStr());
		assertEquals(120.2045, line.get(3).getPoint().getX(), 1e-9);
		assertEquals(36.0275, line.get(3).getPoint().getY(), 1e-9);
		// heading east on a north-south road, no way is taken
		try {
			// Heading 3 fits neither direction of a north-south road, so no route starts, and the
			// message names the start road.
			Utils.getPointNaviLine(yard.dcxxMap, yard.dwxxMap, yard.LxxxMap, yard.LkxxMap, yard.MarkMap, onCentral, "mark", 1, 1, 3);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("当前没有道路!（起点中央大道"));
		}
		// to 二期西路口 (26) going west on 南横路, through the channel
		line = Utils.getPointNaviLine(yard.dcxxMap, yard.dwxxMap, yard.LxxxMap, yard.LkxxMap, yard.MarkMap, onSouth, "point", 26, 1, 7);
		assertEquals("-1|153|27|22|-2", ids(line));
		assertEquals(120.2000, line.get(4).getPoint().getX(), 1e-9);
		// from outside the yard: in through the entrance 21 first
		line = Utils.getPointNaviLine(yard.dcxxMap, yard.dwxxMap, yard.LxxxMap, yard.LkxxMap, yard.MarkMap, outside, "mark", 1, 1, 0);
		// The route runs on to 21 and back to 22 before heading north; the point at index 4
		// carries the U-turn text.
		assertEquals("-1|24|153|27|22|21|22|23|-2", ids(line));
		assertEquals("掉头", line.get(4).getZwStr());

		// the exit 28 going west on 南横路: right at 二期中心路口 (22), then north
		line = Utils.getExitNaviLine(yard.dcxxMap, yard.LxxxMap, yard.LkxxMap, onSouth, 1, 7);
		assertEquals("-1|153|27|22|23|28", ids(line));
		assertEquals("[起点, 二三期通道东口, 二三期通道西口, 二期中心路口, 二期北路口, 出口]", names(line).toString());
		// Here the first turn is at index 3, node 22, yet node 22's own entry holds no turn text;
		// the text sits on the start point.
		assertEquals(3, line.get(0).getZwIndex());
		assertEquals("右转", line.get(0).getZwStr());
		assertNull(line.get(3).getZwStr());
		try {
			Utils.getExitNaviLine(yard.dcxxMap, yard.LxxxMap, yard.LkxxMap, onSouth, 1, 3);
			fail();
		} catch (Exception e) {
			assertEquals("当前没有道路!（起点南横路）", e.getMessage());
		}
		try {
			Utils.getExitNaviLine(yard.dcxxMap, yard.LxxxMap, yard.LkxxMap, outside, 1, 0);
			fail();
		} catch (Exception e) {
			assertEquals("您现在已经离开堆场出口，导航结束!", e.getMessage());
		}
	}

	@Test
	public void yardRoadAndSpeedLimitAtAPosition() {
		UcmapBusiness business = new UcmapBusiness();
		// getDcdm returns the code of the yard whose outline holds the point, and '0' when no yard
		// does.
		assertEquals("1", business.getDcdm(yard.dcxxMap, onCentral));
		assertEquals("2", business.getDcdm(yard.dcxxMap, new Point(120.1900, 35.9970)));
		assertEquals("0", business.getDcdm(yard.dcxxMap, outside));
		assertTrue(Utils.isPointContains(yard.dcxxMap, offRoad, 1));
		assertFalse(Utils.isPointContains(yard.dcxxMap, outside, 1));

		// Returns the limit of the road under the point, or -1 when the point lies on none of the
		// given yard's roads, either off the roads or when asked for yard 2.
		assertEquals(30, Utils.getLimitSpeed(yard.LxxxMap, yard.LkxxMap, 1, onCentral, 35));
		assertEquals(15, Utils.getLimitSpeed(yard.LxxxMap, yard.LkxxMap, 1, onChannel, 35));
		assertEquals(20, Utils.getLimitSpeed(yard.LxxxMap, yard.LkxxMap, 1, onSouth, 35));
		assertEquals(-1, Utils.getLimitSpeed(yard.LxxxMap, yard.LkxxMap, 1, offRoad, 35));
		assertEquals(-1, Utils.getLimitSpeed(yard.LxxxMap, yard.LkxxMap, 2, onCentral, 35));
		assertTrue(Utils.isContaintLine(yard.LxxxMap, yard.LkxxMap, 1, onSouth, 35));
		assertFalse(Utils.isContaintLine(yard.LxxxMap, yard.LkxxMap, 1, offRoad, 35));
	}

	@Test
	public void yardAndBerthOutlinesAndBayPositions() {
		HashMap<String, Double> range = Utils.getDcxxRange(yard.dcxxMap, "1");
		// Copying into a TreeMap sorts the keys, so the string comparison does not depend on
		// HashMap order.
		assertEquals("{maxLat=36.029, maxLon=120.211, minLat=36.019, minLon=120.199}", new java.util.TreeMap<String, Double>(range).toString());
		range = Utils.getDcxxRange(yard.dwxxMap, "A01");
		assertEquals("{maxLat=36.0241, maxLon=120.2074, minLat=36.0237, minLon=120.2064}", new java.util.TreeMap<String, Double>(range).toString());

		DcxxPO dc = Utils.getAllDczbxx(yard.dcxxMap, "1").get(0);
		// zbs is 4, so the fifth and sixth corner fields stay 0.0.
		assertEquals("1 二期堆场 4 120.199,36.019 120.211,36.029 0.0,0.0", dc.getDcdm() + " " + dc.getDcmc() + " " + dc.getZbs() + " "
				+ dc.getJd1() + "," + dc.getWd1() + " " + dc.getJd3() + "," + dc.getWd3() + " " + dc.getJd5() + "," + dc.getWd5());
		DwxxPO dw = Utils.getAllDwzbxx(yard.dwxxMap, "A02").get(0);
		assertEquals("A02 4 120.2074,36.0272 120.2064,36.0268 0.0,0.0", dw.getDwbh() + " " + dw.getZbs() + " "
				+ dw.getJd1() + "," + dw.getWd1() + " " + dw.getJd3() + "," + dw.getWd3() + " " + dw.getJd6() + "," + dw.getWd6());

		// bay 06 of A01's 10: seven tenths along the outline's diagonal from its south-west corner
		UcmapBusiness business = new UcmapBusiness();
		// Worked from A01's range: 120.2064 + 0.7 × 0.0010 = 120.2071 and 36.0237 + 0.7 × 0.0004 =
		// 36.02398. Bay 00 gives the corner at the range's maxima.
		assertEquals("'120.2071','36.02398'", business.getBwPosition(yard.dwxxMap, "A0106"));
		assertEquals("'120.2074','36.0241'", business.getBwPosition(yard.dwxxMap, "A0100"));
		assertEquals("'120.214048','35.993889'", business.getBwPosition(yard.dwxxMap, "Z0106"));
	}

	@Test
	public void turnsAnglesAndHeadings() {
		Point n21 = yard.node(21), n22 = yard.node(22), n23 = yard.node(23), n25 = yard.node(25), n26 = yard.node(26), n27 = yard.node(27);
		// getAngle is the angle at the middle point, from 0 to 360. 180 means straight on, 90 a
		// right turn at 23 toward 25, and 270 a left turn at 22. getTurnDirection gives null for
		// straight, right, left, and U-turn when the path goes back to the point it came from.
		assertEquals(180, Utils.getAngle(n21, n22, n23), 1e-9);
		assertEquals(90, Utils.getAngle(n22, n23, n25), 1e-9);
		assertEquals(270, Utils.getAngle(n26, n22, n23), 1e-4);
		assertNull(Utils.getTurnDirection(node(n21), node(n22), node(n23)));
		assertEquals("右转", Utils.getTurnDirection(node(n22), node(n23), node(n25)));
		assertEquals("左转", Utils.getTurnDirection(node(n26), node(n22), node(n23)));
		assertEquals("掉头", Utils.getTurnDirection(node(n22), node(n23), node(n22)));

		// Gives the sector from the first point to the second: 22 to 23 is 1 and the reverse is 5,
		// four sectors apart.
		assertEquals(1, Utils.getFangxiangjiao(n22, n23));
		assertEquals(2, Utils.getFangxiangjiao(n22, n25));
		assertEquals(3, Utils.getFangxiangjiao(n22, n27));
		assertEquals(5, Utils.getFangxiangjiao(n23, n22));
		assertEquals(7, Utils.getFangxiangjiao(n27, n22));
		assertEquals(1, UcmapBusiness.getDireShow(350f));
		assertEquals(3, UcmapBusiness.getDireShow(90f));
		assertEquals(5, UcmapBusiness.getDireShow(180f));
		assertEquals(0, UcmapBusiness.getDireShow(null));
	}
}
