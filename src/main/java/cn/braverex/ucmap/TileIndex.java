/*
 * Maps a coordinate to a point by bilinear interpolation over grids of control points stored in a
 * package file, using an index file that gives each region's byte offset in that package. The
 * constructor loads the index into a Hashtable keyed row * 360 + col. coordToPoint finds the
 * region, computes the byte offsets of the four control points around the coordinate, and reads
 * from the file only those not already in pointCache. It then rebuilds at most one missing corner
 * from the other three and interpolates. A control point whose x and y are both 0 counts as
 * absent, and most failures return (0, 0).
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.util.Hashtable;

/**
 * 扭曲型地图控制点缓存构件。可从 *pkg 文件中构建索引。
 * @see TileCache
 * */
final class TileIndex{
	/**
	 * Passed to every TileIndexEntry and ControlPoint this index creates.
	 */
	private OpenSourceMapLayer layer;
	/**
	 * 控制点区域列表 TileIndexEntry 由 row 和 col 计算
	 * */
	private Hashtable entries;
	
	/**
	 *控制点缓存表，用来缓存已经读取过的控制点
	 **/
	private Hashtable pointCache;
	/** 控制点区域边长 */
	private byte gridSize;
	
	/**
	 * 通过文件构建控制点缓存 
	 * @param file 控制点索引文件
	 * */
	public TileIndex(OpenSourceMapLayer layer, String file){
		this.layer = layer;
		entries = new Hashtable();
		pointCache = new Hashtable();
		// A missing or unreadable index file leaves entries empty, so coordToPoint then always
		// returns (0, 0).
		byte[] bytes = FileReader.readAll(file);
		if(bytes != null){
			int len = bytes.length;
			// One leading byte holds gridSize, followed by 6-byte records; a 13-byte file holds
			// (13 - 1) / 6 = 2 records, and trailing partial bytes are ignored.
			int count = (len - 1) / 6;
			int pos = 0;
			// Number of control points along one side of a region; offsets below treat a region as
			// gridSize by gridSize points of 4 bytes each.
			gridSize = bytes[pos++];
			byte coordX;
			byte coordY;
			int offset;
			for(int i=0; i<count; i++){
				coordX = bytes[pos++];
				coordY = bytes[pos++];
				offset = Converter.bytesToIntLittleEndian(bytes, pos);
				pos += 4;
				// The first record byte takes the +90 part of the key and the second the +180
				// part, matching how getEntry combines its y and x arguments.
				entries.put((coordX + 90) * 360 + (coordY + 180), new TileIndexEntry(this.layer, coordY, coordX, offset));
			}
		}
	}
	
	private TileIndexEntry getEntry(byte x, byte y){
		// Key is (y + 90) * 360 + x + 180; the offsets keep any byte value in -128..127
		// non-negative.
		Integer row = (y + 90);
		Integer col = (x + 180);
		Object num = 	row * 360 + col;
		return (TileIndexEntry)entries.get(num);
	}
	
