/*
 * Stands in for GDAL's Java binding (org.gdal.gdal.Dataset), whose native library no registry
 * serves: a raster of byte bands held in memory, band after band, row after row.
 */
package org.gdal.gdal;

public class Dataset {
	final int width, height, bands;
	final byte[] data;
	/** GDAL's default when the raster has none: pixel (x, y) is at (x, y) */
	final double[] geoTransform = { 0, 1, 0, 0, 0, 1 };

	Dataset(int width, int height, int bands) {
		this.width = width;
		this.height = height;
		this.bands = bands;
		data = new byte[width * height * bands];
	}

	public int GetRasterXSize() {
		return width;
	}

	public int GetRasterYSize() {
		return height;
	}

	public int GetRasterCount() {
		return bands;
	}

	public double[] GetGeoTransform() {
		return geoTransform.clone();
	}

	/**
	 * Reads the window (xoff, yoff, xsize, ysize) of the bands of the list (1-based; null: all
	 * bands), resampled to the nearest pixel into bufXSize x bufYSize, band after band (bytes only,
	 * default spacing: the type and pixel space are not used). As GDAL, a buffer too small for
	 * those bands gives CE_Failure (3) and nothing is read.
	 */
	public int ReadRaster(int xoff, int yoff, int xsize, int ysize, int bufXSize, int bufYSize, int bufType,
			byte[] array, int[] bandList, int pixelSpace) {
		return copy(xoff, yoff, xsize, ysize, bufXSize, bufYSize, array, bandList, false);
	}

	/**
	 * Writes the buffer into the window, the reverse of ReadRaster.
	 */
	public int WriteRaster(int xoff, int yoff, int xsize, int ysize, int bufXSize, int bufYSize, int bufType,
			byte[] array, int[] bandList, int pixelSpace) {
		return copy(xoff, yoff, xsize, ysize, bufXSize, bufYSize, array, bandList, true);
	}

	private int copy(int xoff, int yoff, int xsize, int ysize, int bufXSize, int bufYSize, byte[] array, int[] bandList, boolean write) {
		int count = bandList == null ? bands : bandList.length;
		if (array.length < count * bufXSize * bufYSize)
			return 3;
		for (int k = 0; k < count; k++) {
			int b = bandList == null ? k : bandList[k] - 1;
			for (int j = 0; j < bufYSize; j++) {
				int y = yoff + (int) ((j + 0.5) * ysize / bufYSize);
				for (int i = 0; i < bufXSize; i++) {
					int x = xoff + (int) ((i + 0.5) * xsize / bufXSize);
					int buffer = (k * bufYSize + j) * bufXSize + i, raster = (b * height + y) * width + x;
					if (write)
						data[raster] = array[buffer];
					else
						array[buffer] = data[raster];
				}
			}
		}
		return 0;
	}
}
