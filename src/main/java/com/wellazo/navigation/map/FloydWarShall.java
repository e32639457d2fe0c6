package com.wellazo.navigation.map;

import java.util.Arrays;
import java.util.List;

/**
 * Shortest paths between all pairs of road nodes (Floyd-Warshall). Node ids are the indexes of an
 * n by n table. Edges are added and removed first; findShortestPath then builds the path table
 * that getShortestPath reads.
 */
public class FloydWarShall {
	/**
	 * 无边 / 不可达
	 */
	private static final int INF = Integer.MAX_VALUE;
	/**
	 * 边长，edges[from][to]
	 */
	private final int[][] edges;
	/**
	 * 最短路径上的下一个节点，-1 表示不可达
	 */
	private int[][] next;

	/**
	 * @param n
	 * 节点数，节点编号 0 至 n-1
	 */
	public FloydWarShall(int n) {
		edges = new int[n][n];
		for (int[] row : edges) {
			Arrays.fill(row, INF);
		}
	}

	/**
	 *
	 * @param from
	 * 起点
	 * @param to
	 * 终点
	 * @param distance
	 * 长度
	 * @param lxlx
	 * 联系类型 1：有向边 其他：无向边
	 */
	public void addEdge(int from, int to, int distance, int lxlx) {
		// Of two edges between the same nodes, the shorter counts.
		edges[from][to] = Math.min(edges[from][to], distance);
		if (lxlx == 1) {
			// 有向边直接返回
			return;
		}
		edges[to][from] = Math.min(edges[to][from], distance);
	}

	/**
	 * Removes the edge from → to only. The edge to → from, if any, stays.
	 */
	public void removeEdge(int from, int to) {
		edges[from][to] = INF;
	}

	/**
	 * Builds the path table over the given node ids. Only these nodes start, end or pass on a path.
	 */
	public void findShortestPath(List<Integer> ids) {
		int n = edges.length;
		int[][] dist = new int[n][n];
		next = new int[n][n];
		for (int[] row : next) {
			Arrays.fill(row, -1);
		}
		for (int i : ids) {
			for (int j : ids) {
				dist[i][j] = i == j ? 0 : edges[i][j];
				if (dist[i][j] != INF) {
					next[i][j] = j;
				}
			}
		}
		for (int k : ids) {
			for (int i : ids) {
				if (dist[i][k] == INF) {
					continue;
				}
				for (int j : ids) {
					if (dist[k][j] != INF && (long) dist[i][k] + dist[k][j] < dist[i][j]) {
						dist[i][j] = dist[i][k] + dist[k][j];
						next[i][j] = next[i][k];
					}
				}
			}
		}
	}

	/**
	 * The node ids of the shortest path joined by "|", both ends included, e.g. "3|5|9"; a path
	 * from a node to itself is that node alone. Throws Exception("noroad") when there is no path,
	 * as OptiRoute.show does.
	 */
	public String getShortestPath(int from, int to) throws Exception {
		if (next[from][to] == -1) {
			throw new Exception("noroad");
		}
		StringBuilder path = new StringBuilder(String.valueOf(from));
		for (int node = from; node != to; ) {
			node = next[node][to];
			path.append("|").append(node);
		}
		return path.toString();
	}
}
