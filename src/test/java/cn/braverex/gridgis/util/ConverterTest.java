/*
 * Checks Converter's little-endian conversions of int, short and float, both to bytes and back
 * from bytes at a given offset. It also checks bytesToInt, which reads four bytes big-endian when
 * its flag is true and little-endian when it is false.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConverterTest {
	@Test
	public void littleEndianBytesRoundTrip() {
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Converter.intToBytes(0x01020304));
		byte[] record = new byte[8];
		// The int is written at offset 1 of a larger buffer, so the read must honour the offset.
		System.arraycopy(Converter.intToBytes(-123456789), 0, record, 1, 4);
		assertEquals(-123456789, Converter.bytesToIntLittleEndian(record, 1));

		assertArrayEquals(new byte[] { (byte) 0xfe, (byte) 0xff }, Converter.shortToBytes((short) -2));
		assertEquals((short) -2, Converter.bytesToShortLittleEndian(new byte[] { 9, (byte) 0xfe, (byte) 0xff }, 1));
		// A low byte of 0x80 must not sign-extend into the high byte: the result is 0x1280, not a
		// negative value.
		assertEquals((short) 0x1280, Converter.bytesToShortLittleEndian(new byte[] { (byte) 0x80, 0x12 }, 0));

		assertEquals(-3.75f, Converter.bytesToFloatLittleEndian(Converter.floatToBytes(-3.75f), 0), 0);
		// 1.0f is 0x3f800000
		assertEquals(1.0f, Converter.bytesToFloatLittleEndian(new byte[] { 0, 0, (byte) 0x80, 0x3f }, 0), 0);
	}

	@Test
	public void bytesToIntReadsARGBBigEndian() {
		// the inverted marker colour: 0xFF102030 becomes 0xFFEFDFCF
		byte[] argb = { (byte) 0xff, (byte) 0xef, (byte) 0xdf, (byte) 0xcf };
		assertEquals(0xffefdfcf, Converter.bytesToInt(argb, true));
		// The same bytes read as little-endian come out reversed.
		assertEquals(0xcfdfefff, Converter.bytesToInt(argb, false));
	}
}
