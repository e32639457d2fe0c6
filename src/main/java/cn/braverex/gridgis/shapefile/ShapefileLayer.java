package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.GeometryCollection;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Polygon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The editable layer of the shapefile store: features are added, deleted and updated in its table
 * and quad tree (FixedShapefileLayer is the read-only one).
 *
 * Its static codec is the binary form of geometries that features are stored in. Little-endian:
 * the geometry type as an int, then for a point x and y as doubles, for a line or ring the point
 * count and the x, y pairs, for a polygon the ring count and the rings, exterior first, and for a
 * multi-geometry the part count and the parts, each in this form.
 */
public class ShapefileLayer extends FixedShapefileLayer {
	public ShapefileLayer(short id, String name, float minScale, float maxScale, boolean visible, boolean editable, IFeatureRenderer renderer) {
		super(id, name, minScale, maxScale, visible, editable, renderer);
	}

	/**
	 * Stores a new feature (values may be null: no attributes) and returns it with its oid, or null.
	 */
	public IFeature addFeature(IGeometry shape, String[] values) {
		return ShapefileManager.getInstance().addFeature(name, shape, values);
	}

	public boolean deleteFeature(IFeature feature) {
		return ShapefileManager.getInstance().deleteFeature(name, feature);
	}

	/**
	 * Writes newFeature's geometry and/or values to oldFeature's row.
	 */
	public boolean updateFeature(IFeature oldFeature, IFeature newFeature, boolean updateShape, boolean updateValues) {
		return ShapefileManager.getInstance().updateFeature(name, oldFeature, newFeature, updateShape, updateValues);
	}

	public float getMinimumScale() {
		return minimumScale;
	}

	public float getMaximumScale() {
		return maximumScale;
	}

	public static byte[] geometryToByteArray(IGeometry geometry) {
		ByteBuffer buffer = ByteBuffer.allocate(size(geometry)).order(ByteOrder.LITTLE_ENDIAN);
		write(buffer, geometry);
		return buffer.array();
	}

	public static IGeometry byteArrayToGeometry(byte[] bytes, int pos) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(pos);
		return read(buffer);
	}

	private static int size(IGeometry g) {
		switch (g.getGeometryType()) {
		case 1:
			return 20;
		case 3:
		case 4:
			return 8 + ((LineString) g).getPoints().length * 8;
		case 5:
			Polygon polygon = (Polygon) g;
			int size = 8 + size(polygon.getExteriorRing());
			for (int i = 0; i < polygon.getNumInteriorRing(); i++)
				size += size(polygon.getInteriorRing(i));
			return size;
		default:
			GeometryCollection collection = (GeometryCollection) g;
			size = 8;
			for (int i = 0; i < collection.getNumGeometries(); i++)
				size += size(collection.getGeometry(i));
			return size;
		}
	}

	private static void write(ByteBuffer buffer, IGeometry g) {
		buffer.putInt(g.getGeometryType());
		switch (g.getGeometryType()) {
		case 1:
			buffer.putDouble(((IPoint) g).getX()).putDouble(((IPoint) g).getY());
			break;
		case 3:
		case 4:
			double[] points = ((LineString) g).getPoints();
			buffer.putInt(points.length / 2);
			for (double d : points)
				buffer.putDouble(d);
			break;
		case 5:
			Polygon polygon = (Polygon) g;
			buffer.putInt(1 + polygon.getNumInteriorRing());
			write(buffer, polygon.getExteriorRing());
			for (int i = 0; i < polygon.getNumInteriorRing(); i++)
				write(buffer, polygon.getInteriorRing(i));
			break;
		default:
			GeometryCollection collection = (GeometryCollection) g;
			buffer.putInt(collection.getNumGeometries());
			for (int i = 0; i < collection.getNumGeometries(); i++)
				write(buffer, collection.getGeometry(i));
		}
	}

	private static IGeometry read(ByteBuffer buffer) {
		int type = buffer.getInt();
		if (type == 1)
			return new cn.braverex.gridgis.geometry.Point(buffer.getDouble(), buffer.getDouble());
		int count = buffer.getInt();
		switch (type) {
		case 3:
		case 4:
			double[] points = new double[count * 2];
			for (int i = 0; i < points.length; i++)
				points[i] = buffer.getDouble();
			return type == 3 ? new LineString(points) : new LinearRing(points);
		case 5:
			final ILinearRing[] rings = new ILinearRing[count];
			for (int i = 0; i < count; i++)
				rings[i] = (ILinearRing) read(buffer);
			return new Polygon(rings[0]) {
				{
					if (rings.length > 1) {
						interiorRings = new ILinearRing[rings.length - 1];
						System.arraycopy(rings, 1, interiorRings, 0, interiorRings.length);
					}
				}
			};
		default:
			GeometryCollection collection = type == 8 ? new MultiPoint(count, null)
					: type == 12 ? new MultiLineString(count, null) : new MultiPolygon(count, null);
			for (int i = 0; i < count; i++)
				collection.setGeometry(i, read(buffer));
			return collection;
		}
	}
}
