/*
 * A path-shaped cosmetic item that draws a segment path either filled or stroked, and converts
 * itself to and from a little-endian binary record. Its CosmeticPath comes from an SVGPath through
 * importPath, or from bytes through fromBinary. Each edit (move, setControlPoint, setPosition)
 * calls makePath again so draw uses the new geometry. getControlPoint fills the controlPoints and
 * pointIndices arrays, which hitTest reads and setControlPoint writes into. setControlPoint
 * therefore needs an earlier getControlPoint call so the array exists and is large enough.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGControlPoint;
import cn.braverex.gridgis.util.SVGPath;

import java.io.ByteArrayOutputStream;

public class CosmeticItemPath extends CosmeticItem {
	private CosmeticPath path;
	/**
	 * draw fills only when this is 0 and strokes for every other value.
	 */
	private int paintType;// 0 for fill, 1 for stroke
	private int color;
	private float strokeWidth;
	private Paint.Cap strokeCap;
	private Paint.Join strokeJoin;
	private float[] dash;
	/**
	 * Built from dash with a phase of 1.0 by the constructor, setDash and fromBinary, so it
	 * changes whenever dash is replaced through them.
	 */
	private DashPathEffect dashEffect;

	/**
	 * Flattened x,y pairs, with control point j at [2j] and [2j+1]; pointIndices[j] holds the
	 * index of the segment it came from. For segments M, Z, L this gives pointIndices {0, 2}.
	 */
	private double[] controlPoints;
	private int[] pointIndices;

	public CosmeticItemPath() {
		super(0, 0);
		this.type = 4;
	}

	public CosmeticItemPath(float x, float y, CosmeticPath path, int paintType,
			int color, float strokeWidth, Cap strokeCap, Join strokeJoin,
			float[] dash) {
		super(x, y);
		this.type = 4;
		this.path = path;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1.0f);
	}

	public CosmeticItemPath(SVGPath path) {
		this(0, 0, null, path.paintType, path.color, path.strokeWidth,
				path.strokeCap, path.strokeJoin, path.dash);
		// The delegated constructor stores a null path, and this call replaces it with segments
		// converted from the SVG points.
		importPath(path);
		this.type = 4;
	}

	@Override
	public void draw(IDisplay display) {
		if (paintType == 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);
		} else {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			// A null dash leaves the paint's current effect in place rather than clearing it.
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);

			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);

			// Restores cap, join and effect on the paint after stroking, so the next stroke starts
			// from BUTT, BEVEL and no dash.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Join.BEVEL);
			paint.setPathEffect(null);
		}
	}

	@Override
	public int fromBinary(byte[] buf, int offset) {
		int pos = offset;
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buf, pos));
		pos += 4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buf, pos));
		pos += 4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buf, pos));
		pos += 4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buf, pos));
		pos += 4;

		x = Converter.bytesToFloatLittleEndian(buf, pos);
		pos += 4;
		y = Converter.bytesToFloatLittleEndian(buf, pos);
		pos += 4;

		path = new CosmeticPath();
		pos += path.fromBinary(buf, pos);
		// The path receives the stored envelope before makePath builds the drawable path.
		path.setEnvelope(envelope);
		path.makePath();

		paintType = buf[pos++];

		color = Converter.bytesToIntLittleEndian(buf, pos);
		pos += 4;

		strokeWidth = Converter.bytesToFloatLittleEndian(buf, pos);
		pos += 4;

		int cnt, idx;
		// A code other than 0, 1 or 2 leaves strokeCap unchanged; the join switch below behaves
		// the same way.
		switch (buf[pos++]) {
		case 0:
			strokeCap = Paint.Cap.BUTT;
			break;
		case 1:
			strokeCap = Paint.Cap.ROUND;
			break;
		case 2:
			strokeCap = Paint.Cap.SQUARE;
			break;
		}

		switch (buf[pos++]) {
		case 0:
			strokeJoin = Paint.Join.BEVEL;
			break;
		case 1:
			strokeJoin = Paint.Join.MITER;
			break;
		case 2:
			strokeJoin = Paint.Join.ROUND;
			break;
		}

		// A count of 0 leaves dash and dashEffect as they were before the call.
		cnt = buf[pos++];
		if (cnt > 0) {
			dash = new float[cnt];
			for (idx = 0; idx < cnt; idx++) {
				// dash values are written as floats by toBinary
				dash[idx] = Converter.bytesToFloatLittleEndian(buf, pos);
				pos += 4;
			}
			dashEffect = new DashPathEffect(dash, 1.0f);
		}

		return pos - offset;
	}

	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation trans) {
		int i, j, count, n = path.getPointCount();
		PathSegment seg;
		// First pass sizes the arrays. Only segments with an end point (M, L, C, S, A) count;
		// close and horizontal or vertical segments get no control point.
		for (count = i = 0; i < n; i++) {
			switch (path.getPoint(i).command) {
			case 'M':
			case 'm':
			case 'L':
			case 'l':
			case 'C':
			case 'c':
			case 'S':
			case 's':
			case 'A':
			case 'a':
				count++;
				break;
			}
		}
		controlPoints = new double[count << 1];
		pointIndices = new int[count];

		// point is reused. After this call it holds the anchor in screen coordinates, which the
		// untransformed branches add to each segment offset.
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		double anchorX = point.getX(), anchorY = point.getY();

		for (i = j = 0; i < n; i++) {
			seg = path.getPoint(i);
			switch (seg.command) {
			case 'M':
			case 'm': {
				MoveSegment pt = (MoveSegment) seg;
				// Untransformed: an anchor at screen (100,50) and an L offset (10,-5) give
				// (110,45). Transformed: the offset is added to the anchor first, and the sum goes
				// through parent.toScreenPoint.
				if (!parent.isTransformed()) {
					controlPoints[j << 1] = pt.x + point.getX();
					controlPoints[(j << 1) + 1] = pt.y + point.getY();
				} else {
					parent.toScreenPoint(anchorX + pt.x, anchorY + pt.y, point);
					controlPoints[j << 1] = point.getX();
					controlPoints[(j << 1) + 1] = point.getY();
				}
				pointIndices[j++] = i;
				break;
			}
			case 'L':
			case 'l': {
				LineSegment pt = (LineSegment) seg;
				if (!parent.isTransformed()) {
					controlPoints[j << 1] = pt.x + point.getX();
					controlPoints[(j << 1) + 1] = pt.y + point.getY();
				} else {
					parent.toScreenPoint(anchorX + pt.x, anchorY + pt.y, point);
					controlPoints[j << 1] = point.getX();
					controlPoints[(j << 1) + 1] = point.getY();
				}
				pointIndices[j++] = i;
				break;
			}
			case 'C':
			case 'c': {
				CubicSegment pt = (CubicSegment) seg;
				if (!parent.isTransformed()) {
					controlPoints[j << 1] = pt.x + point.getX();
					controlPoints[(j << 1) + 1] = pt.y + point.getY();
				} else {
					parent.toScreenPoint(anchorX + pt.x, anchorY + pt.y, point);
					controlPoints[j << 1] = point.getX();
					controlPoints[(j << 1) + 1] = point.getY();
				}
				pointIndices[j++] = i;
				break;
			}
			case 'S':
			case 's': {
				SmoothCubicSegment pt = (SmoothCubicSegment) seg;
				if (!parent.isTransformed()) {
					controlPoints[j << 1] = pt.x + point.getX();
					controlPoints[(j << 1) + 1] = pt.y + point.getY();
				} else {
					parent.toScreenPoint(anchorX + pt.x, anchorY + pt.y, point);
					controlPoints[j << 1] = point.getX();
					controlPoints[(j << 1) + 1] = point.getY();
				}
				pointIndices[j++] = i;
				break;
			}
			case 'A':
			case 'a': {
				ArcSegment pt = (ArcSegment) seg;
				if (!parent.isTransformed()) {
					controlPoints[j << 1] = pt.x + point.getX();
					controlPoints[(j << 1) + 1] = pt.y + point.getY();
				} else {
					parent.toScreenPoint(anchorX + pt.x, anchorY + pt.y, point);
					controlPoints[j << 1] = point.getX();
					controlPoints[(j << 1) + 1] = point.getY();
				}
				pointIndices[j++] = i;
				break;
			}
			}
		}

		return controlPoints;
	}

	public float[] getDash() {
		return dash;
	}

	@Override
	public Envelope getEnvelope() {
		if (path == null)
			return null;
		return path.getEnvelope();
	}

	public int getPaintType() {
		return paintType;
	}

	public CosmeticPath getPath() {
		return path;
	}

	public Cap getStrokeCap() {
		return strokeCap;
	}

	public Join getStrokeJoin() {
		return strokeJoin;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public double hitTest(IDisplayTransformation trans, float hitX, float hitY) {
		// Rebuilds controlPoints for the current transformation and treats them as a polyline, so
		// curves and arcs are tested only through their end points.
		getControlPoint(trans);
		LineString l = new LineString(controlPoints);
		point.setX(hitX);
		point.setY(hitY);
		return Arithmetic.GetNearest(point, l);
	}

	public void importPath(SVGPath path) {
		int i, n = path.points.size();
		this.path = null;
		this.path = new CosmeticPath();
		SVGControlPoint pt;
		for (i = 0; i < n; i++) {
			pt = (SVGControlPoint) path.points.elementAt(i);
			// The item's own position is taken from the first SVG point.
			if (i == 0) {
				x = pt.x;
				y = pt.y;
			}
			switch (pt.type) {
			case 'M':
			case 'm':
				this.path.addPoint(new MoveSegment(pt.type, pt.x, pt.y));
				break;
			case 'Z':
			case 'z':
				this.path.addPoint(new ClosePathSegment());
				break;
			case 'L':
			case 'l':
				this.path.addPoint(new LineSegment(pt.type, pt.x, pt.y));
				break;
			case 'H':
			case 'h':
				// Horizontal segments keep only x, and vertical segments below keep only y.
				this.path.addPoint(new AxisLineSegment(pt.type, pt.x));
				break;
			case 'V':
			case 'v':
				this.path.addPoint(new AxisLineSegment(pt.type, pt.y));
				break;
			case 'C':
			case 'c':
				this.path.addPoint(new CubicSegment(pt.type, pt.x1, pt.y1,
						pt.x2, pt.y2, pt.x, pt.y));
				break;
			case 'S':
			case 's':
				this.path.addPoint(new SmoothCubicSegment(pt.type, pt.x2,
						pt.y2, pt.x, pt.y));
				break;
			case 'A':
			case 'a':
				this.path
						.addPoint(new ArcSegment(pt.x, pt.y, pt.x1, pt.y1,
								pt.x2, pt.i1, pt.i2));
				break;
			}
		}
	}

	@Override
	public void move(float dx, float dy) {
		// makePath must follow every geometry change, or draw keeps using the old path.
		path.move(dx, dy);
		path.makePath();
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setControlPoint(IDisplayTransformation trans, int index,
			float newX, float newY) {
		// index counts control points as getControlPoint numbered them, and the array must come
		// from an earlier call.
		controlPoints[index << 1] = newX;
		controlPoints[(index << 1) + 1] = newY;

		float nx, ny;
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		// Reverses getControlPoint. With an anchor at screen (100,50), a new position of (120,40)
		// becomes the offset (20,-10); transformed parents go through fromScreenPoint instead.
		if (!parent.isTransformed()) {
			nx = newX - (float) point.getX();
			ny = newY - (float) point.getY();
		} else {
			double anchorX = point.getX(), anchorY = point.getY();
			parent.fromScreenPoint(newX, newY, point);
			nx = (float) (point.getX() - anchorX);
			ny = (float) (point.getY() - anchorY);
		}
		path.movePoint(index, nx, ny);
		path.makePath();
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null) {
			dashEffect = new DashPathEffect(dash, 1.0f);
		} else
			dashEffect = null;
	}

	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The first segment is moved to the given position as well, and the path is rebuilt.
		path.movePoint(0, x, y);
		path.makePath();
	}

	public void setStrokeCap(Cap strokeCap) {
		this.strokeCap = strokeCap;
	}

	public void setStrokeJoin(Join strokeJoin) {
		this.strokeJoin = strokeJoin;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public byte[] toBinary() {
		int i;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// The envelope is refreshed from the path, so the header matches the current geometry
			// rather than what was last read.
			envelope = path.getEnvelope();

			buf.write(Converter.floatToBytes((float) envelope.getXMin()));
			buf.write(Converter.floatToBytes((float) envelope.getYMin()));
			buf.write(Converter.floatToBytes((float) envelope.getXMax()));
			buf.write(Converter.floatToBytes((float) envelope.getYMax()));

			buf.write(Converter.floatToBytes(x));
			buf.write(Converter.floatToBytes(y));

			buf.write(path.toBinary());

			buf.write(paintType);

			buf.write(Converter.intToBytes(color));

			buf.write(Converter.floatToBytes(strokeWidth));

			// Cap codes mirror fromBinary: any cap other than ROUND or SQUARE, including null, is
			// written as 0.
			int val = 0;
			if (strokeCap == Paint.Cap.ROUND)
				val = 1;
			else if (strokeCap == Paint.Cap.SQUARE)
				val = 2;
			buf.write(val);

			val = 0;
			if (strokeJoin == Paint.Join.MITER)
				val = 1;
			else if (strokeJoin == Paint.Join.ROUND)
				val = 2;
			buf.write(val);
			if (dash != null) {
				// write(int) stores only the low 8 bits of the length, matching the single count
				// byte fromBinary reads.
				buf.write(dash.length);
				for (i = 0; i < dash.length; i++)
					buf.write(Converter.floatToBytes(dash[i]));
			} else
				buf.write(0);

			return buf.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
