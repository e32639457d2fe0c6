/*
 * Holds a fill colour and an outline line symbol; draw passes the geometry and this symbol to the
 * display's DrawPolygon.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

public class FillSymbol implements IFillSymbol {
	protected int color;
	protected ILineSymbol outline;

	public FillSymbol(int color, ILineSymbol outline) {
		this.color = color;
		this.outline = outline;
	}

	/**
	 * Any geometry goes to DrawPolygon, whatever its kind.
	 */
	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPolygon(geometry, this);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public ILineSymbol getOutline() {
		return outline;
	}
}
