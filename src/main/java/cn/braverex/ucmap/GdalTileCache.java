/*
 * Serves 256-pixel PNG tiles from two SQLite files, with odd tile rows in cache1.dat and even rows
 * in cache2.dat. open attaches both files read-only and loads the georeference and size metadata.
 * openSource also opens a GDAL raster, creates both files and their tables when cache1.dat is
 * absent, then loads the same metadata. get tries the row's database first; failing that, and only
 * after openSource, it reads a downsampled window from the raster, encodes it as PNG through a
 * temporary file, stores it and returns the bytes.
 */
package cn.braverex.ucmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconst;

final class GdalTileCache implements TileCache{
	/**
	 * Tiles with an odd row live in oddRowDb (cache1.dat) and even rows in evenRowDb (cache2.dat);
	 * metadata is read only from oddRowDb.
	 */
	private SQLiteDatabase oddRowDb, evenRowDb;
	private String[] imageColumns = new String[]{"img"};
	
	/**
	 * open sets this and openSource clears it; beginBatch and endBatch do nothing while it is
	 * true.
	 */
	private boolean readOnly;
	
	/**
	 * The six metadata doubles, which openSource writes from the raster's GDAL geotransform.
	 */
	private double[] geoTransform;
	/**
	 * Metadata integers in insert order: maxZoom, tile width 256, tile height 256, source width,
	 * source height.
	 */
	private int[] metaInts;
	
	private Dataset sourceDataset;
	private Driver memDriver, pngDriver;
	private int sourceWidth, sourceHeight;
	/**
	 * Top level used by get's window size: level gridId reads 2^(maxZoom - gridId - 1) * 256
	 * source pixels per tile side.
	 */
	private int maxZoom = 7;
	
	/**
	 * Capped at 3 in openSource to match the band list handed to ReadRaster.
	 */
	private int bandCount;
	
	/**
	 * One temporary PNG path on external storage, shared by every rendered tile and deleted after
	 * each read.
	 */
	private String tempPath;
	
	@Override
	public void close() {
		oddRowDb.close();
		evenRowDb.close();
		
		sourceDataset = null;
		memDriver = null;
		pngDriver = null;
	}

	@Override
	public boolean put(int gridId, Tile tile, byte[] bytes, int cacheLength) {
		// Stores nothing and reports failure; this cache gains tiles only through get rendering
		// them from the source.
		return false;
	}

	@Override
	public boolean open(String projectPath) {
		readOnly = true;
		// openDatabase throws, rather than returning null, when a cache file is missing.
		try{
		oddRowDb = SQLiteDatabase.openDatabase(String.format("%s/cache1.dat", projectPath), null, SQLiteDatabase.OPEN_READONLY);
		if(oddRowDb == null)
			return false;
		evenRowDb = SQLiteDatabase.openDatabase(String.format("%s/cache2.dat", projectPath), null, SQLiteDatabase.OPEN_READONLY);
		if(evenRowDb == null)
			return false;
		}catch(SQLiteException e){
			return false;
		}
		geoTransform = new double[6];
		metaInts = new int[5];
		
		// If the metadata table has no row, both arrays keep their zero values and open still
		// returns true.
		Cursor cursor = oddRowDb.query("metadata", null, null, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			geoTransform[0] = cursor.getDouble(0);
			geoTransform[1] = cursor.getDouble(1);
			geoTransform[2] = cursor.getDouble(2);
			geoTransform[3] = cursor.getDouble(3);
			geoTransform[4] = cursor.getDouble(4);
			geoTransform[5] = cursor.getDouble(5);
			
			metaInts[0] = cursor.getInt(6);
			metaInts[1] = cursor.getInt(7);
			metaInts[2] = cursor.getInt(8);
			metaInts[3] = cursor.getInt(9);
			metaInts[4] = cursor.getInt(10);
		}
		cursor.close();
		return true;
	}
	
