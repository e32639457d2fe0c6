package cn.braverex.ucmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * Sqlite格式的瓦片缓存管理。
 * @see TileCache
 * */
final class SqliteTileCache implements TileCache{
	private SQLiteDatabase database;
	private String[] queryColumns = new String[]{"lm", "img"};
	/**
	 * 暂存数据块。
	 * @see beginBatch
	 * @see endBatch
	 * */
	private Vector pendingTiles = new Vector();
	/**
	 * While batching, put only queues the tile with its bytes. Nothing reaches the database until
	 * endBatch.
	 */
	private boolean batching = false;
	private int gridId;
	
	/**
	 * 构造函数。
	 * */
	public SqliteTileCache(){}
	
	/**
	 * 缓存数据批量写入。由{@link #endBatch()}调用，
	 * 将暂存在pendingTiles内的数据块在一个事务中写入。
	 * @param tiles 暂存数据块
	 * @return 是否批量写入成功
	 * @see beginBatch
	 * @see endBatch
	 * @see Tile
	 * */
	private boolean writeBatch(Vector tiles, int gridId){
		try{
			database.beginTransaction();
			Tile tile;
			int count = tiles.size();
			for(int i=0; i<count; i++){
				tile = (Tile)tiles.get(i);
				put(tile.zoomIndex, tile, tile.bytes, tile.cacheLength);
				// The queued byte array is dropped once written.
				tile.bytes = null;
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}catch(Exception e){return false;}
		return true;
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public boolean put(int gridId, Tile tile, byte[] bytes, int cacheLength) {
		if(batching){
			// Each queued tile keeps its own gridId, so a late tile of another level is written
			// under its level.
			this.gridId = gridId;
			tile.zoomIndex = (byte) gridId;
			tile.bytes = bytes;
			tile.cacheLength = cacheLength;
			pendingTiles.addElement(tile);
			return true;
		}
		
		try{
			// get serves as an existence check because the (gridid, id) primary key rejects a
			// second insert. It also copies the stored lm into tile.lastModified, so the tile's
			// own time is put back for the lm written below.
			long lastModified = tile.lastModified;
			byte[] bs = get(tile, gridId);
			tile.lastModified = lastModified;
			ContentValues values = new ContentValues();
			values.put("gridid", gridId);
			values.put("id", Long.valueOf(tile.num));
			values.put("lm", tile.lastModified);
			values.put("img", bytes);
			if(bs == null)
				database.insert("tiles", null, values);
			else{
				String filter = String.format(Locale.US, "gridid=%d and id=%d", gridId, tile.num);
				database.update("tiles", values, filter, null);
			}
		}catch(Exception e){return false;}
		return true;
	}

	@Override
	public boolean open(String projectPath) {
		try{
			String path = String.format("%s/cache.dat", projectPath);
			File file = new File(path);
			// This is checked before openOrCreateDatabase creates the file. The table is created
			// only for a new file.
			boolean exists = file.exists();
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			if(!exists){
				//创建数据表。执行 SQL 语句。
				String createStatement = 
				"CREATE TABLE [tiles] ([gridid] INT, [id] BIGINT, [lm] BIGINT, [img] BLOB, "
				+" CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([gridid], [id]));";
				database.execSQL(createStatement);
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	@Override
	public byte[] get(Tile tile, int gridId) {
		try{
			String filter = String.format(Locale.US, "gridid=%d and id=%d", gridId, tile.num);
			Cursor cursor = database.query("tiles", queryColumns, filter, null, null, null, null);
			cursor.moveToFirst();
			// A missing row and any exception both give null.
			if(!cursor.isAfterLast()){
				tile.lastModified = cursor.getLong(0);
				byte[] bytes = cursor.getBlob(1);
				cursor.close();
				return bytes;
			}else
				cursor.close();
		}catch(Exception e){
			return null;
		}
		return null;
	}

	@Override
	public void clear() {
		try{
			database.execSQL("delete from tiles");
		}catch(Exception e){}
	}
	
	/**
	 * 批量写入缓存开始设置。当要写入大量数据，用beginBatch和endBatch
	 * 可提高读写效率。在beginBatch和endBatch之间调用{@link #put(int, Tile, byte[], int)}
	 * 进行请求数据块的保存。
	 * @see endBatch
	 * @see put
	 * @see #writeBatch(Vector, int)
	 * @see Tile
	 * */
	@Override
	public void beginBatch(){
		batching = true;
		pendingTiles.clear();
	}
	
	/**
	 * 批量写入缓存结束设置。将beginBatch之后暂存的数据块
	 * 通过{@link #writeBatch(Vector, int)}一次写入。
	 * @see beginBatch
	 * @see put
	 * @see #writeBatch(Vector, int)
	 * @see Tile
	 * */
	@Override
	public void endBatch(){
		// batching must be false before writeBatch runs, otherwise put would queue the tiles again
		// instead of writing them.
		batching = false;
		if(pendingTiles.size() > 0){
			writeBatch(pendingTiles, gridId);
			pendingTiles.clear();
		}
	}
}
