package cn.braverex.gridgis.geometry;

public class Polygon {
	protected LinearRing exteriorRing;

	public Polygon(LinearRing exterior) {
		exteriorRing = exterior;
	}

	public LinearRing getExteriorRing() {
		return exteriorRing;
	}
}
