package cn.braverex.gridgis.shapefile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.GeometryCollection;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.so.SpatialOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The store behind every shapefile layer, keyed by layer name: the SQLite database shapefile.db in
 * the app's files. Its table layers lists each layer (shape type, name fields, the bounds of its
 * quad tree); each layer has a table [name] of its attribute columns (text), then xmin, ymin, xmax,
 * ymax and the geometry blob shape, the rowid being the feature's oid; the table quadnodes keeps
 * the rowids of each quad-tree node (int32 little-endian). A layer without saved nodes gets its
 * tree built from its rows when first opened. After writing a layer's tables directly, update()
 * reads it again. The database is found through the library's App, which the map control makes.
 */
final class ShapefileManager {
	static ShapefileManager instance;
	/** quad tables read through the native quad index: never here (see ShapeDatabase) */
	boolean quadMode = false;
	SQLiteDatabase database;
	/** layer name to ShapefileTable */
	Hashtable tables = new Hashtable();
	/** pixels within which a tap picks a line or a point */
	private static final int TOLERANCE = 6;
	private int maxMemory = Integer.MAX_VALUE;
	private NodeTracker tracker = NodeTracker.getInstance();
	private SpatialOperator so = new SpatialOperator();

	private ShapefileManager() {
		database = SQLiteDatabase.openOrCreateDatabase(new File(App.getInstance().getFilesDir(), "shapefile.db"), null);
		database.execSQL("create table if not exists layers (name text primary key, shapeType integer, nameField text, nameField2 text, xmin real, ymin real, xmax real, ymax real)");
		database.execSQL("create table if not exists quadnodes (layer text, node integer, ids blob, primary key (layer, node))");
		Cursor c = database.rawQuery("select name from layers", null);
		Vector names = new Vector();
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		for (Object name : names)
			table((String) name);
	}

	static synchronized ShapefileManager getInstance() {
		if (instance == null)
			instance = new ShapefileManager();
		return instance;
	}

	/**
	 * The layer, read from the database on first use; null if the store has none of that name.
	 */
	private ShapefileTable table(String name) {
		ShapefileTable t = (ShapefileTable) tables.get(name);
		if (t != null || name == null)
			return t;
		Cursor c = database.rawQuery("select shapeType, nameField, nameField2, xmin, ymin, xmax, ymax from layers where name = ?", new String[] { name });
		try {
			if (!c.moveToFirst())
				return null;
			t = new ShapefileTable();
			t.name = name;
			t.shapeType = c.getInt(0);
			t.nameField = c.getString(1);
			t.nameField2 = c.getString(2);
			t.tree = new QuadTree(new float[] { c.getFloat(3), c.getFloat(4), c.getFloat(5), c.getFloat(6) }, null);
		} finally {
			c.close();
		}
		c = database.rawQuery("select * from [" + name + "] limit 0", null);
		t.fields = Arrays.copyOf(c.getColumnNames(), c.getColumnCount() - 5);
		c.close();
		t.featureClass = new FeatureClass(t.fields, t.shapeType);
		tables.put(name, t);
		c = database.rawQuery("select node, ids from quadnodes where layer = ? order by node", new String[] { name });
		try {
			if (c.getCount() == 0) {
				t.nodesFilled = true;
				for (Object f : rows(t))
					insert(t, (IFeature) f);
				save(t);
			}
			while (c.moveToNext())
				node(t.tree, c.getInt(0)).setIntValuesFromBytes(c.getBlob(1));
		} finally {
			c.close();
		}
		return t;
	}

	/**
	 * The node of that id, with the nodes above it split as needed.
	 */
	private static QuadNode node(QuadTree tree, int id) {
		if (id == 0)
			return tree;
		QuadNode parent = node(tree, (id - 1) / 4);
		if (parent.lowerLeft == null)
			parent.subdivide();
		switch ((id - 1) % 4) {
		case 0:
			return parent.lowerLeft;
		case 1:
			return parent.upperLeft;
		case 2:
			return parent.upperRight;
		default:
			return parent.lowerRight;
		}
	}

