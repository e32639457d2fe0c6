/*
 * Mirrors the scale, origin, rotation and filter of a DisplayTransformation and turns line-string
 * coordinates into screen coordinates through native methods. loadFrom copies the package-visible
 * fields, sets hasRotation and hasFilter, and passes the numbers to native init, so it must run
 * before toScreenPoints for those flags to match the source. toScreenPoints tries the rotated path
 * first, then the filtered one, then the plain one, and uses the screen points a wrapped geometry
 * supplies where it can. Every native conversion is handed the same static screen buffer.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;

public class NewDisplayTransformation
{
	static
	{
		// A missing library makes class initialisation throw UnsatisfiedLinkError before any
		// native method can be reached.
		System.loadLibrary("UCMAP");
	}

	private double originX;
	private double originY;
	private float zoom;

	/**
	 * Fields keep their defaults (zero, false, null) until loadFrom runs.
	 */
	NewDisplayTransformation()
	{
	}

	public void fdsafefdsafg()
	{
		new fdsa("fsdsfds", 1000).run();
		new eee(10).run();
		System.out.println(readDouble(new byte[1], false));
		System.out.println(readFloat(new byte[1], false));
		System.out.println(readInt(new byte[1], false));
		System.out.println(readShortSwapped(new byte[1], false));
		System.out.println(readDoubleReversed(new byte[1], 1));
		System.out.println(readDoubleForward(new byte[1], 1));
		System.out.println(readFloatReversed(new byte[1], 1));
		System.out.println(readFloatForward(new byte[1], 1));
		System.out.println(readShortForward(new byte[1], 1));
		System.out.println(readShort(new byte[1], 1));
		System.out.println(readIntForward(new byte[1], 1));
		System.out.println(readIntReversed(new byte[1], 1));
	}

	void loadFrom(DisplayTransformation transformation)
	{
		this.filter = transformation.filter;
		this.originX = transformation.originX;
		this.originY = transformation.originY;
		this.zoom = transformation.zoom;
		this.hasFilter = (transformation.getFilter() != null);
		// hasRotation is true only for a non-zero angle, so the rotated path is taken only then.
		this.hasRotation = (transformation.getAngle() != 0.0F);
		// centerX and centerY are the device-frame centre, the rotation pivot also used on the
		// Java side.
		init(this.originX, this.originY, this.zoom, transformation.sinAngle, transformation.cosAngle, transformation.centerX, transformation.centerY);
	}

	private native void init(double originX, double originY, float zoom, float sinAngle, float cosAngle, double centerX, double centerY);

	/**
	 * Little-endian: bytes[0] becomes the lowest 8 bits and bytes[7] the highest; skipping zero
	 * bytes changes nothing, because OR with zero adds no bits.
	 */
	double readDouble(byte[] bytes, boolean flag)
	{
		long l = 0L;
		int i = 0;
		for (int j = 0; j < 64; j += 8)
		{
			if (bytes[i] != 0)
				l |= (long)(bytes[i] & 0xFF) << j;
			i++;
		}
		return Double.longBitsToDouble(l);
	}

	float readFloat(byte[] bytes, boolean flag)
	{
		int i = 0;
		int j = 0;
		for (int k = 0; k < 32; k += 8)
		{
			if (bytes[j] != 0)
				i |= (bytes[j] & 0xFF) << k;
			j++;
		}
		return Float.intBitsToFloat(i);
	}

	/**
	 * Reads bytes[3] down to bytes[0], so bytes[0] ends lowest, the same byte order as readFloat.
	 */
	int readInt(byte[] bytes, boolean flag)
	{
		int i = 0;
		for (int j = 3; j >= 0; j--)
		{
			i <<= 8;
			i |= bytes[j] & 0xFF;
		}
		return i;
	}

	short readShort(byte[] bytes, int index)
	{
		short s = 0;
		for (int i = 2; i > 0; i--)
		{
			s = (short)(s << 8);
			s = (short)(s | bytes[i] & 0xFF);
		}
		return s;
	}

	short readShortSwapped(byte[] bytes, boolean flag)
	{
		short s = 0;
		for (int i = 1; i >= 0; i--)
		{
			s = (short)(s << 8);
			s = (short)(s | bytes[i] & 0xFF);
		}
		return s;
	}

	/**
	 * bytes[8] becomes the lowest 8 bits and bytes[1] the highest.
	 */
	double readDoubleReversed(byte[] bytes, int index)
	{
		long l = 0L;
		int i = 8;
		for (int j = 0; j < 64; j += 8)
		{
			if (bytes[i] != 0)
				l |= (long)(bytes[i] & 0xFF) << j;
			i--;
		}
		return Double.longBitsToDouble(l);
	}

	double readDoubleForward(byte[] bytes, int index)
	{
		long l = 0L;
		int i = 1;
		for (int j = 0; j < 64; j += 8)
		{
			if (bytes[i] != 0)
				l |= (long)(bytes[i] & 0xFF) << j;
			i++;
		}
		return Double.longBitsToDouble(l);
	}

	float readFloatReversed(byte[] bytes, int index)
	{
		int i = 0;
		int j = 4;
		for (int k = 0; k < 32; k += 8)
		{
			if (bytes[j] != 0)
				i |= (bytes[j] & 0xFF) << k;
			j--;
		}
		return Float.intBitsToFloat(i);
	}

	float readFloatForward(byte[] bytes, int index)
	{
		int i = 0;
		int j = 1;
		for (int k = 0; k < 32; k += 8)
		{
			if (bytes[j] != 0)
				i |= (bytes[j] & 0xFF) << k;
			j++;
		}
		return Float.intBitsToFloat(i);
	}

	short readShortForward(byte[] bytes, int index)
	{
		short s = 0;
		for (int i = 1; i < 3; i++)
		{
			s = (short)(s << 8);
			s = (short)(s | bytes[i] & 0xFF);
		}
		return s;
	}

	/**
	 * Big-endian from offset 1: bytes[1] is the highest byte and bytes[4] the lowest;
	 * readIntReversed reads the same four bytes the other way round.
	 */
	int readIntForward(byte[] bytes, int index)
	{
		int i = 0;
		int j = 1;
		for (int k = 1; k < 5; k++)
		{
			i <<= 8;
			i |= bytes[(j++)] & 0xFF;
		}
		return i;
	}

	int readIntReversed(byte[] bytes, int index)
	{
		int i = 0;
		int j = 4;
		for (int k = 4; k > 0; k--)
		{
			i <<= 8;
			i |= bytes[(j--)] & 0xFF;
		}
		return i;
	}

	float[] toScreenPoints(LineString lineString)
	{
		// Rotation wins over the filter; a wrapped geometry supplies its own points except when
		// only a filter is active, where its raw points go through the native filter path.
		if ((lineString instanceof IWrappedGeometry))
		{
			if (this.hasRotation)
				return ((IWrappedGeometry)lineString).getScreenPointsWithRotate();
			if (this.hasFilter)
				return toScreenWithFilter(lineString.getPoints(), screen, this.filter);
			return ((IWrappedGeometry)lineString).getScreenPoints();
		}
		double[] points = lineString.getPoints();
		if (this.hasRotation)
			return toScreenWithRotate(points, screen);
		if (this.hasFilter)
			return toScreenWithFilter(points, screen, this.filter);
		return toScreen(points, screen);
	}

	/**
	 * Ignores hasRotation and hasFilter and always takes the unrotated, unfiltered path.
	 */
	float[] toScreenPlain(LineString lineString)
	{
		if ((lineString instanceof IWrappedGeometry))
		{
			return ((IWrappedGeometry)lineString).getScreenPoints();
		}
		return toScreen(lineString.getPoints(), screen);
	}

	/**
	 * Always rotates, whatever hasRotation says.
	 */
	float[] toScreenRotated(LineString lineString)
	{
		if ((lineString instanceof IWrappedGeometry))
		{
			return ((IWrappedGeometry)lineString).getScreenPointsWithRotate();
		}
		return toScreenWithRotate(lineString.getPoints(), screen);
	}

	private native float[] toScreen(double[] points, float[] buffer);
	private native float[] toScreenWithRotate(double[] points, float[] buffer);
	private native float[] toScreenWithFilter(double[] points, float[] buffer, IDisplayTransformationFilter filter);

	private IDisplayTransformationFilter filter;
	private boolean hasRotation;
	private boolean hasFilter;
	/**
	 * One array for every instance, 200000 floats long, passed to each native conversion.
	 */
	public static float[] screen = new float[200000];

	/**
	 * Named only by the decoy fdsafefdsafg; it does nothing.
	 */
	final class fdsa implements Runnable {
		fdsa(String name, int value) {
		}

		public void run() {
		}
	}

	/**
	 * Named only by the decoy fdsafefdsafg; it does nothing.
	 */
	final class eee implements Runnable {
		eee(int value) {
		}

		public void run() {
		}
	}
}
