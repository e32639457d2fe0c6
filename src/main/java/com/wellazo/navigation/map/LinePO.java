/*
 * Describes one line between two MyPoint ends, with a bz string and int lxlx and distance; both
 * ends start null and the ints start at 0.
 */
package com.wellazo.navigation.map;

public class LinePO {
	
	private MyPoint beginPoint;
	private MyPoint endPoint;
	private String bz;
	private int lxlx;
	/**
	 * distance is an int, so a fractional value has to be rounded or truncated by the caller
	 * before setDistance.
	 */
	private int distance;
	public MyPoint getBeginPoint() {
		return beginPoint;
	}
	public void setBeginPoint(MyPoint beginPoint) {
		this.beginPoint = beginPoint;
	}
	public MyPoint getEndPoint() {
		return endPoint;
	}
	public void setEndPoint(MyPoint endPoint) {
		this.endPoint = endPoint;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	public int getLxlx() {
		return lxlx;
	}
	public void setLxlx(int lxlx) {
		this.lxlx = lxlx;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	

}
