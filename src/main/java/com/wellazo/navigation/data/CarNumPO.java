/*
 * Pairs a bindid string with a carnum string; both start null and are set and read unchanged.
 */
package com.wellazo.navigation.data;

public class CarNumPO {

	private String bindid;
	private String carnum;

	public String getBindid() {
		return bindid;
	}

	public void setBindid(String bindid) {
		this.bindid = bindid;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}
}
