/*
 * Loads yard 1 through YardData and turns each road record into an OptiRoute edge between its
 * begin and end node ids. Each edge costs the rounded straight-line distance between its nodes and
 * takes the record's lxlx as its road type. Checks that remove a route first build a fresh set of
 * roads.
 */
package com.wellazo.navigation.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OptiRouteTest {
	private final YardData yard;

	public OptiRouteTest() throws Exception {
		yard = new YardData("1");
	}

	private int cost(int from, int to) {
		return (int) Math.round(Utils.getDistance(yard.node(from), yard.node(to)));
	}

	/** Yard 1's roads by node id, each costing its length in metres; 东纵路 runs one way, 25 to 24. */
	private OptiRoute roads() {
		OptiRoute roads = new OptiRoute();
		for (HashMap<String, String> road : yard.LxxxMap.values()) {
			int from = Integer.parseInt(road.get("beginpid"));
			int to = Integer.parseInt(road.get("endpid"));
			roads.addRoute(String.valueOf(from), String.valueOf(to), cost(from, to), Integer.parseInt(road.get("lxlx")));
		}
		return roads;
	}

	@Test
	public void searchesTheCheapestRouteOverTheYardsRoads() throws Exception {
		assertEquals("24|153|27|22|23|28", roads().show("24", "28"));

		OptiRoute roads = roads();
		// getMinDistance sums the edge costs along the route it finds, here 25 to 24 to 153 to 27;
		// getShortestLine then reads back that line.
		assertEquals(cost(25, 24) + cost(24, 153) + cost(153, 27), roads.getMinDistance("25", "27"), 0);
		assertEquals("25|24|153|27", roads.getShortestLine());

		// without the channel 27-153 the way from 25 goes round by 23, and 24 has no way out
		roads = roads();
		roads.removeRoute("27", "153");
		assertEquals("25|23|22|27", roads.show("25", "27"));
		try {
			roads.show("24", "21");
			fail();
		} catch (Exception e) {
			assertEquals("noroad", e.getMessage());
		}
		roads = roads();
		roads.removeRoute("153", "27");
		// Where show throws 'noroad', getMinDistance answers -1 instead.
		assertEquals(-1, roads.getMinDistance("24", "21"), 0);

		OptiRoute.main(new String[0]);
	}
}
