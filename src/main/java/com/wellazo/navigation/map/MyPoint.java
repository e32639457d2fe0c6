/*
 * Wraps a gridgis Point together with an int xh, a nodename string, int kplx and zwIndex, and a
 * zwStr string; each accessor stores or returns its field unchanged, so point stays null and the
 * ints stay 0 until set.
 */
package com.wellazo.navigation.map;

import cn.braverex.gridgis.geometry.Point;

public class MyPoint {
	
	private int xh;
	private Point point;
	private String nodename;
	private int kplx;
	private int zwIndex;
	private String zwStr;
	
	public int getXh() {
		return xh;
	}
	public void setXh(int xh) {
		this.xh = xh;
	}
	public Point getPoint() {
		return point;
	}
	public void setPoint(Point point) {
		this.point = point;
	}
	public String getNodename() {
		return nodename;
	}
	public void setNodename(String nodename) {
		this.nodename = nodename;
	}
	public int getKplx() {
		return kplx;
	}
	public void setKplx(int kplx) {
		this.kplx = kplx;
	}
	public int getZwIndex() {
		return zwIndex;
	}
	public void setZwIndex(int zwIndex) {
		this.zwIndex = zwIndex;
	}
	public String getZwStr() {
		return zwStr;
	}
	public void setZwStr(String zwStr) {
		this.zwStr = zwStr;
	}
	
	

}
