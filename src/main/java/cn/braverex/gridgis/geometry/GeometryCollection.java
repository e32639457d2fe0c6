/*
 * Base for multi-geometries that hold their parts in a fixed-size array. The envelope is cached:
 * setGeometry clears it, offset moves the parts and any cached box together, and recalcEnvelope
 * rebuilds it from the parts. Clone copies each non-null part through IClone.
 */
package cn.braverex.gridgis.geometry;

/**
 * The parts of a multi-geometry.
 */
public abstract class GeometryCollection extends Geometry {
	protected IGeometry[] geometries;

	/**
	 * Allocates count parts that setGeometry fills. env is the envelope, if known.
	 */
	protected GeometryCollection(int count, IEnvelope env) {
		geometries = new IGeometry[count];
		envelope = env;
	}

	public int getNumGeometries() {
		return geometries.length;
	}

	public IGeometry getGeometry(int i) {
		return geometries[i];
	}

	public void setGeometry(int i, IGeometry geometry) {
		geometries[i] = geometry;
		envelope = null;
	}

	/**
	 * The box over the parts; a point part counts with its coordinates.
	 */
	public void recalcEnvelope() {
		Envelope env = null;
		for (IGeometry part : geometries) {
			if (part == null)
				continue;
			IEnvelope partEnvelope = part.getEnvelope();
			// A point has no envelope, so a part without one is cast to IPoint and turned into a
			// zero-size box; this assumes every such part is a point.
			if (partEnvelope == null) {
				IPoint p = (IPoint) part;
				partEnvelope = new Envelope(p.getX(), p.getX(), p.getY(), p.getY());
			}
			if (env == null) {
				env = new Envelope();
				env.putCoords(partEnvelope);
			} else {
				env.union(partEnvelope);
			}
		}
		// Stays null when the array is empty or every part is null.
		envelope = env;
	}

	public void offset(double dx, double dy) {
		for (IGeometry part : geometries) {
			if (part != null)
				part.offset(dx, dy);
		}
		if (envelope != null)
			envelope.offset(dx, dy);
	}

	@Override
	public Object Clone() {
		GeometryCollection copy = (GeometryCollection) super.Clone();
		copy.geometries = new IGeometry[geometries.length];
		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null)
				copy.geometries[i] = (IGeometry) ((IClone) geometries[i]).Clone();
		}
		return copy;
	}
}
