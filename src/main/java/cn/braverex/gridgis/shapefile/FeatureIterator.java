/*
 * Iterates the features of one shapefile table that fall inside an envelope, while holding a
 * global semaphore permit. open() takes the permit, and close() gives it back, as does next() when
 * it returns null. For a QuadShapefileTable, open() runs one SQL query when the where clause can
 * be filtered by SQL, and otherwise reads quad index hits natively or index entries through the
 * manager, both in batches. For other tables it gathers row ids from the quad tree and queries
 * them in SQL batches. fillBatch() loads each batch and fetchFeature() walks it until position
 * reaches end.
 */
package cn.braverex.gridgis.shapefile;

import android.database.Cursor;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.Converter;

import java.util.Locale;
import java.util.Vector;

public class FeatureIterator {
	private String tableName,whereClause;
	/**
	 * position and end walk over quad hits (three ints each), index entries or oids, depending on
	 * the mode chosen in open().
	 */
	private int position, end;
	private QuadShapefileTable index;
	/**
	 * pendingEntries holds the current batch of up to 10 index entries, and quadBuckets holds one
	 * Vector per quad hit in the current batch.
	 */
	private Vector entries, pendingEntries, quadBuckets;
	private int[] quadResults;
	/**
	 * features holds only the current batch, and featureIndex points at the next feature in it to
	 * hand out.
	 */
	private Vector oids = new Vector(), features;
	private Cursor cursor;
	private IEnvelope envelope;
	/**
	 * rowid is requested after all columns, so it is always the last cursor column. fetchFeature
	 * finds the bounds and shape columns by counting back from the end.
	 */
	private String[] queryFields = new String[] { "*", "rowid" };
	private int batchSize = 300;
	private int featureIndex;		//循环中的序号
	
	/**
	 * Set once the permit is released, so that close() releases it at most once.
	 */
	private boolean closed;
	
	private StringBuilder sb = new StringBuilder(1000);
	
	private boolean tableMode = false, sqlFiltered = false;
	
	private ShapefileManager store;
	
