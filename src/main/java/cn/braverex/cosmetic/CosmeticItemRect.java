/*
 * Represents a rectangle, optionally with rounded corners, placed relative to its parent's anchor
 * point. Its envelope is kept in step with x, y, x + width and y + height whenever position or
 * size changes. draw fills the rectangle or strokes it with the item's cap, join and dash
 * settings. getControlPoint gives its four corners on screen; hitTest closes them into a ring, and
 * setControlPoint drags one corner at a time. fromBinary and toBinary share one byte layout, and
 * fromBinary returns its length so a caller can step to the next record.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.SVGRect;

import static cn.braverex.gridgis.util.Converter.bytesToFloatLittleEndian;
import static cn.braverex.gridgis.util.Converter.bytesToIntLittleEndian;
import static cn.braverex.gridgis.util.Converter.floatToBytes;
import static cn.braverex.gridgis.util.Converter.intToBytes;

import java.io.ByteArrayOutputStream;

public class CosmeticItemRect extends CosmeticItem {
	/** 宽、高、椭圆圆角的半长轴、半短轴， */
	private float width, height, rx, ry;
	/** 笔型（0--实心；1--空心）、颜色 */
	private int paintType, color;
	/** 线宽、起始符号、连接符号、点化 */
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;
	private float[] dash;
	/**
	 * Built from dash with phase 1 and used only in stroke mode, so it must be rebuilt whenever
	 * dash changes, as setDash and fromBinary do.
	 */
	private DashPathEffect dashEffect;
	/** 控制点坐标数组 */
	private double[] corners = new double[8];
	
	/**
	 * 构造函数
	 */
	public CosmeticItemRect() {
		// Geometry and style stay at Java defaults (zero, null) until fromBinary or the setters
		// fill them.
		super(0, 0);
		type = 0;
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param x
	 *            屏幕坐标
	 * @param y
	 *            屏幕坐标
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param h
	 *            左右圆弧长度的一半
	 * @param v
	 *            上下圆弧长度的一半
	 * @param paintType
	 *            笔型（0--实心；1--空心）
	 * @param color
	 *            颜色
	 * @param strokeWidth
	 *            线宽
	 * @param strokeCap
	 *            起始点
	 * @param strokeJoin
	 *            连接点
	 * @param dash
	 *            点
	 */
	public CosmeticItemRect(float x, float y, float width, float height,
			float h, float v, int paintType, int color, float strokeWidth,
			Cap strokeCap, Join strokeJoin, float[] dash) {
		super(x, y);
		type = 0;
		this.width = width;
		this.height = height;
		this.rx = h;
		this.ry = v;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null) {
			dashEffect = new DashPathEffect(dash, 1);
		}
		// The envelope uses the same anchor-relative coordinates as x and y, not screen
		// coordinates.
		envelope.putCoords(x, y, x + width, y + height);
	}
	
	/**
	 * 构造函数。
	 * 
	 * @param rect
	 *            SVG矩形
	 */
	public CosmeticItemRect(SVGRect rect) {
		this(rect.x, rect.y, rect.width, rect.height, rect.rx, rect.ry,
				rect.paintType, rect.color, rect.strokeWidth, rect.strokeCap,
				rect.strokeJoin, rect.dash);
	}
	
	@Override
	public void draw(IDisplay display) {
		// paintType 0 fills the rectangle; any other value strokes it.
		if (paintType == 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			// With both radii zero a plain rectangle is drawn; if only one radius is non-zero it
			// is used for both axes, so rx 6 with ry 0 gives 6 by 6 corners.
			if (rx == 0 && ry == 0)
				display.getCanvas().drawRect(x, y, x + width, y + height, paint);
			else
				display.getCanvas().drawRoundRect(
						new RectF(x, y, x + width, y + height),
						rx != 0 ? rx : ry, ry != 0 ? ry : rx, paint);
		} else {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			// Without a dash the stroke is solid, because the end of this branch clears the path
			// effect after each stroked draw.
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			if (rx == 0 && ry == 0)
				display.getCanvas().drawRect(x, y, x + width, y + height, paint);
			else
				display.getCanvas().drawRoundRect(
						new RectF(x, y, x + width, y + height),
						rx != 0 ? rx : ry, ry != 0 ? ry : rx, paint);
			// Restores cap, join and path effect so the next use of paint does not inherit this
			// item's stroke style.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Join.BEVEL);
			paint.setPathEffect(null);
		}
	}

	@Override
	public int fromBinary(byte[] bytes, int index) {
		// Layout in order: envelope, then x, y, width and height as 4-byte floats (32 bytes), a
		// paint-type byte, a 4-byte color, a 4-byte stroke width, cap and join bytes, a dash-count
		// byte, then 4 bytes per dash value. The record carries no corner radii.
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
		width = bytesToFloatLittleEndian(bytes, index);
		index += 4;
		height = bytesToFloatLittleEndian(bytes, index);
		index += 4;
		paintType = bytes[index];
		index += 1;
		color = bytesToIntLittleEndian(bytes, index);
		index += 4;
		strokeWidth = bytesToFloatLittleEndian(bytes, index);
		index += 4;
		// Codes 0, 1 and 2 map to BUTT, ROUND and SQUARE; any other code leaves strokeCap
		// unchanged.
		switch (bytes[index]) {
		case 0:
			strokeCap = Cap.BUTT;
			break;
		case 1:
			strokeCap = Cap.ROUND;
			break;
		case 2:
			strokeCap = Cap.SQUARE;
			break;
		}
		index += 1;
		// Codes 0, 1 and 2 map to BEVEL, MITER and ROUND; any other code leaves strokeJoin
		// unchanged.
		switch (bytes[index]) {
		case 0:
			strokeJoin = Join.BEVEL;
			break;
		case 1:
			strokeJoin = Join.MITER;
			break;
		case 2:
			strokeJoin = Join.ROUND;
			break;
		}
		index += 1;
		length = bytes[index];
		index += 1;
		// A count of zero leaves dash and dashEffect as they were rather than clearing them.
		if (length > 0) {
			dash = new float[length];
			for (int i = 0; i < length; i++) {
				dash[i] = bytesToFloatLittleEndian(bytes, index);
				index += 4;
			}
			dashEffect = new DashPathEffect(dash, 1);
		}
		
		// The fixed part is 44 bytes; for example, two dash values give 44 + 8 = 52.
		return 44 + (length << 2);
	}

	/** 颜色 */
	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation transformation) {
		// point receives the screen position of the parent's anchor, which offsets the
		// item-relative x and y.
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		float left = (float)(x + point.getX());
		float top = (float)(y + point.getY());
		// Corners run clockwise from top-left as x, y pairs; for example, anchor (100, 50) with x
		// 10, y 20, width 30, height 40 gives (110, 70), (140, 70), (140, 110), (110, 110).
		corners[0] = left;
		corners[1] = top;
		corners[2] = left + width;
		corners[3] = top;
		corners[4] = left + width;
		corners[5] = top + height;
		corners[6] = left;
		corners[7] = top + height;
		return corners;
	}
	
	/**
	 * 虚线样式
	 * 
	 * @return
	 *            虚线样式
	 */
	public float[] getDash() {
		return dash;
	}
	
	/** 高度 */
	public float getHeight() {
		return height;
	}
	
	/** 笔型（0--实心；1--空心） */
	public int getPaintType() {
		return paintType;
	}
	
	/** 左右圆弧长度的一半 */
	public float getRx() {
		return rx;
	}
	
	/** 上下圆弧长度的一半 */
	public float getRy() {
		return ry;
	}
	
	/**
	 * 起始点
	 * 
	 * @return
	 *            起始点
	 */
	public Cap getStrokeCap() {
		return strokeCap;
	}
	
	/**
	 * 连接点
	 * 
	 * @return
	 *            连接点
	 */
	public Join getStrokeJoin() {
		return strokeJoin;
	}
	
	/**
	 * 线宽
	 * 
	 * @return
	 *            线宽
	 */
	public float getStrokeWidth() {
		return strokeWidth;
	}
	
	/**
	 * 宽度
	 * 
	 * @return
	 *            宽度
	 */
	public float getWidth() {
		return width;
	}
	
	@Override
	public double hitTest(IDisplayTransformation transformation, float x, float y) {
		// Refreshes corners, then reuses point, which held the anchor, for the query position in
		// the same screen frame.
		getControlPoint(transformation);
		point.setX(x);
		point.setY(y);
		double[] pnts = new double[10];
		System.arraycopy(corners, 0, pnts, 0, 8);
		// Repeating the first corner closes the outline, so the edge from bottom-left back to
		// top-left is included.
		pnts[8] = pnts[0];
		pnts[9] = pnts[1];
		LineString ls = new LineString(pnts);
		// The result is what Arithmetic.GetNearest returns for the query point against this closed
		// ring.
		return Arithmetic.GetNearest(point, ls);
	}

	@Override
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
		// setPosition rewrites the envelope to follow the new origin.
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
		// Subtracts the anchor's screen position, turning the dragged screen point into
		// item-relative coordinates.
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		x -= (float) point.getX();
		y -= (float) point.getY();
		// Indexes follow getControlPoint's order (0 top-left, 1 top-right, 2 bottom-right, 3
		// bottom-left), and each case keeps the opposite corner fixed.
		switch (index) {
		case 0:
			double dx, dy;
			// For example, x 10, y 20, width 30, height 40 dragged to (15, 22) gives dx 5, dy 2,
			// width 25, height 38, and the bottom-right corner stays at (40, 60).
			dx = x - this.x;
			dy = y - this.y;
			this.x = x;
			this.y = y;
			width -= dx;
			height -= dy;
			break;
		case 1:
			height -= y - this.y;
			this.y = y;
			width = x - this.x;
			break;
		case 2:
			width = x - this.x;
			height = y - this.y;
			break;
		case 3:
			width -= x - this.x;
			this.x = x;
			height = y - this.y;
			break;
		// Any other index changes no geometry, but the envelope is still rewritten below.
		default:
			break;
		}
		// Keeps the envelope matched to the edited box.
		envelope.putCoords(this.x, this.y, this.x + width, this.y + height);
	}
	
	/**
	 * 设置虚线样式
	 * 
	 * @param d
	 *            虚线样式
	 */
	public void setDash(float[] d) {
		dash = d;
		// A null array removes the dash effect, so stroking becomes solid.
		if (d != null)
			dashEffect = new DashPathEffect(d, 1);
		else
			dashEffect = null;
	}
	
	/**
	 * 设置高度
	 * 
	 * @param h
	 *            高度
	 */
	public void setHeight(float h) {
		height = h;
		// The envelope is recomputed from the current x, y and width.
		envelope.putCoords(x, y, x + width, y + h);
	}
	
	/**
	 * 设置笔型（0--实心；1--空心）
	 * 
	 * @param type
	 *            笔型（0--实心；1--空心）
	 */
	public void setPaintType(int type) {
		this.paintType = type;
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The envelope follows the new origin with unchanged width and height.
		envelope.putCoords(x, y, x + width, y + height);
	}
	
	/**
	 * 设置左右圆弧长度的一半
	 * 
	 * @param h
	 *            左右圆弧长度的一半
	 */
	public void setRx(float h) {
		// The radii are read only by draw, so the envelope needs no update.
		this.rx = h;
	}
	
	/**
	 * 设置上下圆弧长度的一半
	 * 
	 * @param v
	 *            上下圆弧长度的一半
	 */
	public void setRy(float v) {
		this.ry = v;
	}
	
	/**
	 * 设置起始点
	 * 
	 * @param cap
	 *            起始点
	 */
	public void setStrokeCap(Cap cap) {
		strokeCap = cap;
	}
	
	/**
	 * 设置连接点
	 * 
	 * @param join
	 *            连接点
	 */
	public void setStrokeJoin(Join join) {
		strokeJoin = join;
	}
	
	/**
	 * 设置线宽
	 * 
	 * @param width
	 *            线宽
	 */
	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}
	
	/**
	 * 设置宽度
	 * 
	 * @param w
	 *            宽度
	 */
	public void setWidth(float w) {
		width = w;
		// The envelope is recomputed from the current x, y and height.
		envelope.putCoords(x, y, x + w, y + height);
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
			output.write(floatToBytes(width));
			output.write(floatToBytes(height));
			// write(int) keeps only the low 8 bits, matching the single paint-type byte that
			// fromBinary reads.
			output.write(paintType);
			output.write(intToBytes(color));
			output.write(floatToBytes(strokeWidth));
			// These are the inverse of fromBinary's codes; any other cap, including null, is
			// written as 0.
			int cap = 0;
			if (strokeCap == Cap.ROUND)
				cap = 1;
			else if (strokeCap == Cap.SQUARE)
				cap = 2;
			// Any other join, including null, is written as 0.
			int join = 0;
			if (strokeJoin == Join.MITER)
				join = 1;
			else if (strokeJoin == Join.ROUND)
				join = 2;
			output.write(cap);
			output.write(join);
			if (dash != null) {
				// The count is one byte, so only the low 8 bits of the length are written.
				output.write(dash.length);
				for (int i = 0; i < dash.length; i++) {
					output.write(floatToBytes(dash[i]));
				}
			} else {
				// A null dash is stored as count 0 with no values.
				output.write(0);
			}
			return output.toByteArray();
		} catch (Exception e) {
			// On any exception the stack trace is printed and null is returned instead of a
			// partial record.
			e.printStackTrace();
		}
		return null;
	}
}
