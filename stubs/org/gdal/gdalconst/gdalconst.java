/*
 * Stands in for GDAL's Java binding (org.gdal.gdalconst.gdalconst), whose native library no
 * registry serves: the constants GdalTileCache uses, with GDAL's values.
 */
package org.gdal.gdalconst;

public class gdalconst {
	public static final int GA_ReadOnly = 0;
	public static final int GDT_Byte = 1;
}
