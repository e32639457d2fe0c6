/*
 * Data holder for a record with an Integer dcdm, a String dcmc, an Integer zbs and eight numbered
 * coordinate pairs wd1 to wd8 and jd1 to jd8. Every field is a wrapper type, so anything not yet
 * set reads as null, and unboxing such a value into int or double throws NullPointerException.
 * Each getter returns what its setter stored, with no range checks.
 */
package com.wellazo.navigation.map;

public class DcxxPO {
	
	private Integer dcdm;
	private String dcmc;
	/**
	 * Nothing here ties zbs to how many of the eight pairs are filled; a caller must keep the two
	 * consistent itself.
	 */
	private Integer zbs;
	/**
	 * Each wdN goes with the jdN of the same number; there is no indexed accessor, so code that
	 * walks the points must call the numbered getters one by one.
	 */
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
	private Double wd7;
	private Double jd7;
	private Double wd8;
	private Double jd8;
	
	public Integer getDcdm() {
		return dcdm;
	}
	public void setDcdm(Integer dcdm) {
		this.dcdm = dcdm;
	}
	public String getDcmc() {
		return dcmc;
	}
	public void setDcmc(String dcmc) {
		this.dcmc = dcmc;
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
	public Double getWd7() {
		return wd7;
	}
	public void setWd7(Double wd7) {
		this.wd7 = wd7;
	}
	public Double getJd7() {
		return jd7;
	}
	public void setJd7(Double jd7) {
		this.jd7 = jd7;
	}
	public Double getWd8() {
		return wd8;
	}
	public void setWd8(Double wd8) {
		this.wd8 = wd8;
	}
	public Double getJd8() {
		return jd8;
	}
	public void setJd8(Double jd8) {
		this.jd8 = jd8;
	}
	
	
	
	
	

}
