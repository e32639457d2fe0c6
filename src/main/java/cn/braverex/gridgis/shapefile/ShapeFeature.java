package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

/**
 * A feature read from a layer table: it keeps the geometry blob and the row's box, and decodes the
 * geometry on first use.
 */
class ShapeFeature extends Feature {
	byte[] shape;
	private IEnvelope envelope;

	ShapeFeature(IGeometry geometry, String name, int oid, byte[] shape, IEnvelope envelope) {
		super(geometry, name, oid);
		this.shape = shape;
		this.envelope = envelope;
	}

	@Override
	public IGeometry getShape() {
		if (geometry == null && shape != null)
			geometry = ShapefileLayer.byteArrayToGeometry(shape, 0);
		return geometry;
	}

	/**
	 * The row's box, without decoding the geometry.
	 */
	@Override
	public IEnvelope getExtent() {
		return envelope;
	}

	/**
	 * Feature copies and serialises its geometry field, so it is decoded first.
	 */
	@Override
	public IFeature clone(boolean cloneGeometry, boolean cloneAttributes) {
		getShape();
		return super.clone(cloneGeometry, cloneAttributes);
	}

	@Override
	public byte[] toBinary() {
		getShape();
		return super.toBinary();
	}
}
