package cn.braverex.gridgis.geometry;

/**
 * Base of the geometries: holds the bounding box, computed on first request.
 */
public abstract class Geometry implements IGeometry, IClone, Cloneable {
	protected IEnvelope envelope;

	public IEnvelope getEnvelope() {
		if (envelope == null)
			recalcEnvelope();
		return envelope;
	}

	/**
	 * A field-by-field copy without the envelope; subclasses copy their arrays.
	 */
	public Object Clone() {
		try {
			Geometry copy = (Geometry) clone();
			copy.envelope = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
