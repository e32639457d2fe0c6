/*
 * Holds one positioned record: a dwbh string, a point count zbs, six numbered coordinate pairs wd1
 * to wd6 and jd1 to jd6, and the Double values dqzt and mj. Besides plain getters and setters,
 * getWd(int) and getJd(int) let a caller loop over the pairs by zero-based index, storing the
 * chosen value in the wd or jd field before returning it. The wd and jd fields have no setters, so
 * only those two methods change them.
 */
package com.wellazo.navigation.map;

/**
 * 定位信息基础类
 */
public class DwxxPO {
	/**
	 * 定位编号
	 */
	private String dwbh;
	/**
	 * 经度
	 */
	private Double jd;
	/**
	 * 纬度
	 */
	private Double wd;
	/** 坐标数 **/
	private Integer zbs;
	private Double wd1;
	private Double jd1;
	private Double wd2;
	private Double jd2;
	private Double wd3;
	private Double jd3;
	private Double wd4;
	private Double jd4;
	private Double wd5;
	private Double jd5;
	private Double wd6;
	private Double jd6;
	/** 电去状态 **/
	private Double dqzt;
	/** 面积 **/
	private Double mj;

	/**
	 * 
	 * @param index
	 * @return 返回第index+1个点的纬度
	 */
	public Double getWd(int index) {
		// Index 0 to 5 selects wd1 to wd6; for example getWd(2) copies wd3 into wd and returns it.
		// Any other index matches no case, so wd keeps its previous value: after getWd(2),
		// getWd(7) again returns wd3, and on a fresh instance it returns null.
		switch (index) {
		case 0:
			wd =  wd1;
			break;
		case 1:
			wd =  wd2;
			break;
		case 2:
			wd =  wd3;
			break;
		case 3:
			wd =  wd4;
			break;
		case 4:
			wd =  wd5;
			break;
		case 5:
			wd =  wd6;
			break;
		}
		
		return wd;

	}
	/**
	 * 
	 * @param index
	 * @return 返回第index+1个点的经度
	 */
	public Double getJd(int index) {
		// Same mapping as getWd: index 0 to 5 selects jd1 to jd6, and an index outside that range
		// returns whatever jd last held.
		switch (index) {
		case 0:
			jd =  jd1;
			break;
		case 1:
			jd =  jd2;
			break;
		case 2:
			jd =  jd3;
			break;
		case 3:
			jd =  jd4;
			break;
		case 4:
			jd =  jd5;
			break;
		case 5:
			jd =  jd6;
			break;
		}
		
		return jd;

	}
	

	public String getDwbh() {
		return dwbh;
	}

	public void setDwbh(String dwbh) {
		this.dwbh = dwbh;
	}

	public Integer getZbs() {
		return zbs;
	}

	public void setZbs(Integer zbs) {
		this.zbs = zbs;
	}

	public Double getWd1() {
		return wd1;
	}

	public void setWd1(Double wd1) {
		this.wd1 = wd1;
	}

	public Double getJd1() {
		return jd1;
	}

	public void setJd1(Double jd1) {
		this.jd1 = jd1;
	}

	public Double getWd2() {
		return wd2;
	}

	public void setWd2(Double wd2) {
		this.wd2 = wd2;
	}

	public Double getJd2() {
		return jd2;
	}

	public void setJd2(Double jd2) {
		this.jd2 = jd2;
	}

	public Double getWd3() {
		return wd3;
	}

	public void setWd3(Double wd3) {
		this.wd3 = wd3;
	}

	public Double getJd3() {
		return jd3;
	}

	public void setJd3(Double jd3) {
		this.jd3 = jd3;
	}

	public Double getWd4() {
		return wd4;
	}

	public void setWd4(Double wd4) {
		this.wd4 = wd4;
	}

	public Double getJd4() {
		return jd4;
	}

	public void setJd4(Double jd4) {
		this.jd4 = jd4;
	}

	public Double getWd5() {
		return wd5;
	}

	public void setWd5(Double wd5) {
		this.wd5 = wd5;
	}

	public Double getJd5() {
		return jd5;
	}

	public void setJd5(Double jd5) {
		this.jd5 = jd5;
	}

	public Double getWd6() {
		return wd6;
	}

	public void setWd6(Double wd6) {
		this.wd6 = wd6;
	}

	public Double getJd6() {
		return jd6;
	}

	public void setJd6(Double jd6) {
		this.jd6 = jd6;
	}

	public Double getDqzt() {
		return dqzt;
	}

	public void setDqzt(Double dqzt) {
		this.dqzt = dqzt;
	}

	public Double getMj() {
		return mj;
	}

	public void setMj(Double mj) {
		this.mj = mj;
	}
	
	

}
