package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/**
 * Markers along a line: the first offset pixels from its start, then every interval pixels.
 */
public class MarkerLineSymbol extends LineSymbol {
	private ISymbol marker;
	private double interval;
	private double offset;
	private boolean rotateMarker;

	/**
	 * marker: a marker, picture marker or multi-layer symbol of markers; rotateMarker turns it
	 * along the line.
	 */
	public MarkerLineSymbol(ISymbol marker, double interval, double offset, boolean rotateMarker) {
		super(1, 0);
		this.marker = marker;
		this.interval = interval;
		this.offset = offset;
		this.rotateMarker = rotateMarker;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPolyline(geometry, this);
	}

	public ISymbol getMarker() {
		return marker;
	}

	public double getInterval() {
		return interval;
	}

	public double getOffset() {
		return offset;
	}

	public boolean getRotateMarker() {
		return rotateMarker;
	}
}
