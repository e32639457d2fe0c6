/*
 * Point symbol holding a size, angle, colour and pixel offsets, whose draw hands it to DrawPoint.
 * Only the size, angle and colour can change after construction; the offsets are fixed.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/**
 * A filled circle of diameter size.
 */
public class MarkerSymbol implements IMarkerSymbol {
	protected float size;
	protected float angle;
	protected int color;
	protected float xOffset;
	protected float yOffset;

	public MarkerSymbol(float size, float angle, int color, float xOffset, float yOffset) {
		this.size = size;
		this.angle = angle;
		this.color = color;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawPoint(geometry, this);
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * PictureMarkerSymbol overrides this to rebuild its picture, so a subclass must call through
	 * super to keep angle in step.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getXOffset() {
		return xOffset;
	}

	public float getYOffset() {
		return yOffset;
	}
}
