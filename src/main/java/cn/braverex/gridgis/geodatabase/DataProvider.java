/*
 * The statics cxzvasf, oyjhnd, rewhnsgg and aggewar are a stand-in for the product's native
 * licence library, which is not part of this project: they read the machine code from the device
 * and accept no licence, so every licence check fails.
 */
package cn.braverex.gridgis.geodatabase;

import android.telephony.TelephonyManager;

import cn.braverex.gridgis.indexing.IGridNode;

import java.security.MessageDigest;

public class DataProvider implements IDataProvider {
	private static IDataProvider dataProvider;
	private String dicPath;
	private IGridNode[] nodes;

	private DataProvider(String dicPath, IGridNode[] nodes) {
		this.dicPath = dicPath;
		this.nodes = nodes;
	}

	/**
	 * Makes the grid nodes the map's data.
	 */
	public static void open(String dicPath, IGridNode[] nodes) {
		dataProvider = new DataProvider(dicPath, nodes);
	}

	public static IDataProvider getDataProvider() {
		return dataProvider;
	}

	public String getDicPath() {
		return dicPath;
	}

	public int getNodeCount() {
		return nodes.length;
	}

	public IGridNode getNode(int index) {
		return nodes[index];
	}

	/**
	 * The machine code: 16 hex digits from the device id and the package, or "-1" when the
	 * device id cannot be read.
	 */
	public static String cxzvasf(TelephonyManager tm, String packageName) {
		String id = null;
		try {
			id = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0)
			return "-1";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((id + ":" + packageName).getBytes("UTF-8"));
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 8; i++)
				code.append(String.format("%02X", digest[i]));
			return code.toString();
		} catch (Exception e) {
			return "-1";
		}
	}

	/**
	 * The first 8 digits of the machine code.
	 */
	public static String oyjhnd(TelephonyManager tm, String packageName) {
		String code = cxzvasf(tm, packageName);
		return code.equals("-1") ? code : code.substring(0, 8);
	}

	/**
	 * Checks the licence: -1 when the machine code cannot be read, otherwise 0, for no licence is
	 * accepted here.
	 */
	public static int rewhnsgg(byte[] licence, TelephonyManager tm, String packageName, int product) {
		return cxzvasf(tm, packageName).equals("-1") ? -1 : 0;
	}

	/**
	 * The extra key written after the machine code: none.
	 */
	public static String aggewar() {
		return null;
	}
}
