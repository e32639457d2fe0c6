/*
 * Builds small graphs in FloydWarShall, runs findShortestPath over the listed node ids and reads
 * paths back as '|'-joined ids. A pair with no way through throws with the message 'noroad'.
 */
package com.wellazo.navigation.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class FloydWarShallTest {

	@Test
	public void pathRunsOverTheShortestChainOfNodes() throws Exception {
		FloydWarShall shall = new FloydWarShall(6);
		shall.addEdge(1, 2, 3, 0);
		shall.addEdge(2, 3, 4, 0);
		// The direct edge 1-3 costs 10 against 3 + 4 = 7 through 2, so the path from 1 to 4 goes
		// via 2. With 0 as the last argument, edges run both ways, as the reversed path shows.
		shall.addEdge(1, 3, 10, 0);
		shall.addEdge(3, 4, 2, 0);
		shall.findShortestPath(Arrays.asList(1, 2, 3, 4));

		assertEquals("1|2|3|4", shall.getShortestPath(1, 4));
		assertEquals("4|3|2|1", shall.getShortestPath(4, 1));
		assertEquals("2", shall.getShortestPath(2, 2));
	}

	@Test
	public void oneWayAndRemovedEdgesAreOnlyTakenForward() throws Exception {
		FloydWarShall shall = new FloydWarShall(5);
		shall.addEdge(1, 2, 5, 1);
		shall.addEdge(2, 3, 5, 0);
		shall.addEdge(3, 4, 5, 0);
		// Removing 4-3 cuts only that direction, which leaves 4 no way out; the one-way 1-2 blocks
		// the route from 3 to 1.
		shall.removeEdge(4, 3);
		shall.findShortestPath(Arrays.asList(1, 2, 3, 4));

		assertEquals("1|2|3|4", shall.getShortestPath(1, 4));
		assertEquals("noroad", assertThrows(Exception.class, () -> shall.getShortestPath(3, 1)).getMessage());
		assertEquals("noroad", assertThrows(Exception.class, () -> shall.getShortestPath(4, 2)).getMessage());
	}
}
