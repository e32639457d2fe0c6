/*
 * Stands in for GDAL's Java binding (org.gdal.gdal.gdal), whose native library no registry
 * serves: rasters are read with the JDK's image I/O (PNG, JPEG, GIF, BMP), their geo-transform
 * from the world file beside them; the drivers are MEM and PNG.
 */
package org.gdal.gdal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class gdal {
	/**
	 * The drivers of this stand-in need no registering.
	 */
	public static void AllRegister() {
	}

	/**
	 * The raster of the file, read only (the access is not used), or null when it is no image.
	 */
	public static Dataset Open(String path, int access) {
		try {
			BufferedImage image = ImageIO.read(new File(path));
			if (image == null)
				return null;
			int bands = image.getColorModel().getNumComponents();
			Dataset dataset = new Dataset(image.getWidth(), image.getHeight(), bands);
			for (int y = 0; y < dataset.height; y++) {
				for (int x = 0; x < dataset.width; x++) {
					int argb = image.getRGB(x, y);
					int[] values = bands < 3 ? new int[] { image.getRaster().getSample(x, y, 0), argb >>> 24 }
							: new int[] { argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 };
					for (int b = 0; b < bands; b++)
						dataset.data[(b * dataset.height + y) * dataset.width + x] = (byte) values[b];
				}
			}
			worldFile(path, dataset.geoTransform);
			return dataset;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MEM or PNG; null for any other driver.
	 */
	public static Driver GetDriverByName(String name) {
		return name.equalsIgnoreCase("MEM") || name.equalsIgnoreCase("PNG") ? new Driver() : null;
	}

	/**
	 * The world file (name.wld, or the extension's first and last letter and 'w', or the
	 * extension and 'w') gives A, D, B, E, C, F for the centre of the top-left pixel; GDAL's
	 * transform starts at its corner.
	 */
	private static void worldFile(String path, double[] transform) throws Exception {
		int dot = path.lastIndexOf('.');
		String base = path.substring(0, dot), ext = path.substring(dot + 1);
		String[] names = { base + ".wld", base + "." + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w", path + "w" };
		for (String name : names) {
			if (new File(name).exists()) {
				String[] v = new String(Files.readAllBytes(new File(name).toPath())).trim().split("\\s+");
				double a = Double.parseDouble(v[0]), d = Double.parseDouble(v[1]), b = Double.parseDouble(v[2]);
				double e = Double.parseDouble(v[3]), c = Double.parseDouble(v[4]), f = Double.parseDouble(v[5]);
				double[] t = { c - a / 2 - b / 2, a, b, f - d / 2 - e / 2, d, e };
				System.arraycopy(t, 0, transform, 0, 6);
				return;
			}
		}
	}
}