	private static Vector allNodes(QuadTree tree) {
		Vector nodes = new Vector();
		tree.collectIntersecting(tree, new double[] { tree.bounds[0], tree.bounds[1], tree.bounds[2], tree.bounds[3] }, nodes);
		return nodes;
	}

	/**
	 * Every row of the layer as a feature with its box and blob, without attributes.
	 */
	private Vector rows(ShapefileTable t) {
		Vector rows = new Vector();
		Cursor c = database.rawQuery("select rowid, xmin, ymin, xmax, ymax, shape from [" + t.name + "]", null);
		while (c.moveToNext())
			rows.add(new ShapeFeature(null, null, c.getInt(0), c.getBlob(5), new Envelope(c.getDouble(1), c.getDouble(3), c.getDouble(2), c.getDouble(4))));
		c.close();
		return rows;
	}

	/**
	 * The layer ready for an edit: the tree's nodes hold the features their rowid lists name.
	 */
	private ShapefileTable editable(String name) {
		ShapefileTable t = table(name);
		if (t != null && !t.nodesFilled) {
			Hashtable byOid = new Hashtable();
			for (Object f : rows(t))
				byOid.put(((IFeature) f).getOid(), f);
			for (Object o : allNodes(t.tree)) {
				QuadNode node = (QuadNode) o;
				if (node.getIntValues() != null)
					for (int oid : node.getIntValues())
						if (byOid.get(oid) != null)
							node.features.add(byOid.get(oid));
			}
			t.nodesFilled = true;
		}
		return t;
	}

	/**
	 * Puts the feature in the tree; a feature outside it gets a new tree over bounds that take it
	 * in, with every feature inserted again.
	 */
	private void insert(ShapefileTable t, IFeature feature) {
		if (!t.tree.contains(feature)) {
			float[] b = t.tree.bounds;
			Envelope env = new Envelope(b[0], b[2], b[1], b[3]);
			env.union(extent(feature.getShape()));
			env.expand(0.25, 0.25, false);
			Vector nodes = allNodes(t.tree);
			t.tree = new QuadTree(new float[] { (float) env.getXMin(), (float) env.getYMin(), (float) env.getXMax(), (float) env.getYMax() }, null);
			database.delete("quadnodes", "layer = ?", new String[] { t.name });
			database.execSQL("update layers set xmin = ?, ymin = ?, xmax = ?, ymax = ? where name = ?",
					new Object[] { t.tree.bounds[0], t.tree.bounds[1], t.tree.bounds[2], t.tree.bounds[3], t.name });
			for (Object node : nodes)
				for (Object f : ((QuadNode) node).features)
					t.tree.insert(t.tree, (IFeature) f);
		}
		t.tree.insert(t.tree, feature);
	}

	/**
	 * Writes the rowid lists of the nodes the last edit changed.
	 */
	private void save(ShapefileTable t) {
		for (QuadNode node : tracker.takeChangedNodes()) {
			int[] oids = node.getIntValues();
			byte[] bytes = new byte[oids.length * 4];
			for (int i = 0; i < oids.length; i++)
				System.arraycopy(Converter.intToBytes(oids[i]), 0, bytes, i * 4, 4);
			database.execSQL("insert or replace into quadnodes (layer, node, ids) values (?, ?, ?)", new Object[] { t.name, node.nodeId, bytes });
		}
	}

	private static IEnvelope extent(IGeometry g) {
		IEnvelope env = g.getEnvelope();
		return env != null ? env : new Envelope(((IPoint) g).getX(), ((IPoint) g).getX(), ((IPoint) g).getY(), ((IPoint) g).getY());
	}

	private static boolean covers(IEnvelope a, IEnvelope b) {
		return a != null && a.getXMin() <= b.getXMin() && a.getYMin() <= b.getYMin() && a.getXMax() >= b.getXMax() && a.getYMax() >= b.getYMax();
	}

	private static IEnvelope copy(IEnvelope e) {
		return new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
	}