	/**
	 * Returns false only when position has reached end. The SQL-filtered path needs no batches and
	 * always returns true.
	 */
	private boolean fillBatch() {
		if(tableMode) {
			if(sqlFiltered)
				return true;
			else if(store.quadMode) {
				int bucketSize = quadBuckets.size();
				for(int j=0; j < bucketSize; j++) {
					Vector bucket = (Vector)quadBuckets.get(j);
					for(int i=0,s=bucket.size(); i < s; i++) {
						IGeometry geom = ((IFeature)bucket.get(i)).getShape();
                        if(geom.getGeometryType() != 3
                                && geom.getGeometryType() != 5
                                && geom.getGeometryType() != 12){
                            geom.getGeometryType();
                        }
					}
					bucket.clear();
				}
				// The previous batch is cleared before the next one is read, so features never
				// holds two batches.
				quadBuckets.clear();
				features.clear();
				featureIndex = 0;
				if(position == end)
					return false;
				// At most 10 quad hits go into a batch. For example, end = 25 gives batches of 10,
				// 10 and 5, and then false.
				int size = end - position;
				if(size > 10)
					size = 10;
				// offset/length pairs of the next batch of quad index results
				int[] pairs = new int[size << 1];
				for(int i=0; i < size; i++) {
					pairs[(i << 1)] = quadResults[position * 3 + 1];
					pairs[(i << 1) + 1] = quadResults[position * 3 + 2];
					quadBuckets.addElement(new Vector());
					position++;
				}
				// The native read fills each bucket from its offset/length pair, using the
				// envelope bounds.
				ShapeDatabase.readQuadFeatures(index.handle, quadBuckets, pairs, envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
				for(int j=0; j < size; j++) {
					Vector bucket = (Vector)quadBuckets.get(j);
					if(bucket.size() > 0) {
						features.addAll(bucket);
					}
				}
				return true;
			} else {
				int num = pendingEntries.size();
				Vector fs;
				for(int i=0; i < num; i++) {
					fs = ((IndexEntry)pendingEntries.get(i)).features;
					if(fs != null)
						fs.clear();
				}
				pendingEntries.clear();
				features.clear();
				featureIndex = 0;
				if(position == end)
					return false;
				int size = end - position;
				if(size > 10)
					size = 10;
				for(int i=0; i < size; i++) {
					pendingEntries.addElement(entries.get(position++));
				}
				// If fillQuadEntries throws, the exception is printed and the batch still counts
				// as loaded, possibly with no features.
				try {
					store.fillQuadEntries(index, pendingEntries);
					num = pendingEntries.size();
					for(int i=0; i < num; i++) {
						features.addAll(((IndexEntry)pendingEntries.get(i)).features);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		if (position == end)
			return false;
		sb.setLength(0);
		sb.append("rowid in (");
		// Appends up to batchSize ids, each followed by a comma, and the trailing comma is removed
		// below. For example, ids 4 and 9 give "rowid in (4,9)".
		for (int i = 0; i < batchSize; i++) {
			sb.append(oids.get(position++));
			sb.append(',');
			if (position == end)
				break;
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(')');
		// Locale.US keeps the decimal separator a dot in the SQL text.
		if (envelope != null)
			sb.append(String.format(Locale.US, " AND xmax>%f AND xmin<%f AND ymax>%f AND ymin<%f", envelope.getXMin(), envelope.getXMax(), envelope.getYMin(), envelope.getYMax()));
		if (whereClause != null && !whereClause.equalsIgnoreCase(""))
			sb.append(" AND ").append(whereClause);
		// Each batch replaces the previous cursor, which is closed first.
		if (cursor != null)
			cursor.close();
		cursor = store.database.query("["+tableName+"]", queryFields, sb.toString(), null, null, null, null);
		return true;
	}

	private IFeature fetchFeature() {
		int start;
		if(tableMode) {
			if(sqlFiltered) {
				if(cursor.moveToNext()) {
                        // The second-to-last column is a blob of little-endian floats. A 16-byte
                        // blob is read as x1, y1, x2, y2, and any other length as one point, with
                        // x2 = x1 and y2 = y1.
                        start = cursor.getColumnCount() - 2;
						if(envelope != null) {
							float x1, x2, y1, y2;
							while (true) {
                                byte[] shape = cursor.getBlob(start);
                                x1 = Converter.bytesToFloatLittleEndian(shape, 0);
                                y1 = Converter.bytesToFloatLittleEndian(shape, 4);
                                if(shape.length == 16) {
                                    x2 = Converter.bytesToFloatLittleEndian(shape, 8);
                                    y2 = Converter.bytesToFloatLittleEndian(shape, 12);
                                } else {
                                    x2 = x1;
                                    y2 = y1;
                                }
                                // A row is kept when its box lies inside the envelope or overlaps
                                // it. Failing rows are skipped, and running out of rows returns
                                // null.
                                if (x1 >= envelope.getXMin() && y1 >= envelope.getYMin() && x2 <= envelope.getXMax() && y2 <= envelope.getYMax() || x2 > envelope.getXMin() && x1 < envelope.getXMax() && y2 > envelope.getYMin() && y1 < envelope.getYMax())
                                    break;
                                if(!cursor.moveToNext())
                                    return null;
							}
						}
						// Every column before the blob becomes a string value. The loop leaves
						// start at the blob's index, so start + 1 is the rowid column.
						String[] row = new String[start];
						start = 0;
						for (; start < row.length; start++) {
							row[start] = cursor.getString(start);
						}
                        int rowId = cursor.getInt(start + 1);
                        IGeometry geometry = null;
                        try {
                            // A failed geometry read is printed and leaves the feature with a null
                            // geometry.
                            geometry = store.readGeometry(tableName, rowId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Feature feature = new Feature(geometry, null, rowId, 0, 0);
						feature.setValues(row);
						return feature;
				}
			} else {
				// A new batch is loaded once the current one is used up. If the refill brings no
				// features, null is returned.
				if(features == null || features.size() == 0 || featureIndex == features.size()) {
					if(fillBatch()) {
						if(features == null || features.size() == 0 || featureIndex == features.size())
							return null;
					} else
						return null;
				}
				if(whereClause == null) {
					if(features != null && features.size() != 0 && featureIndex>=0 && featureIndex < features.size()) {
						IFeature feature = (IFeature)features.get(featureIndex++);
						IEnvelope envelope1 = feature.getShape().getEnvelope();
						// A feature whose shape envelope does not overlap the query envelope is
						// skipped by recursing into next(). A null shape envelope keeps the
						// feature.
						if(envelope1 != null && (!(envelope1.getXMax() > envelope.getXMin() && envelope1.getXMin() < envelope.getXMax()
							&& envelope1.getYMax() > envelope.getYMin() && envelope1.getYMin() < envelope.getYMax())))
							return next();
                        store.loadFeatureAttribute(tableName, feature);
                        return feature;
					} else
						return null;
				} else {
					IFeature feature;
					while(true) {
						int n = features.size();
						while(featureIndex < n) {
							feature = (IFeature)features.get(featureIndex);
							// With a where clause, each candidate is checked by its own SQL query
							// on its rowid, and any returned row means a match. The cursor is
							// closed and nulled either way, so close() does not close it again.
							String qry = String.format("select rowid from [%s] where rowid=%d and %s", tableName, feature.getOid(), whereClause);
							cursor = store.database.rawQuery(qry, null);
							if(cursor.moveToNext()) {
		                        store.loadFeatureAttribute(tableName, feature);
		                        cursor.close();
		                        cursor = null;
		                        featureIndex++;
		                        return feature;
							} else {
		                        cursor.close();
		                        cursor = null;
		                        featureIndex++;
		                        continue;
							}
						}
						// When the batch is used up, the next one is loaded and the scan goes on.
						if(fillBatch())
							continue;
						else
							return null;
					}
				}
			}
		} else if (cursor == null)
			return null;
		else {
			while (true) {
				while (cursor.moveToNext()) {
					// The last six columns are xmin, ymin, xmax, ymax, the shape blob and rowid.
					// Every column before them is an attribute value.
					start = cursor.getColumnCount() - 6;
					String[] row = new String[start];
					start = 0;
					for (; start < row.length; start++) {
						row[start] = cursor.getString(start);
					}
					float xmin = cursor.getFloat(start++);
					float ymin = cursor.getFloat(start++);
					float xmax = cursor.getFloat(start++);
					float ymax = cursor.getFloat(start++);
					// A row failing this inside-or-overlap test is skipped by recursing into
					// next().
					if (xmin >= envelope.getXMin() && ymin >= envelope.getYMin() && xmax <= envelope.getXMax() && ymax <= envelope
							.getYMax() || xmax > envelope.getXMin() && xmin < envelope.getXMax() && ymax > envelope.getYMin() && ymin < envelope
							.getYMax()) {
						byte[] shape = cursor.getBlob(start++);
						int rowId = cursor.getInt(start++);
						// The feature is built from the raw shape bytes, with an Envelope taking
						// its arguments in the order xmin, xmax, ymin, ymax.
						IFeature feature = new ShapeFeature(null, null, rowId, shape, new Envelope(xmin, xmax, ymin, ymax));
						feature.setValues(row);
						return feature;
					} else {
						return next();
					}
				}
				// When the cursor is exhausted, the next SQL batch is queried. False means all
				// oids are done.
				if(!fillBatch())
					return null;
			}
		}
		return null;
	}

	public void close() {
		if(!closed) {
			App.getInstance().semp.release();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		closed = true;
	}

	/**
	 * Closing on the first null hands the permit back, so reading to the end needs no close()
	 * call. Stopping early still needs close().
	 */
	public IFeature next() {
		IFeature feature = fetchFeature();
		if (feature == null) {
			close();
		}
		return feature;
	}

	/**
	 * Returns end: the number of quad hits, index entries or oids. Returns 0 for a missing table,
	 * an empty name, a null envelope or no quad result. The semaphore is already acquired by then,
	 * so close() is still needed. Returns 0 without the semaphore when interrupted while waiting
	 * for it; the iterator is then closed.
	 */
	public int open(String tableName, IEnvelope envelope, String whereCause) {
		closed = false;
		
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// No permit was taken, so close() must not release one.
			closed = true;
			return 0;
		}
		
		if (tableName == null || tableName.equalsIgnoreCase("") || envelope == null)
			return 0;
		store = ShapefileManager.getInstance();

		ShapefileTable table = (ShapefileTable) store.tables.get(tableName);
		if (table == null)
			return 0;
		this.envelope = envelope;
		double[] box = new double[] {
                envelope.getXMin(),
                envelope.getYMin(),
                envelope.getXMax(),
                envelope.getYMax()
        };
		if (table instanceof QuadShapefileTable) {
			// SQL filtering is used only for a where clause the manager accepts for this table.
			// Otherwise the spatial paths run and apply the where clause feature by feature.
			if(whereCause != null && store.canFilterBySql(tableName))
				sqlFiltered = true;
			else
				sqlFiltered = false;
			if(!sqlFiltered) {
				if(store.quadMode) {
					index = (QuadShapefileTable) table;
					quadResults = ShapeDatabase.quadIndexQueryUseWrap(index.quadIndex, envelope.getXMin(),
							envelope.getYMin(), envelope.getXMax(), envelope.getYMax(), true, true, true);
					if(quadResults == null)
						return 0;
					// The native query returns three ints per hit, so end is the number of hits.
					end = quadResults.length / 3;
					quadBuckets = new Vector(10);
					features = new Vector();
				} else {
					index = (QuadShapefileTable) table;
					entries = new Vector();
					index.entryTree.collectIntersecting(index.entryTree, box, entries);
					pendingEntries = new Vector();
					features = new Vector();
					end = entries.size();
					for (int i = 0; i < end; i++) {
						IndexEntry entry = (IndexEntry) entries.get(i);
						// Entries with a zero firstIndex or lastIndex are dropped, and end is
						// recounted from the entries that remain.
						if (entry.firstIndex == 0 || entry.lastIndex == 0)
							continue;
						pendingEntries.addElement(entry);
					}
					entries.clear();
					entries.addAll(pendingEntries);

					end = entries.size();
					pendingEntries.clear();
				}
			} else {
				// The whole table is queried once with the where clause, and fetchFeature checks
				// the envelope row by row.
				cursor = store.database.query("["+tableName + "]", queryFields, whereCause, null, null, null, null);
			}
			position = 0;
			tableMode = true;
		} else {
			Vector nodes = new Vector();
			table.tree.collectIntersecting(table.tree, box, nodes);
			int num = nodes.size();
			for (int i = 0; i < num; i++) {
				int[] recordids = ((QuadNode) nodes.get(i)).getIntValues();
				if (recordids == null)
					continue;
				int length = recordids.length;
				for (int j = 0; j < length; j++) {
					oids.add(Integer.valueOf(recordids[j]));
				}
			}
			position = 0;
			end = oids.size();
			cursor = null;
		}
		this.tableName = tableName;
		this.whereClause = whereCause;
		// The first batch is loaded before returning, so the first next() can read straight away.
		fillBatch();
		return end;
	}

}
