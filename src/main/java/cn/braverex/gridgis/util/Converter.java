package cn.braverex.gridgis.util;

/**
 * Byte conversions. The ...ToBytes methods write little-endian, as the ...LittleEndian readers
 * read.
 */
public final class Converter {
	private Converter() {
	}

	public static int bytesToIntLittleEndian(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
	}

	public static short bytesToShortLittleEndian(byte[] b, int off) {
		return (short) ((b[off] & 0xff) | b[off + 1] << 8);
	}

	public static float bytesToFloatLittleEndian(byte[] b, int off) {
		return Float.intBitsToFloat(bytesToIntLittleEndian(b, off));
	}

	/**
	 * The int in b[0..3]: b[0] is the most significant byte when bigEndian is true, the least
	 * when false.
	 */
	public static int bytesToInt(byte[] b, boolean bigEndian) {
		if (!bigEndian)
			return bytesToIntLittleEndian(b, 0);
		return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] shortToBytes(short v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static byte[] floatToBytes(float v) {
		return intToBytes(Float.floatToIntBits(v));
	}
}
