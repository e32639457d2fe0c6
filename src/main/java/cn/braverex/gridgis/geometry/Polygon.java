/*
 * A polygon made of one exterior ring and an optional array of holes. It keeps a box of its own:
 * recalcEnvelope builds it from the exterior ring, and getEnvelope falls back to that ring when
 * none is kept. offset moves every ring and the kept box together. Clone copies each ring, so the
 * copy can be moved apart from this polygon.
 */
package cn.braverex.gridgis.geometry;

public class Polygon extends Geometry implements IPolygon {
	protected ILinearRing exteriorRing;
	/** The holes; null when there are none. */
	protected ILinearRing[] interiorRings;

	protected Polygon() {
	}

	public Polygon(ILinearRing exterior) {
		exteriorRing = exterior;
	}

	public ILinearRing getExteriorRing() {
		return exteriorRing;
	}

	public int getNumInteriorRing() {
		return interiorRings == null ? 0 : interiorRings.length;
	}

	public ILinearRing getInteriorRing(int i) {
		return interiorRings[i];
	}

	public void setExteriorRing(ILinearRing exteriorRing) {
		this.exteriorRing = exteriorRing;
		// Drops the kept box so it cannot describe the old ring.
		envelope = null;
	}

	/**
	 * Replaces the hole ringNo.
	 */
	public void setInteriorRing(int ringNo, ILinearRing interiorRing) {
		// ringNo must name an existing hole; the array is never grown here.
		interiorRings[ringNo] = interiorRing;
	}

	public int getGeometryType() {
		return 5;
	}

	/**
	 * Falls back to the exterior ring's box when the polygon keeps none of its own (a polygon
	 * over a native handle).
	 */
	@Override
	public IEnvelope getEnvelope() {
		IEnvelope env = super.getEnvelope();
		return env != null ? env : exteriorRing.getEnvelope();
	}

	public void recalcEnvelope() {
		exteriorRing.recalcEnvelope();
		IEnvelope ringEnvelope = exteriorRing.getEnvelope();
		if (ringEnvelope == null) {
			envelope = null;
			return;
		}
		// A separate box, because offset below moves this box on its own.
		envelope = new Envelope();
		envelope.putCoords(ringEnvelope);
	}

	public void offset(double dx, double dy) {
		exteriorRing.offset(dx, dy);
		for (int i = 0; i < getNumInteriorRing(); i++) {
			interiorRings[i].offset(dx, dy);
		}
		if (envelope != null)
			envelope.offset(dx, dy);
	}

	@Override
	public Object Clone() {
		Polygon copy = (Polygon) super.Clone();
		// Every ring must implement IClone.
		copy.exteriorRing = (ILinearRing) ((IClone) exteriorRing).Clone();
		if (interiorRings != null) {
			copy.interiorRings = new ILinearRing[interiorRings.length];
			for (int i = 0; i < interiorRings.length; i++) {
				copy.interiorRings[i] = (ILinearRing) ((IClone) interiorRings[i]).Clone();
			}
		}
		return copy;
	}
}
