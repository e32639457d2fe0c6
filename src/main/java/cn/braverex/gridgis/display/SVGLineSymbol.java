package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.LineStyle;

/**
 * Strokes drawn one over the other. Strokes of the original colour take the symbol's current
 * colour.
 */
public class SVGLineSymbol extends LineSymbol {
	private LineStyle[] lineStyles;
	private int originalColor;

	public SVGLineSymbol(LineStyle[] lineStyles, int originalColor) {
		super(0, originalColor);
		this.lineStyles = lineStyles;
		this.originalColor = originalColor;
		for (LineStyle style : lineStyles)
			width = Math.max(width, style.width);
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPolyline(geometry, this);
	}

	public LineStyle[] getLineStyles() {
		return lineStyles;
	}

	public int getOriginalColor() {
		return originalColor;
	}
}