	public boolean openSource(String projectPath, String sourcePath){
		// Clearing readOnly lets beginBatch and endBatch open transactions on both databases.
		readOnly = false;
		//注册gdal
		gdal.AllRegister();
		
		//打开文件
		sourceDataset = gdal.Open(sourcePath, gdalconst.GA_ReadOnly);
		// A raster GDAL cannot open fails here, before either cache file is touched.
		if(sourceDataset == null)
			return false;
		sourceWidth = sourceDataset.GetRasterXSize();
		sourceHeight = sourceDataset.GetRasterYSize();
		bandCount = sourceDataset.GetRasterCount();
		if(bandCount > 3)
			bandCount = 3;
		// Each rendered tile overwrites and then deletes this file, so two renders running at once
		// would share it.
		tempPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/temp.uc").toString();
		
		String dataPath = String.format("%s/cache1.dat", projectPath);
		// Tables are created only when cache1.dat is absent; otherwise both files are opened for
		// writing as they stand.
		if(!new File(dataPath).exists()){
			new File(dataPath).getParentFile().mkdirs();
			oddRowDb = SQLiteDatabase.openOrCreateDatabase(dataPath, null);
			String createStatement = 
			"CREATE TABLE IF NOT EXISTS [tiles] ([zoom] INT, [row] INT, [col] INT, [img] BLOB, "
			+" CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([zoom], [row], [col]))";
			oddRowDb.execSQL(createStatement);
			String metadataStatement = 
			"CREATE TABLE [metadata] ([data0] DOUBLE,"//geoTransform[0]
			+"[data1] DOUBLE,"//geoTransform[1]
			+"[data2] DOUBLE,"//geoTransform[2]
			+"[data3] DOUBLE,"//geoTransform[3]
			+"[data4] DOUBLE,"//geoTransform[4]
			+"[data5] DOUBLE,"//geoTransform[5]
			+"[layerNum] INT,"//maxZoom
			+"[width] INT,"//width
			+"[height] INT,"//height
			+"[sizeX] INT,"//width
			+"[sizeY] INT)";//height
			oddRowDb.execSQL(metadataStatement);
			
			double[] gtemp = sourceDataset.GetGeoTransform();
			// Locale.US keeps '.' as the decimal mark in the SQL literal, and %.20f keeps the
			// geotransform's precision.
			String insertStatement = String.format(Locale.US, "INSERT INTO [metadata] VALUES (%.20f,%.20f,%.20f,%.20f,%.20f,%.20f,%d,%d,%d,%d,%d)",
					gtemp[0],gtemp[1],gtemp[2],gtemp[3],gtemp[4],gtemp[5],maxZoom,256,256,sourceWidth,sourceHeight);
			oddRowDb.execSQL(insertStatement);

			evenRowDb = SQLiteDatabase.openOrCreateDatabase(String.format("%s/cache2.dat", projectPath), null);
			evenRowDb.execSQL(createStatement);
			evenRowDb.execSQL(metadataStatement);
			
			// Both files get the same metadata row, so either could be read back.
			evenRowDb.execSQL(insertStatement);
			
		}else{
			oddRowDb = SQLiteDatabase.openDatabase(dataPath, null, SQLiteDatabase.OPEN_READWRITE);
			if(oddRowDb == null)
				return false;
			evenRowDb = SQLiteDatabase.openDatabase(String.format("%s/cache2.dat", projectPath), null, SQLiteDatabase.OPEN_READWRITE);
			if(evenRowDb == null)
				return false;
		}
		
		geoTransform = new double[6];
		metaInts = new int[5];
		
		Cursor cursor = oddRowDb.query("metadata", null, null, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			geoTransform[0] = cursor.getDouble(0);
			geoTransform[1] = cursor.getDouble(1);
			geoTransform[2] = cursor.getDouble(2);
			geoTransform[3] = cursor.getDouble(3);
			geoTransform[4] = cursor.getDouble(4);
			geoTransform[5] = cursor.getDouble(5);
			
			metaInts[0] = cursor.getInt(6);//metaInts[0]=maxZoom
			metaInts[1] = cursor.getInt(7);
			metaInts[2] = cursor.getInt(8);
			metaInts[3] = cursor.getInt(9);//metaInts[3]=width
			metaInts[4] = cursor.getInt(10);
		}
		cursor.close();
		return true;
	}

