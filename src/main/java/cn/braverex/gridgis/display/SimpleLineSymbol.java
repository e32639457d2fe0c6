/*
 * Line symbol with a style code and a second colour, both fixed at construction. Its draw goes to
 * DrawSimpleline instead of the DrawPolyline that LineSymbol uses.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

public class SimpleLineSymbol extends LineSymbol implements ISimpleLineSymbol {
	private int style;
	private int color2;

	public SimpleLineSymbol(float width, int color, int style, int color2) {
		super(width, color);
		this.style = style;
		this.color2 = color2;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawSimpleline(geometry, this);
	}

	public int getStyle() {
		return style;
	}

	public int getColor2() {
		return color2;
	}
}
