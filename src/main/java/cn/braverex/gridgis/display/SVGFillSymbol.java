/*
 * Fill symbol that paints a repeated SVG pattern with an optional outline. It overrides draw so
 * that DrawPolygon gets the SVGFillSymbol overload rather than the IFillSymbol one.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.SVGImage;

/**
 * Fills with the SVG image as a repeated pattern.
 */
public class SVGFillSymbol extends FillSymbol {
	private SVGImage image;

	public SVGFillSymbol(SVGImage image, ILineSymbol outline) {
		super(0, outline);
		this.image = image;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPolygon(geometry, this);
	}

	public SVGImage getSVGImage() {
		return image;
	}
}