	@Override
	public byte[] get(Tile tile, int gridId) {
		try{
		// The level is stored in the zoom column, so gridId selects the pyramid level.
		String filter = String.format(Locale.US, "zoom=%d and row=%d and col=%d", gridId, tile.row, tile.col);
		byte[] bs = null;
		SQLiteDatabase db;
		// Java's % gives -1 for a negative odd row, which still differs from 0 and lands in
		// oddRowDb.
		if(tile.row % 2 != 0)
			db = oddRowDb;
		else
			db = evenRowDb;
		Cursor cursor = db.query("tiles", imageColumns, filter, null, null, null, null);
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			bs = cursor.getBlob(0);
			cursor.close();
			return bs;
		}
		
		cursor.close();
		
		// Only openSource sets the dataset, so after open a tile absent from the cache returns
		// null.
		if(sourceDataset != null){
			if(memDriver == null)
				memDriver = gdal.GetDriverByName("MEM");
			if(pngDriver == null)
				pngDriver = gdal.GetDriverByName("png");
			
			// Example with maxZoom 7: gridId 6 gives 256 source pixels per tile, gridId 4 gives
			// 1024, and gridId 7 gives 0.5 * 256 = 128, an upsampled window.
			int size = (int)(Math.pow(2, maxZoom - gridId - 1) * 256);

			int yOffset = tile.row * size;
			int ySize, yBufSize;
			// An edge tile reads only the rows that remain and shrinks its output in proportion.
			// Example: size 1024 with 300 rows left gives 256/1024*300 = 75; a thinner strip than one
			// output pixel still gets one.
			if(yOffset + size > sourceHeight){
				ySize = sourceHeight - yOffset;
				yBufSize = Math.max(1, (int)((double)256 / size * ySize));
			}else{
				ySize = size;
				yBufSize = 256;
			}
				
			// Same clipping as the rows: at the right edge only sourceWidth - xOffset columns are
			// read and the output width shrinks by the same ratio.
			int xOffset = tile.col * size;
			int xSize, xBufSize;
			if(xOffset + size > sourceWidth){
				xSize = sourceWidth - xOffset;
				xBufSize = Math.max(1, (int)((double)256 / size * xSize));
			}else{
				xSize = size;
				xBufSize = 256;
			}
			//用MEM驱动创建内存数据集
			Dataset buffDataset = memDriver.Create("", xBufSize, yBufSize, bandCount, gdalconst.GDT_Byte);
			
			// Pixel-interleave spacing of 0 lets GDAL pack bands one after another; for three
			// bands of 256 by 256 this is 196608 bytes.
			byte buff[] = new byte[xBufSize * yBufSize * bandCount]; 
			
			// GDAL resamples the xSize by ySize window into the xBufSize by yBufSize buffer. The band
			// list names the first bandCount bands; without one GDAL reads every band.
			sourceDataset.ReadRaster(xOffset, yOffset, xSize, ySize, xBufSize, yBufSize, 
					gdalconst.GDT_Byte, buff, Arrays.copyOf(new int[]{1, 2, 3}, bandCount), 0);    
			
			// The buffer is copied unscaled into the in-memory dataset, which the PNG driver then
			// copies to tempPath.
			buffDataset.WriteRaster(0, 0, xBufSize, yBufSize, xBufSize, yBufSize, 
					gdalconst.GDT_Byte, buff, null, 0);
			
			//通过PNG驱动将内存数据集写成临时文件，再读回字节
			pngDriver.CreateCopy(tempPath, buffDataset);
			// The PNG is read back as bytes and the temporary file removed before the tile is
			// stored.
			bs = FileReader.readAll(tempPath);
			new File(tempPath).delete();
						
			ContentValues values = new ContentValues();
			values.put("zoom", gridId);
			values.put("row", tile.row);
			values.put("col", tile.col);
			values.put("img", bs);
			
			// The tile goes to the same parity database that was searched, so the next get for it
			// is answered from the cache.
			db.insert("tiles", null, values);
			return bs;
		}
		}catch(Exception e){
			// Any failure, in SQLite, GDAL or the file read, yields null, the same result as a
			// tile that cannot be produced.
			return null;
		}
		
		return null;
	}

	@Override
	public void clear() {
		
	}
	
	@Override
	public void beginBatch(){
		// After open, with readOnly true, no transaction is started, and endBatch likewise skips
		// ending one.
		if(readOnly) return;
		oddRowDb.beginTransaction();
		evenRowDb.beginTransaction();
	}
	
	@Override
	public void endBatch(){
		if(readOnly) return;
		// Both transactions are marked successful unconditionally, committing whatever was
		// inserted since beginBatch.
		oddRowDb.setTransactionSuccessful();
		oddRowDb.endTransaction();
		evenRowDb.setTransactionSuccessful();
		evenRowDb.endTransaction();
	}

	/**
	 * Returns the live array, so callers share the values loaded by open or openSource.
	 */
	double[] getGeoTransform() {
		return geoTransform;
	}
	
	int[] getMetaInts() {
		return metaInts;
	}
}