	/**
	 * The features whose boxes meet the box (and the where clause), read until their geometries
	 * take more than budget bytes.
	 */
	private Vector read(String name, IEnvelope box, String where, int budget) {
		Vector result = new Vector();
		FeatureIterator it = new FeatureIterator();
		try {
			it.open(name, box, where);
			IFeature f;
			for (int bytes = 0; bytes <= budget && (f = it.next()) != null; bytes += ((ShapeFeature) f).shape.length)
				result.add(f);
		} finally {
			it.close();
		}
		return result;
	}

	/**
	 * The layer's features in the visible box, for drawing; read again only when the box leaves the
	 * area read last, or an edit made them stale.
	 */
	synchronized IFeatureClass getFeatureClass(String name, IEnvelope visibleBounds) {
		ShapefileTable t = table(name);
		if (t == null)
			return openFeatureClass(name);
		t.box = copy(visibleBounds);
		if (!covers(t.loaded, visibleBounds)) {
			t.features = read(name, visibleBounds, null, maxMemory);
			t.loaded = t.box;
		}
		t.featureClass.setFeatures((Vector) t.features.clone());
		return t.featureClass;
	}

	/**
	 * Smooth mode, where the map moves a little each frame: the features of the last frame that meet
	 * the new box are kept, and only the strips of the new box outside the last one are read.
	 */
	synchronized IFeatureClass getFeatureClass(String name, IEnvelope visibleBounds, IEnvelope lastVisibleBounds) {
		ShapefileTable t = table(name);
		if (t == null || lastVisibleBounds == null || !covers(t.loaded, lastVisibleBounds))
			return getFeatureClass(name, visibleBounds);
		IEnvelope v = visibleBounds, l = lastVisibleBounds;
		Vector features = new Vector();
		HashSet oids = new HashSet();
		for (Object o : t.features) {
			IEnvelope e = ((IFeature) o).getExtent();
			if (e.getXMax() >= v.getXMin() && e.getXMin() <= v.getXMax() && e.getYMax() >= v.getYMin() && e.getYMin() <= v.getYMax()) {
				features.add(o);
				oids.add(((IFeature) o).getOid());
			}
		}
		Vector strips = new Vector();
		if (v.getXMin() < l.getXMin())
			strips.add(new Envelope(v.getXMin(), Math.min(l.getXMin(), v.getXMax()), v.getYMin(), v.getYMax()));
		if (v.getXMax() > l.getXMax())
			strips.add(new Envelope(Math.max(l.getXMax(), v.getXMin()), v.getXMax(), v.getYMin(), v.getYMax()));
		double x0 = Math.max(v.getXMin(), l.getXMin()), x1 = Math.min(v.getXMax(), l.getXMax());
		if (x0 < x1 && v.getYMin() < l.getYMin())
			strips.add(new Envelope(x0, x1, v.getYMin(), Math.min(l.getYMin(), v.getYMax())));
		if (x0 < x1 && v.getYMax() > l.getYMax())
			strips.add(new Envelope(x0, x1, Math.max(l.getYMax(), v.getYMin()), v.getYMax()));
		for (Object strip : strips)
			for (Object o : read(name, (IEnvelope) strip, null, maxMemory))
				if (oids.add(((IFeature) o).getOid()))
					features.add(o);
		t.features = features;
		t.loaded = t.box = copy(v);
		t.featureClass.setFeatures((Vector) features.clone());
		return t.featureClass;
	}

	/**
	 * After a draw pass: the features of the box last drawn, read again if an edit made them stale
	 * meanwhile.
	 */
	synchronized IFeatureClass reloadFeatureClass(String name) {
		ShapefileTable t = table(name);
		return t == null || t.box == null ? openFeatureClass(name) : getFeatureClass(name, t.box);
	}

	/**
	 * Reads every layer's features in the area ahead of drawing it.
	 */
	synchronized void prepareEnvelope(IEnvelope envelope) {
		for (Object o : tables.values()) {
			ShapefileTable t = (ShapefileTable) o;
			if (!covers(t.loaded, envelope)) {
				t.features = read(t.name, envelope, null, maxMemory);
				t.loaded = copy(envelope);
			}
		}
	}

