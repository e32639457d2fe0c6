/*
 * Plain stroke symbol holding a width and a colour. Its draw sends it to the ILineSymbol overload
 * of DrawPolyline, so subclasses that need their own overload override draw.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

public class LineSymbol implements ILineSymbol {
	protected float width;
	protected int color;

	public LineSymbol(float width, int color) {
		this.width = width;
		this.color = color;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPolyline(geometry, this);
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
