/*
 * Mutable holder for one record: a wjm string, a long filelength, an int id, two int fields fsfdh
 * and jsfdh with their string companions fsfxm and jsfxm, and string fields qzid, jlsj, xxnr and
 * zt. Each getter returns what its setter stored, with no checks.
 */
package com.wellazo.navigation.data;

public class User {
	
	private String wjm;
	
	public String getWjm() {
        return wjm;
    }

    public void setWjm(String wjm) {
        this.wjm = wjm;
    }

    /**
     * Numeric fields here and below are primitives, so an unset filelength, id, fsfdh or jsfdh
     * reads as 0 instead of null.
     */
    private long filelength;
    
	public long getFilelength() {
        return filelength;
    }

    public void setFilelength(long filelength) {
        this.filelength = filelength;
    }

    private int id;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getQzid() {
		return qzid;
	}

	public void setQzid(String qzid) {
		this.qzid = qzid;
	}

	public int getFsfdh() {
		return fsfdh;
	}

	public void setFsfdh(int fsfdh) {
		this.fsfdh = fsfdh;
	}

	public String getFsfxm() {
		return fsfxm;
	}

	public void setFsfxm(String fsfxm) {
		this.fsfxm = fsfxm;
	}

	public int getJsfdh() {
		return jsfdh;
	}

	public void setJsfdh(int jsfdh) {
		this.jsfdh = jsfdh;
	}

	public String getJsfxm() {
		return jsfxm;
	}

	public void setJsfxm(String jsfxm) {
		this.jsfxm = jsfxm;
	}

	public String getJlsj() {
		return jlsj;
	}

	public void setJlsj(String jlsj) {
		this.jlsj = jlsj;
	}

	public String getXxnr() {
		return xxnr;
	}

	public void setXxnr(String xxnr) {
		this.xxnr = xxnr;
	}

	public String getZt() {
		return zt;
	}

	public void setZt(String zt) {
		this.zt = zt;
	}

	/**
	 * Java allows these fields to be declared after the accessors that use them.
	 */
	private String qzid;
	private int fsfdh;
	private String fsfxm;
	private int jsfdh;
	private String jsfxm;
	private String jlsj;
	private String xxnr;
	private String zt;

}
