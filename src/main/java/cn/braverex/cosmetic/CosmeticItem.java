package cn.braverex.cosmetic;

import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

/**
 * An annotation around its parent's anchor point. x, y and the envelope are screen units relative
 * to the anchor's screen position, and draw paints at those local coordinates, so the canvas is
 * moved to the anchor before. Type codes: 0 rectangle, 1 line, 4 path, 5 text.
 */
public abstract class CosmeticItem {
	/** Shared by all items; each sets what it draws with. */
	protected static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Envelope envelope = new Envelope();
	/** Scratch point for screen positions. */
	protected Point point = new Point();
	protected CosmeticElement parent;
	protected float x, y;
	protected int type;

	public CosmeticItem(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public abstract void draw(IDisplay display);

	/**
	 * Reads the item's record at offset and returns the bytes read.
	 */
	public abstract int fromBinary(byte[] bytes, int offset);

	/**
	 * The item's record (little-endian, without the type code), or null when writing fails.
	 */
	public abstract byte[] toBinary();

	/**
	 * The screen positions of the item's handles as x, y pairs.
	 */
	public abstract double[] getControlPoint(IDisplayTransformation transformation);

	/**
	 * The distance in pixels from the screen point (x, y) to the item.
	 */
	public abstract double hitTest(IDisplayTransformation transformation, float x, float y);

	public abstract void move(float dx, float dy);

	/**
	 * Drags handle index to the screen point (x, y).
	 */
	public abstract void setControlPoint(IDisplayTransformation transformation, int index, float x, float y);

	/**
	 * Anchors the item to the element it is drawn around.
	 */
	public void setParent(CosmeticElement parent) {
		this.parent = parent;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
}