	/**
	 * The layer's fields and shape type (no fields and type 0 for a layer the store lacks).
	 */
	synchronized IFeatureClass openFeatureClass(String name) {
		ShapefileTable t = table(name);
		return t == null ? new FeatureClass(new String[0], 0) : t.featureClass;
	}

	synchronized boolean deleteTable(String name) {
		if (table(name) == null)
			return false;
		database.execSQL("drop table [" + name + "]");
		database.delete("layers", "name = ?", new String[] { name });
		database.delete("quadnodes", "layer = ?", new String[] { name });
		tables.remove(name);
		return true;
	}

	SQLiteDatabase getDatabase() {
		return database;
	}

	synchronized int countFeatures(String name) {
		return table(name) == null ? 0 : (int) DatabaseUtils.queryNumEntries(database, "[" + name + "]");
	}

	/**
	 * The box of all the layer's features; null when it has none.
	 */
	synchronized IEnvelope getFullExtent(String name) {
		if (table(name) == null)
			return null;
		Cursor c = database.rawQuery("select min(xmin), max(xmax), min(ymin), max(ymax), count(*) from [" + name + "]", null);
		try {
			c.moveToFirst();
			return c.getInt(4) == 0 ? null : new Envelope(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3));
		} finally {
			c.close();
		}
	}

	synchronized String getNameField(String name) {
		ShapefileTable t = table(name);
		return t == null ? null : t.nameField;
	}

	synchronized String getNameField2(String name) {
		ShapefileTable t = table(name);
		return t == null ? null : t.nameField2;
	}

	/**
	 * Reads the feature's row into its values, and its name fields into its names.
	 */
	synchronized void loadFeatureAttribute(String name, IFeature feature) {
		ShapefileTable t = table(name);
		if (t == null)
			return;
		Cursor c = database.rawQuery("select * from [" + name + "] where rowid = ?", new String[] { String.valueOf(feature.getOid()) });
		try {
			if (!c.moveToFirst())
				return;
			String[] values = new String[t.fields.length];
			for (int i = 0; i < values.length; i++)
				values[i] = c.getString(i);
			feature.setValues(values);
			if (feature instanceof Feature) {
				int i = t.featureClass.findField(t.nameField), j = t.featureClass.findField(t.nameField2);
				((Feature) feature).setName(i < 0 ? null : values[i]);
				((Feature) feature).setName2(j < 0 ? null : values[j]);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * The feature at the screen point: the nearest point or line within maxRange pixels (at least
	 * TOLERANCE), or a polygon holding the point; null if none.
	 */
	synchronized IFeature selectFeature(String name, IDisplayTransformation dt, int x, int y, int maxRange) {
		if (table(name) == null)
			return null;
		Point p = new Point();
		dt.toMapPoint(x, y, p);
		double range = Math.max(maxRange, TOLERANCE) * dt.getZoom();
		IFeature found = null;
		for (Object o : read(name, new Envelope(p.getX() - range, p.getX() + range, p.getY() - range, p.getY() + range), null, Integer.MAX_VALUE)) {
			double d = distance(((IFeature) o).getShape(), p);
			if (d <= range) {
				found = (IFeature) o;
				range = d;
			}
		}
		return found;
	}

	/**
	 * The map distance from p to the geometry; 0 inside a polygon.
	 */
	private double distance(IGeometry g, Point p) {
		if (g instanceof GeometryCollection) {
			double d = Double.MAX_VALUE;
			for (int i = 0; i < ((GeometryCollection) g).getNumGeometries(); i++)
				d = Math.min(d, distance(((GeometryCollection) g).getGeometry(i), p));
			return d;
		}
		if (g instanceof Polygon)
			return so.contains(g, p) ? 0 : Double.MAX_VALUE;
		if (g instanceof LineString)
			return Arithmetic.GetNearest(p, (LineString) g);
		return Arithmetic.Distance((IPoint) g, p.getX(), p.getY());
	}

	/**
	 * The features whose boxes meet env.
	 */
	synchronized Vector selectFeatures(String name, IEnvelope env) {
		return table(name) == null ? new Vector() : read(name, env, null, Integer.MAX_VALUE);
	}

	/**
	 * The most geometry data, in bytes, read for one layer's drawing; the features beyond it in a
	 * box are left out.
	 */
	synchronized void setMaxMemory(int max) {
		maxMemory = max;
	}

	/**
	 * The renderer's value and angle fields need nothing more: the features for drawing are read
	 * with all their attribute values.
	 */
	void setRendererFields(String name, int fieldIndex, int angleFieldIndex) {
	}

	/**
	 * Reads the layer again from the database (after its tables were written from outside);
	 * returns its feature count.
	 */
	synchronized int update(String name) {
		tables.remove(name);
		return countFeatures(name);
	}

	synchronized void close() {
		database.close();
		tables.clear();
		instance = null;
	}

	/**
	 * A quad table keeps its attribute columns in SQLite, so a where clause goes to SQLite.
	 */
	boolean canFilterBySql(String table) {
		return tables.get(table) instanceof QuadShapefileTable;
	}

	/**
	 * The features of quad-index cells are in the native data file, which ShapeDatabase does not
	 * provide.
	 */
	void fillQuadEntries(QuadShapefileTable table, Vector entries) {
		throw new UnsupportedOperationException("no native quad data file");
	}

	IGeometry readGeometry(String table, int rowId) {
		throw new UnsupportedOperationException("no native quad data file");
	}

	/**
	 * Stores a new feature: its row, then its place in the quad tree. Returns it with its oid.
	 */
	synchronized IFeature addFeature(String name, IGeometry shape, String[] values) {
		ShapefileTable t = editable(name);
		if (t == null)
			return null;
		byte[] blob = ShapefileLayer.geometryToByteArray(shape);
		IEnvelope box = extent(shape);
		ContentValues row = new ContentValues();
		for (int i = 0; i < t.fields.length; i++)
			row.put("[" + t.fields[i] + "]", values == null ? null : values[i]);
		putShape(row, box, blob);
		long oid = database.insert("[" + name + "]", null, row);
		if (oid < 0)
			return null;
		ShapeFeature feature = new ShapeFeature(shape, null, (int) oid, blob, box);
		feature.setValues(values);
		insert(t, feature);
		save(t);
		tracker.recordEdit(name, null, feature);
		t.loaded = null;
		return feature;
	}

	private static void putShape(ContentValues row, IEnvelope box, byte[] blob) {
		row.put("xmin", box.getXMin());
		row.put("ymin", box.getYMin());
		row.put("xmax", box.getXMax());
		row.put("ymax", box.getYMax());
		row.put("shape", blob);
	}

	/**
	 * Takes the feature out of the tree; returns its node, or null.
	 */
	private QuadNode remove(ShapefileTable t, int oid) {
		QuadNode node = t.tree.findNodeByOid(oid);
		if (node != null) {
			node.features.remove(t.tree.getFoundIndex());
			tracker.recordRemove(node);
		}
		return node;
	}

	synchronized boolean deleteFeature(String name, IFeature feature) {
		ShapefileTable t = editable(name);
		if (t == null || database.delete("[" + name + "]", "rowid = ?", new String[] { String.valueOf(feature.getOid()) }) == 0)
			return false;
		remove(t, feature.getOid());
		save(t);
		tracker.recordEdit(name, feature, null);
		t.loaded = null;
		return true;
	}

	/**
	 * Writes the new feature's shape (its box and place in the tree too) and/or values into the row
	 * of the old one.
	 */
	synchronized boolean updateFeature(String name, IFeature oldFeature, IFeature newFeature, boolean updateShape, boolean updateValues) {
		ShapefileTable t = editable(name);
		if (t == null)
			return false;
		ContentValues row = new ContentValues();
		if (updateValues && newFeature.getValues() != null)
			for (int i = 0; i < t.fields.length; i++)
				row.put("[" + t.fields[i] + "]", newFeature.getValue(i));
		byte[] blob = updateShape ? ShapefileLayer.geometryToByteArray(newFeature.getShape()) : null;
		if (updateShape)
			putShape(row, extent(newFeature.getShape()), blob);
		String[] oid = { String.valueOf(oldFeature.getOid()) };
		if (row.size() == 0 || database.update("[" + name + "]", row, "rowid = ?", oid) == 0)
			return false;
		if (updateShape && remove(t, oldFeature.getOid()) != null)
			insert(t, new ShapeFeature(newFeature.getShape(), null, oldFeature.getOid(), blob, extent(newFeature.getShape())));
		save(t);
		tracker.recordEdit(name, oldFeature, newFeature);
		t.loaded = null;
		return true;
	}

	/**
	 * Writes the layer as an ESRI shapefile: shapeFileName (.shp added if missing), with .shx,
	 * .dbf (the attributes as text fields) and .cpg (UTF-8). Points and multipoints stay so, lines
	 * and multilines become polylines, polygons and multipolygons polygons. shOut: no caller shows
	 * what it asks for; the files are the same either way.
	 */
	synchronized void outputToShapefile(String name, String shapeFileName, boolean shOut) {
		ShapefileTable t = table(name);
		if (t == null)
			return;
		String base = shapeFileName.toLowerCase().endsWith(".shp") ? shapeFileName.substring(0, shapeFileName.length() - 4) : shapeFileName;
		int type = t.shapeType == 1 || t.shapeType == 8 ? t.shapeType : t.shapeType == 3 || t.shapeType == 12 ? 3 : 5;
		Vector records = new Vector(), rows = new Vector();
		Envelope all = null;
		Cursor c = database.rawQuery("select * from [" + name + "] order by rowid", null);
		try {
			while (c.moveToNext()) {
				String[] values = new String[t.fields.length];
				for (int i = 0; i < values.length; i++)
					values[i] = c.getString(i);
				rows.add(values);
				IGeometry g = ShapefileLayer.byteArrayToGeometry(c.getBlob(values.length + 4), 0);
				records.add(record(type, g));
				Envelope box = (Envelope) copy(extent(g));
				if (all == null)
					all = box;
				else
					all.union(box);
			}
		} finally {
			c.close();
		}
		if (all == null)
			all = new Envelope();
		try {
			int length = 100;
			for (Object r : records)
				length += 8 + ((byte[]) r).length;
			OutputStream shp = new FileOutputStream(base + ".shp"), shx = new FileOutputStream(base + ".shx");
			shp.write(header(length, type, all));
			shx.write(header(100 + 8 * records.size(), type, all));
			int offset = 100;
			for (int i = 0; i < records.size(); i++) {
				byte[] r = (byte[]) records.get(i);
				shp.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(r.length / 2).array());
				shp.write(r);
				shx.write(ByteBuffer.allocate(8).putInt(offset / 2).putInt(r.length / 2).array());
				offset += 8 + r.length;
			}
			shp.close();
			shx.close();
			writeDbf(base + ".dbf", t.fields, rows);
			OutputStream cpg = new FileOutputStream(base + ".cpg");
			cpg.write("UTF-8".getBytes(StandardCharsets.US_ASCII));
			cpg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The 100-byte header of a .shp or .shx file of length bytes.
	 */
	private static byte[] header(int length, int type, IEnvelope box) {
		ByteBuffer b = ByteBuffer.allocate(100);
		b.putInt(9994).putInt(24, length / 2).position(28);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
		b.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
		return b.array();
	}

	/**
	 * The content of a shape record: a point's x, y; else the box, the part count (not for
	 * multipoints), the point count, the parts' starts and the points.
	 */
	private static byte[] record(int type, IGeometry g) {
		ByteBuffer b;
		if (type == 1) {
			b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			return b.putInt(1).putDouble(((IPoint) g).getX()).putDouble(((IPoint) g).getY()).array();
		}
		Vector parts = new Vector();
		parts(g, parts);
		int n = 0;
		for (Object part : parts)
			n += ((double[]) part).length / 2;
		b = ByteBuffer.allocate(type == 8 ? 40 + 16 * n : 44 + 4 * parts.size() + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
		IEnvelope box = extent(g);
		b.putInt(type).putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
		if (type != 8)
			b.putInt(parts.size());
		b.putInt(n);
		if (type != 8)
			for (int i = 0, start = 0; i < parts.size(); start += ((double[]) parts.get(i++)).length / 2)
				b.putInt(start);
		for (Object part : parts)
			for (double d : (double[]) part)
				b.putDouble(d);
		return b.array();
	}

	/**
	 * The coordinate lists of the geometry: points, lines, and polygon rings, the exterior ones
	 * clockwise and the holes counter-clockwise.
	 */
	private static void parts(IGeometry g, Vector parts) {
		if (g instanceof GeometryCollection) {
			for (int i = 0; i < ((GeometryCollection) g).getNumGeometries(); i++)
				parts(((GeometryCollection) g).getGeometry(i), parts);
		} else if (g instanceof Polygon) {
			Polygon polygon = (Polygon) g;
			parts.add(ring(((LineString) polygon.getExteriorRing()).getPoints(), true));
			for (int i = 0; i < polygon.getNumInteriorRing(); i++)
				parts.add(ring(((LineString) polygon.getInteriorRing(i)).getPoints(), false));
		} else if (g instanceof LineString) {
			parts.add(((LineString) g).getPoints());
		} else {
			parts.add(new double[] { ((IPoint) g).getX(), ((IPoint) g).getY() });
		}
	}

	private static double[] ring(double[] xy, boolean clockwise) {
		double area = 0;
		for (int i = 0; i + 3 < xy.length; i += 2)
			area += xy[i] * xy[i + 3] - xy[i + 2] * xy[i + 1];
		if (area < 0 == clockwise)
			return xy;
		double[] reversed = new double[xy.length];
		for (int i = 0; i < xy.length; i += 2) {
			reversed[xy.length - 2 - i] = xy[i];
			reversed[xy.length - 1 - i] = xy[i + 1];
		}
		return reversed;
	}

	/**
	 * A dBASE III table of text fields, each as wide as its longest value (UTF-8 bytes).
	 */
	private static void writeDbf(String file, String[] fields, Vector rows) throws IOException {
		int[] widths = new int[fields.length];
		int recordLength = 1;
		for (int i = 0; i < fields.length; i++) {
			widths[i] = 1;
			for (Object row : rows)
				if (((String[]) row)[i] != null)
					widths[i] = Math.min(254, Math.max(widths[i], ((String[]) row)[i].getBytes(StandardCharsets.UTF_8).length));
			recordLength += widths[i];
		}
		ByteBuffer b = ByteBuffer.allocate(32 + 32 * fields.length + 1 + rows.size() * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
		Calendar now = Calendar.getInstance();
		b.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1)).put((byte) now.get(Calendar.DAY_OF_MONTH));
		b.putInt(rows.size()).putShort((short) (32 + 32 * fields.length + 1)).putShort((short) recordLength).position(32);
		for (int i = 0; i < fields.length; i++) {
			byte[] fieldName = fields[i].getBytes(StandardCharsets.UTF_8);
			b.put(fieldName, 0, Math.min(10, fieldName.length)).position(32 + 32 * i + 11);
			b.put((byte) 'C').position(32 + 32 * i + 16);
			b.put((byte) widths[i]).position(32 + 32 * i + 32);
		}
		b.put((byte) 0x0d);
		for (Object row : rows) {
			b.put((byte) ' ');
			for (int i = 0; i < fields.length; i++) {
				byte[] value = ((String[]) row)[i] == null ? new byte[0] : ((String[]) row)[i].getBytes(StandardCharsets.UTF_8);
				byte[] cell = new byte[widths[i]];
				Arrays.fill(cell, (byte) ' ');
				System.arraycopy(value, 0, cell, 0, Math.min(value.length, cell.length));
				b.put(cell);
			}
		}
		b.put((byte) 0x1a);
		OutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
	}
}
