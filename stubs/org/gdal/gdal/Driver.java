/*
 * Stands in for GDAL's Java binding (org.gdal.gdal.Driver), whose native library no registry
 * serves: MEM creates rasters in memory, PNG writes them with the JDK's image I/O.
 */
package org.gdal.gdal;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.gdal.gdalconst.gdalconst;

public class Driver {
	Driver() {
	}

	/**
	 * A raster of xsize x ysize with the bands, in memory (bytes; the name and type are not used).
	 */
	public Dataset Create(String name, int xsize, int ysize, int bands, int type) {
		return new Dataset(xsize, ysize, bands);
	}

	/**
	 * Writes the raster as a PNG file (1 or 2 bands grey, 3 RGB, 4 RGBA) and opens it; null when
	 * it cannot be written.
	 */
	public Dataset CreateCopy(String name, Dataset source) {
		int w = source.width, h = source.height, plane = w * h;
		BufferedImage image = new BufferedImage(w, h, source.bands < 3 ? BufferedImage.TYPE_BYTE_GRAY
				: source.bands == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int p = 0; p < plane; p++) {
			byte[] d = source.data;
			if (source.bands < 3)
				image.getRaster().setSample(p % w, p / w, 0, d[p] & 255);
			else
				image.setRGB(p % w, p / w, (source.bands == 4 ? d[p + 3 * plane] & 255 : 255) << 24
						| (d[p] & 255) << 16 | (d[p + plane] & 255) << 8 | d[p + 2 * plane] & 255);
		}
		try {
			return ImageIO.write(image, "png", new File(name)) ? gdal.Open(name, gdalconst.GA_ReadOnly) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