	/**
	 * 计算给定坐标映射后的点位置
	 * @param x 待映射点X坐标
	 * @param y 待映射点Y坐标
	 * @param tilePackage 控制点数据文件
	 * @return 映射后的点
	 * @see TileCache
	 * */
	public Point coordToPoint(double x, double y, String tilePackage){
		//如果是空索引，直接返回 0，0
		if(entries.size() == 0)
			return new Point(0, 0);
		//begin 检查原始索引数组中是否存在指定的区域
		byte coordX = (byte)x;
		// The (byte) casts truncate toward zero, so for example 3.9 and -0.5 give 3 and 0, and
		// values outside -128..127 wrap.
		byte coordY = (byte)y;
		TileIndexEntry entry = getEntry(coordX, coordY);
		if(entry == null)
			return new Point(0, 0);
		
		//获取待映射坐标值下面紧挨着的区域索引
		TileIndexEntry entryNext = getEntry((byte)(coordX + 1), coordY);
		//end
		
		//begin 计算控制点坐标在 *.pkg 文件中的偏移量
		//行号列号
		int x1 = (int)(x * gridSize - entry.col * gridSize);
		int y1 = (int)(y * gridSize - entry.row * gridSize);
		//控制点偏移量
		int offsetThis = entry.offset + ((x1 * gridSize + y1) << 2);
		// Control points are 4 bytes each with the second index varying fastest; with gridSize 10,
		// x1 3 and y1 4, offsetThis is entry.offset + (30 + 4) * 4 = entry.offset + 136.
		int offsetThisNextLine = 0, offsetNextThisLine = 0, offsetNextNextLine = 0;
		//end
		
		//begin 计算插值偏移值
		double xOffset = (int)(x * gridSize) / (double)gridSize;
		// Coordinate snapped down to the grid step 1/gridSize; with gridSize 10, y 3.47 gives 3.4.
		double yOffset = (int)(y * gridSize) / (double)gridSize;
		//end
		
		//begin 计算插值时所用到的相邻行各点在 *.pkg 文件中的偏移量
		if(y1 < gridSize - 1){
			// y 的行号不是当前区域的最后一行，则可以直接用加gridSize的方法计算控制点的偏移量
			offsetThisNextLine = offsetThis + 4;
			//x的列号不是当前区域的最后一列，或者与x同列的下个区域存在，则可以直接用加gridSize的方法计算控制点的偏移量
			if(x1 < gridSize - 1 || entryNext != null){
				// This adds gridSize * 4 to offsetThis in all, moving to the next x1 at the same
				// y1; with gridSize 10 that is 40 bytes on, and offsetNextNextLine is 4 bytes
				// after it.
				offsetNextThisLine = offsetThisNextLine + ((gridSize - 2) << 2) + 4;
				offsetNextNextLine = offsetNextThisLine + 4;
			}
		}else{// y 的行号是当前区域的最后一行
			//如果x的列号不是当前区域的最后一列，或者与x同列的下个区域存在，则可以直接用加gridSize的方法计算控制点的偏移量
			if(x1 >= gridSize - 1 && entryNext == null)
				offsetNextThisLine = 0;
			else
				offsetNextThisLine = offsetThis + ((gridSize - 1) << 2) + 4;
			//获取待映射坐标值对面紧挨着的区域索引
			TileIndexEntry entryNextLine = getEntry (coordX, (byte)(coordY + 1));
			TileIndexEntry entryNextLineNext = getEntry((byte)(coordX + 1), (byte)(coordY + 1));
			// An offset of 0 marks a corner with no neighboring region; its lookup below is
			// expected to miss the cache.
			if(entryNextLine == null)
				offsetThisNextLine = offsetNextNextLine = 0;
			else{
				// On the last row the next y point is the first row, y1 0, of the neighboring
				// region at the same x1.
				offsetThisNextLine = entryNextLine.offset + ((x1 * gridSize) << 2);
				//如果x的列号不是当前区域的最后一列，或者与x同列的下个区域存在，则可以直接用加gridSize的方法计算控制点的偏移量
				if(x1 >= gridSize - 1 && entryNextLineNext == null)
					offsetNextNextLine = 0;
				else
					offsetNextNextLine = offsetThisNextLine + ((gridSize - 1) << 2) + 4;
			}
		}
		//end
		
		//从控制点缓存中获取已经读取过的控制点 
		Integer key = new Integer(offsetThis);
		// Each point is cached under its absolute byte offset, so cells sharing a corner read it
		// from the file only once.
		ControlPoint pThis = (ControlPoint)pointCache.get(key);
		key = new Integer(offsetThisNextLine);
		ControlPoint pThisNextLine = (ControlPoint)pointCache.get(key);
		key = new Integer(offsetNextThisLine);
		ControlPoint pNextThisLine = (ControlPoint)pointCache.get(key);
		key = new Integer(offsetNextNextLine);
		ControlPoint pNextNextLine = (ControlPoint)pointCache.get(key);
		//如果控制点都能从缓存中读到，则跳过这部分，加快计算
		if(pThis == null || pThisNextLine == null || pNextThisLine == null || pNextNextLine == null){
			// Any cache miss rereads every corner from the file; the entry and offsets are
			// recomputed the same way as above.
			entry = getEntry (coordX, coordY);
			if(entry == null)
				return new Point(0, 0);
			
			//获取待映射坐标值下面紧挨着的区域索引
			entryNext = getEntry ((byte)(coordX + 1), coordY);
			
			//begin 计算控制点坐标在 *.pkg 文件中的偏移量
			x1 = (int)(x * gridSize - entry.col * gridSize);
			y1 = (int)(y * gridSize - entry.row * gridSize);
			//控制点偏移量
			offsetThis = entry.offset + ((x1 * gridSize + y1) << 2);
			//end
			
			FileReader reader = new FileReader(tilePackage);
			reader.skip(offsetThis);
			// A read past the end of the package gives null and the mapping fails with (0, 0).
			byte[] bytes = reader.read(4);
			if(bytes == null){
				reader.close();
				return new Point(0, 0);
			}
			pThis = new ControlPoint(layer);
			pThis.x = Converter.bytesToShortLittleEndian(bytes, 0);
			pThis.y = Converter.bytesToShortLittleEndian(bytes, 2);
			key = new Integer(offsetThis);
			if(pointCache.get(key) == null)
				pointCache.put(key, pThis);
			
			xOffset = (int)(x * gridSize) / (double)gridSize;
			yOffset = (int)(y * gridSize) / (double)gridSize;
			if(y1 < gridSize - 1){
				// After the first 4-byte read the reader already sits at offsetThis + 4, the next
				// y point, so no skip is needed.
				bytes = reader.read(4);
				pThisNextLine = new ControlPoint(layer);
				pThisNextLine.x = Converter.bytesToShortLittleEndian(bytes, 0);
				pThisNextLine.y = Converter.bytesToShortLittleEndian(bytes, 2);
				offsetThisNextLine = offsetThis + 4;
				key = new Integer(offsetThisNextLine);
				if(pointCache.get(key) == null)
					pointCache.put(key, pThisNextLine);
				
				if(x1 < gridSize - 1 || entryNext != null){
					// Skipping (gridSize - 2) * 4 bytes after the two reads lands at offsetThis +
					// gridSize * 4, and one 8-byte read then yields both next-x corners.
					reader.skip((gridSize - 2) << 2);
					bytes = reader.read(8);
					pNextThisLine = new ControlPoint(layer);
					pNextThisLine.x = Converter.bytesToShortLittleEndian(bytes, 0);
					pNextThisLine.y = Converter.bytesToShortLittleEndian(bytes, 2);
					offsetNextThisLine = offsetThisNextLine + (((gridSize - 2) << 2) + 4);
					key = new Integer(offsetNextThisLine);
					if(pointCache.get(key) == null)
						pointCache.put(key, pNextThisLine);
					
					pNextNextLine = new ControlPoint(layer);
					pNextNextLine.x =  Converter.bytesToShortLittleEndian(bytes, 4);
					pNextNextLine.y =  Converter.bytesToShortLittleEndian(bytes, 6);
					offsetNextNextLine = offsetNextThisLine + 4;
					key = new Integer(offsetNextNextLine);
					if(pointCache.get(key) == null)
						pointCache.put(key, pNextNextLine);
				}
			}else{
				//当前区域处于最后一行
				if(x1 < gridSize - 1 || entryNext != null){
					// On the last row only one point was read, so the skip is (gridSize - 1) * 4
					// to reach offsetThis + gridSize * 4.
					reader.skip(((gridSize - 1) << 2));
					bytes = reader.read(4);
					pNextThisLine = new ControlPoint(layer);
					pNextThisLine.x = Converter.bytesToShortLittleEndian(bytes, 0);
					pNextThisLine.y = Converter.bytesToShortLittleEndian(bytes, 2);
					offsetNextThisLine = offsetThis + ((gridSize - 1) << 2) + 4;
					key = new Integer(offsetNextThisLine);
					if(pointCache.get(key) == null)
						pointCache.put(key, pNextThisLine);
				}
				
				TileIndexEntry entryNextLine = getEntry(coordX, (byte)(coordY + 1));
				TileIndexEntry entryNextLineNext = getEntry((byte)(coordX + 1), (byte)(coordY + 1));
				if(entryNextLine != null){
					offsetThisNextLine = entryNextLine.offset + ((x1 * gridSize) << 2);
					// The neighbor region's offset is absolute, so the file is reopened and the
					// skip counts from its start.
					reader.close();
					reader.open(tilePackage);
					reader.skip(offsetThisNextLine);
					bytes = reader.read(4);
					pThisNextLine = new ControlPoint(layer);
					pThisNextLine.x = Converter.bytesToShortLittleEndian(bytes, 0);
					pThisNextLine.y = Converter.bytesToShortLittleEndian(bytes, 2);
					key = new Integer(offsetThisNextLine);
					if(pointCache.get(key) == null)
						pointCache.put(key, pThisNextLine);
					if(x1 < gridSize - 1 || entryNextLineNext != null){
						// From offsetThisNextLine + 4 this skip reaches offsetThisNextLine +
						// gridSize * 4, the next-x point in the neighbor region.
						reader.skip(((gridSize - 1) << 2));
						bytes = reader.read(4);
						pNextNextLine = new ControlPoint(layer);
						pNextNextLine.x = Converter.bytesToShortLittleEndian(bytes, 0);
						pNextNextLine.y = Converter.bytesToShortLittleEndian(bytes, 2);
						offsetNextNextLine = offsetThisNextLine + ((gridSize - 1) << 2) + 4;
						key = new Integer(offsetNextNextLine);
						if(pointCache.get(key) == null)
							pointCache.put(key, pNextNextLine);
					}
				}
				
			}
			reader.close();
		}else
			System.out.println();
		
		// A corner that could not be read gets a fresh ControlPoint so the checks below can read
		// its fields.
		if(pThisNextLine == null)
			pThisNextLine = new ControlPoint(layer);
		if(pNextThisLine == null)
			pNextThisLine = new ControlPoint(layer);
		if(pNextNextLine == null)
			pNextNextLine = new ControlPoint(layer);
		
		// A corner at exactly (0, 0) is treated as absent.
		int nullPCount = 0;
		if(pThis.x == 0 && pThis.y == 0)
			nullPCount++;
		if(pThisNextLine.x == 0 && pThisNextLine.y == 0)
			nullPCount++;
		if(pNextThisLine.x == 0 && pNextThisLine.y == 0)
			nullPCount++;
		if(pNextNextLine.x == 0 && pNextNextLine.y == 0)
			nullPCount++;
		// With two or more corners absent none can be rebuilt, so the mapping fails.
		if(nullPCount >= 2)
			return new Point(0,0);
		
		//补齐空缺的控制点坐标
		//平行四边形
		if(pThis.x == 0 && pThis.y == 0){
			if(pThisNextLine.x != 0 && pThisNextLine.y != 0
					&& pNextThisLine.x != 0 && pNextThisLine.y != 0
					&& pNextNextLine.x != 0 && pNextNextLine.y != 0){
				// Missing corner from the parallelogram rule: with pThisNextLine (10, 20),
				// pNextThisLine (30, 10) and pNextNextLine (32, 28), pThis becomes (10 + 30 - 32,
				// 20 + 10 - 28) = (8, 2).
				pThis.x = (short)(pThisNextLine.x + pNextThisLine.x - pNextNextLine.x);
				pThis.y = (short)(pThisNextLine.y + pNextThisLine.y - pNextNextLine.y);
			}
		}else if(pThis.x != 0 && pThis.y != 0){
			if(pThisNextLine.x == 0 && pThisNextLine.y == 0
					&& pNextThisLine.x != 0 && pNextThisLine.y != 0
					&& pNextNextLine.x != 0 && pNextNextLine.y != 0){
				// Each branch below rebuilds the one missing corner from the two corners beside it
				// minus the corner opposite it.
				pThisNextLine.x = (short)(pThis.x + pNextNextLine.x - pNextThisLine.x);
				pThisNextLine.y = (short)(pThis.y + pNextNextLine.y - pNextThisLine.y);
			}else if(pThisNextLine.x != 0 && pThisNextLine.y != 0){
				if(pNextNextLine.x == 0 && pNextNextLine.y == 0
						&& pNextThisLine.x != 0 && pNextThisLine.y != 0){
					pNextNextLine.x = (short)(pNextThisLine.x + pThisNextLine.x - pThis.x);
					pNextNextLine.y = (short)(pNextThisLine.y + pThisNextLine.y - pThis.y);
				}else if(pNextNextLine.x != 0 && pNextNextLine.y != 0
						&& pNextThisLine.x == 0 && pNextThisLine.y == 0){
					pNextThisLine.x = (short)(pNextNextLine.x + pThis.x - pThisNextLine.x);
					pNextThisLine.y = (short)(pNextNextLine.y + pThis.y - pThisNextLine.y);
				}
			}
		}
		
		//双线性插值计算：先沿y方向插值，再沿x方向插值
		double dy = gridSize * (y - yOffset);
		// dx and dy are the fractions, in [0, 1) for non-negative coordinates, of the way across
		// the current grid cell; with gridSize 10, y 3.47 and yOffset 3.4, dy is about 0.7.
		double dx = gridSize * (x - xOffset);
		// First interpolation runs along y on the current x, from pThis toward pThisNextLine.
		double lineX = dy * (pThisNextLine.x - pThis.x) + pThis.x;
		double lineY = dy * (pThisNextLine.y - pThis.y) + pThis.y;
		// The same y interpolation on the next x is blended with lineX and lineY by dx; the y
		// result is negated before the point is returned.
		return new Point((float)(dx * (dy * (pNextNextLine.x - pNextThisLine.x) + pNextThisLine.x - lineX) + lineX),
				(float)-(dx * (dy * (pNextNextLine.y - pNextThisLine.y) + pNextThisLine.y - lineY) + lineY));
	}
}
