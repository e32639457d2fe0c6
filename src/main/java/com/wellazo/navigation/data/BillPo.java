/*
 * Plain data holder for one bill record: every field is a String set and read through a paired
 * getter and setter, with no validation, conversion or copying between them. A caller fills an
 * instance field by field and reads it back; nothing ties one field to another, so any of them may
 * be left unset. Only cw starts as an empty string; every other field stays null until its setter
 * runs.
 */
package com.wellazo.navigation.data;

/**
 * 票条PO类
 */
public class BillPo {

	/**
	 * 票条数据编号
	 */
	private String seq;

	/**
	 * 双线状态
	 */
	private String doubleStr;

	/**
	 * 票条编号
	 */
	private String billId;

	/**
	 * 车次
	 */
	private String title;

	/**
	 * 调度台
	 */
	private String tdk;

	/**
	 * 条形码
	 */
	private String txm;

	/**
	 * 客货车
	 */
	private String kcph;

	/**
	 * 车型(内燃机车，电力机车，编组列车，动车组)
	 */
	private String xh;

	/**
	 * 车目号头
	 */
	private String cmhc;

	/**
	 * 机车司机工号
	 */
	private String djh;

	/**
	 * 车辆列数
	 */
	private String cw = "";

	/**
	 * 客货车当前位置
	 */
	private String djyy;

	/**
	 * 电力车当前位置
	 */
	private String djcx;

	/**
	 * 列车到站到时
	 */
	private String ztsdts;

	/**
	 * 列车到达到达表
	 */
	private String ldwd;

	/**
	 * 列车核对后，操作员
	 */
	private String czy;

	/**
	 * 核对后操作时间
	 */
	private String zdsj;

	/**
	 * 操作备注
	 */
	private String notes;
	
	/**
	 * 重联设备
	 */
	private String zlsbz;

	/**
	 * Returns seq exactly as last set, or null if setSeq was never called; the same holds for each
	 * getter below except getCw.
	 */
	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getDoubleStr() {
		return doubleStr;
	}

	public void setDoubleStr(String doubleStr) {
		this.doubleStr = doubleStr;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTdk() {
		return tdk;
	}

	public void setTdk(String tdk) {
		this.tdk = tdk;
	}

	public String getTxm() {
		return txm;
	}

	public void setTxm(String txm) {
		this.txm = txm;
	}

	public String getKcph() {
		return kcph;
	}

	public void setKcph(String kcph) {
		this.kcph = kcph;
	}

	public String getXh() {
		return xh;
	}

	public void setXh(String xh) {
		this.xh = xh;
	}

	public String getCmhc() {
		return cmhc;
	}

	public void setCmhc(String cmhc) {
		this.cmhc = cmhc;
	}

	public String getDjh() {
		return djh;
	}

	public void setDjh(String djh) {
		this.djh = djh;
	}

	/**
	 * Returns an empty string rather than null on a fresh instance, because cw is initialised to
	 * ""; a call to setCw(null) still makes it return null.
	 */
	public String getCw() {
		return cw;
	}

	public void setCw(String cw) {
		this.cw = cw;
	}

	public String getDjyy() {
		return djyy;
	}

	public void setDjyy(String djyy) {
		this.djyy = djyy;
	}

	public String getDjcx() {
		return djcx;
	}

	public void setDjcx(String djcx) {
		this.djcx = djcx;
	}

	public String getZtsdts() {
		return ztsdts;
	}

	public void setZtsdts(String ztsdts) {
		this.ztsdts = ztsdts;
	}

	public String getLdwd() {
		return ldwd;
	}

	public void setLdwd(String ldwd) {
		this.ldwd = ldwd;
	}

	public String getCzy() {
		return czy;
	}

	public void setCzy(String czy) {
		this.czy = czy;
	}

	/**
	 * The getter for zdsj sits apart from its setter, which follows setNotes further down; both
	 * read and write the same field.
	 */
	public String getZdsj() {
		return zdsj;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setZdsj(String zdsj) {
		this.zdsj = zdsj;
	}
	
	public String getZlsbz() {
		return zlsbz;
	}

	public void setZlsbz(String zlsbz) {
		this.zlsbz = zlsbz;
	}

}
