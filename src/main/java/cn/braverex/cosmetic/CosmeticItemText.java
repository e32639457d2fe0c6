/*
 * Represents a single-line text label whose baseline starts at x, y relative to the parent's
 * anchor. Its envelope is estimated from glyph widths measured at the current text size. Changing
 * position, size or text re-measures with the paint and rewrites the envelope, and draw sets color
 * and size on the paint before every draw. hitTest is a box test against that envelope, and the
 * start point is the only control point. toBinary and fromBinary share one byte layout, and
 * fromBinary returns its length.
 */
package cn.braverex.cosmetic;

import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.util.SVGText;

import static cn.braverex.gridgis.util.Converter.bytesToFloatLittleEndian;
import static cn.braverex.gridgis.util.Converter.bytesToIntLittleEndian;
import static cn.braverex.gridgis.util.Converter.bytesToShortLittleEndian;
import static cn.braverex.gridgis.util.Converter.floatToBytes;
import static cn.braverex.gridgis.util.Converter.intToBytes;
import static cn.braverex.gridgis.util.Converter.shortToBytes;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class CosmeticItemText extends CosmeticItem {
	private float size;
	private int color;
	private String text;
	/**
	 * Reused by every getControlPoint call, so an array returned earlier is overwritten by the
	 * next call.
	 */
	private double[] controlCoords = new double[2];
	
	public CosmeticItemText() {
		super(0, 0);
		// Text and size stay at Java defaults until fromBinary or the setters fill them.
		type = 5;
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param text
	 *            文本
	 * @param color
	 *            颜色
	 * @param size
	 *            尺寸
	 */
	public CosmeticItemText(float x, float y, String text, int color,
			float size) {
		super(x, y);
		type = 5;
		this.text = text;
		this.color = color;
		this.size = size;
		
		// The text size must be set before measureText so the envelope matches the drawn size; the
		// width of one CJK character stands in for the height of the text above the baseline y.
		paint.setTextSize(size);
		envelope.putCoords(x, y - paint.measureText("国"), x
				+ paint.measureText(text), y);
	}
	
	/**
	 * 构造函数。
	 *
	 */
	public CosmeticItemText(SVGText txt) {
		this(txt.x, txt.y, txt.text, txt.color, txt.fontSize);
	}
	
	@Override
	public void draw(IDisplay display) {
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size);
		// The baseline is raised by an eighth of the size, for example 4 units at size 32.
		display.getCanvas().drawText(text, x, y - size / 8, paint);
	}
	
	@Override
	public int fromBinary(byte[] bytes, int index) {
		int length;
		envelope.setXMin(bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setYMin(bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setXMax(bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setYMax(bytesToFloatLittleEndian(bytes, index));
		index += 4;
        
		x = bytesToFloatLittleEndian(bytes, index);
		index += 4;
		y = bytesToFloatLittleEndian(bytes, index);
		index += 4;
		// The length counts UTF-8 bytes, not characters; for example, two CJK characters take 6
		// bytes.
		length = bytesToShortLittleEndian(bytes, index);
		index += 2;
		// UTF-8 is a charset every Java platform must support, so the catch does not run in
		// practice.
		try {
			text = new String(bytes, index, length, "utf-8");
			index += length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		color = bytesToIntLittleEndian(bytes, index);
		index += 4;
		size = bytesToFloatLittleEndian(bytes, index);
		// Sets the paint size so later measureText calls in the setters match; the envelope comes
		// from the record and is not re-measured.
		paint.setTextSize(size);
		// 24 bytes of floats, a 2-byte length, the text, a 4-byte color and a 4-byte size make 34
		// + length, for example 37 for a 3-byte text.
		return 34 + length;
	}

	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation transformation) {
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		// The baseline start point in screen coordinates, found by offsetting x and y by the
		// anchor's screen position.
		controlCoords[0] = x + point.getX();
		controlCoords[1] = y + point.getY();
		return controlCoords;
	}
	
	/**
	 * 尺寸
	 * 
	 * @return
	 *            尺寸
	 */
	public float getSize() {
		return size;
	}
	
	@Override
	public double hitTest(IDisplayTransformation transformation, float x, float y) {
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		// Moves the query into the same anchor-relative frame as the envelope.
		x -= (float) point.getX();
		y -= (float) point.getY();
		// The inequalities are strict, so a point on an edge misses. The method returns a fixed 0
		// for a hit or 10000 for a miss, not a distance.
		if (envelope.getXMin() < x && x < envelope.getXMax()
				&& envelope.getYMin() < y && y < envelope.getYMax())
			return 0;
		return 10000;
	}
	
	@Override
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
		setPosition(x, y);
	}
	
	/**
	 * 设置颜色
	 * 
	 * @param color
	 *            颜色值
	 */
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setControlPoint(IDisplayTransformation transformation,
			int index, float x, float y) {
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		// index is ignored: the single control point moves the whole label so its baseline start
		// lands on the dragged point.
		x -= (float) point.getX();
		y -= (float) point.getY();
		setPosition(x, y);
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// Re-measuring needs the item's size on the paint, since draw or other items may have
		// changed it.
		paint.setTextSize(size);
		envelope.putCoords(x, y - paint.measureText("国"), x
				+ paint.measureText(text), y);
	}
	
	/**
	 * 设置尺寸
	 * 
	 * @param size
	 *            尺寸
	 */
	public void setSize(float size) {
		this.size = size;
		// The envelope grows or shrinks with the new size, keeping the baseline start fixed.
		paint.setTextSize(size);
		envelope.putCoords(x, y - paint.measureText("国"), x
				+ paint.measureText(text), y);
	}
	
	/**
	 * 设置文本内容
	 * 
	 * @param text
	 *            文本内容
	 */
	public void setText(String text) {
		this.text = text;
		// Re-measures so the envelope width follows the new text.
		paint.setTextSize(size);
		envelope.putCoords(x, y - paint.measureText("国"), x
				+ paint.measureText(text), y);
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			output.write(floatToBytes((float) envelope.getXMin()));
			output.write(floatToBytes((float) envelope.getYMin()));
			output.write(floatToBytes((float) envelope.getXMax()));
			output.write(floatToBytes((float) envelope.getYMax()));

			output.write(floatToBytes(x));
			output.write(floatToBytes(y));
			byte[] textBytes = text.getBytes("utf-8");
			// The byte count is written as a 2-byte short, matching what fromBinary reads.
			output.write(shortToBytes((short) textBytes.length));
			output.write(textBytes);
			output.write(intToBytes(color));
			output.write(floatToBytes(size));
			return output.toByteArray();
		} catch (Exception e) {
			// Any exception, including a NullPointerException when text is null, prints the stack
			// trace and makes the method return null.
			e.printStackTrace();
		}
		return null;
	}
}
