package cn.braverex.gridgis.util;

public final class Base64 {
	private Base64() {
	}

	/**
	 * RFC 2045 Base64 with padding and no line breaks.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
