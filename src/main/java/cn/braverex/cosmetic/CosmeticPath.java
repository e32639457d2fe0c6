package cn.braverex.cosmetic;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * An SVG path in its item's frame: the segments, the android Path drawn from them, and its
 * envelope. Binary form (little-endian): the segment count (int), then per segment its letter (a
 * byte) and its numbers as floats in the order of the segment's constructor, arc flags included.
 */
public class CosmeticPath {
	private static final String LETTERS = "MLHVCSAZ";
	private static final int[] NUMBERS = { 2, 2, 1, 1, 6, 4, 7, 0 };

	private Vector points = new Vector();
	private Envelope envelope = new Envelope();
	/** Built from the segments when first needed after a change. */
	private Path path;

	public void addPoint(PathSegment seg) {
		points.addElement(seg);
		path = null;
	}

	public int getPointCount() {
		return points.size();
	}

	public PathSegment getPoint(int i) {
		return (PathSegment) points.elementAt(i);
	}

	/**
	 * The bounds of the path's points and curve control points.
	 */
	public Envelope getEnvelope() {
		getPath();
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	public Path getPath() {
		if (path == null)
			makePath();
		return path;
	}

	/**
	 * Builds the Path and the envelope from the segments: H and V run from the current point, S
	 * mirrors the second control point of a cubic just before it, Z returns to the subpath's start.
	 */
	public void makePath() {
		path = new Path();
		// the current point, the subpath's start, the last cubic's second control point
		float cx = 0, cy = 0, sx = 0, sy = 0, qx = 0, qy = 0;
		for (int i = 0; i < points.size(); i++) {
			PathSegment seg = getPoint(i);
			switch (Character.toUpperCase(seg.command)) {
			case 'M':
				path.moveTo(seg.x, seg.y);
				sx = seg.x;
				sy = seg.y;
				break;
			case 'L':
				path.lineTo(seg.x, seg.y);
				break;
			case 'H':
				path.lineTo(cx = ((AxisLineSegment) seg).value, cy);
				qx = cx;
				qy = cy;
				continue;
			case 'V':
				path.lineTo(cx, cy = ((AxisLineSegment) seg).value);
				qx = cx;
				qy = cy;
				continue;
			case 'C': {
				CubicSegment s = (CubicSegment) seg;
				path.cubicTo(s.x1, s.y1, s.x2, s.y2, s.x, s.y);
				qx = s.x2;
				qy = s.y2;
				cx = s.x;
				cy = s.y;
				continue;
			}
			case 'S': {
				SmoothCubicSegment s = (SmoothCubicSegment) seg;
				path.cubicTo(2 * cx - qx, 2 * cy - qy, s.x2, s.y2, s.x, s.y);
				qx = s.x2;
				qy = s.y2;
				cx = s.x;
				cy = s.y;
				continue;
			}
			case 'A':
				arc(cx, cy, (ArcSegment) seg);
				break;
			case 'Z':
				path.close();
				qx = cx = sx;
				qy = cy = sy;
				continue;
			}
			qx = cx = seg.x;
			qy = cy = seg.y;
		}
		RectF r = new RectF();
		path.computeBounds(r, true);
		envelope.putCoords(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Adds the arc from (x0, y0) by the SVG rules (SVG 1.1, F.6.5 and F.6.6): the centre and the
	 * angles come from the end points, and radii too short to reach are scaled up.
	 */
	private void arc(float x0, float y0, ArcSegment s) {
		double rx = Math.abs(s.rx), ry = Math.abs(s.ry);
		if (rx == 0 || ry == 0) {
			path.lineTo(s.x, s.y);
			return;
		}
		if (x0 == s.x && y0 == s.y)
			return;
		double phi = Math.toRadians(s.angle), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - s.x) / 2, dy = (y0 - s.y) / 2;
		double x1 = cos * dx + sin * dy, y1 = cos * dy - sin * dx;
		double scale = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
		if (scale > 1) {
			rx *= Math.sqrt(scale);
			ry *= Math.sqrt(scale);
		}
		double a = rx * rx * y1 * y1, b = ry * ry * x1 * x1;
		double k = Math.sqrt(Math.max(0, (rx * rx * ry * ry - a - b) / (a + b)));
		if (s.largeArc == s.sweep)
			k = -k;
		double ccx = k * rx * y1 / ry, ccy = -k * ry * x1 / rx;
		float cx = (float) (cos * ccx - sin * ccy + (x0 + s.x) / 2);
		float cy = (float) (sin * ccx + cos * ccy + (y0 + s.y) / 2);
		double start = Math.atan2((y1 - ccy) / ry, (x1 - ccx) / rx);
		double sweep = Math.atan2((-y1 - ccy) / ry, (-x1 - ccx) / rx) - start;
		if (s.sweep == 0 && sweep > 0)
			sweep -= 2 * Math.PI;
		else if (s.sweep != 0 && sweep < 0)
			sweep += 2 * Math.PI;
		// arcTo draws on an upright oval, so the path is turned upright about the centre and back.
		Matrix m = new Matrix();
		m.setRotate(-s.angle, cx, cy);
		path.transform(m);
		path.arcTo(new RectF((float) (cx - rx), (float) (cy - ry), (float) (cx + rx), (float) (cy + ry)),
				(float) Math.toDegrees(start), (float) Math.toDegrees(sweep), false);
		m.setRotate(s.angle, cx, cy);
		path.transform(m);
	}

	private static boolean hasEnd(PathSegment seg) {
		return !(seg instanceof AxisLineSegment || seg instanceof ClosePathSegment);
	}

	public void move(float dx, float dy) {
		for (int i = 0; i < points.size(); i++) {
			PathSegment seg = getPoint(i);
			if (seg instanceof CubicSegment) {
				CubicSegment s = (CubicSegment) seg;
				s.x1 += dx;
				s.y1 += dy;
				s.x2 += dx;
				s.y2 += dy;
			} else if (seg instanceof SmoothCubicSegment) {
				((SmoothCubicSegment) seg).x2 += dx;
				((SmoothCubicSegment) seg).y2 += dy;
			} else if (seg instanceof AxisLineSegment) {
				((AxisLineSegment) seg).value += Character.toUpperCase(seg.command) == 'H' ? dx : dy;
			}
			if (hasEnd(seg)) {
				seg.x += dx;
				seg.y += dy;
			}
		}
		path = null;
	}

	/**
	 * Moves the end point of the index-th segment that has one, as the item counts its handles.
	 */
	public void movePoint(int index, float x, float y) {
		for (int i = 0; i < points.size(); i++) {
			PathSegment seg = getPoint(i);
			if (hasEnd(seg) && index-- == 0) {
				seg.x = x;
				seg.y = y;
				break;
			}
		}
		path = null;
	}

	private static float[] numbers(PathSegment seg) {
		if (seg instanceof AxisLineSegment)
			return new float[] { ((AxisLineSegment) seg).value };
		if (seg instanceof CubicSegment) {
			CubicSegment s = (CubicSegment) seg;
			return new float[] { s.x1, s.y1, s.x2, s.y2, s.x, s.y };
		}
		if (seg instanceof SmoothCubicSegment) {
			SmoothCubicSegment s = (SmoothCubicSegment) seg;
			return new float[] { s.x2, s.y2, s.x, s.y };
		}
		if (seg instanceof ArcSegment) {
			ArcSegment s = (ArcSegment) seg;
			return new float[] { s.x, s.y, s.rx, s.ry, s.angle, s.largeArc, s.sweep };
		}
		if (seg instanceof ClosePathSegment)
			return new float[0];
		return new float[] { seg.x, seg.y };
	}

	public byte[] toBinary() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Converter.intToBytes(points.size()), 0, 4);
		for (int i = 0; i < points.size(); i++) {
			PathSegment seg = getPoint(i);
			out.write(seg.command);
			float[] f = numbers(seg);
			for (int j = 0; j < f.length; j++)
				out.write(Converter.floatToBytes(f[j]), 0, 4);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the segments at offset in place of the present ones and returns the bytes read.
	 */
	public int fromBinary(byte[] b, int offset) {
		int n = Converter.bytesToIntLittleEndian(b, offset), pos = offset + 4;
		points.clear();
		for (int i = 0; i < n; i++) {
			char c = (char) b[pos++];
			float[] f = new float[NUMBERS[LETTERS.indexOf(Character.toUpperCase(c))]];
			for (int j = 0; j < f.length; j++, pos += 4)
				f[j] = Converter.bytesToFloatLittleEndian(b, pos);
			switch (Character.toUpperCase(c)) {
			case 'M':
				points.addElement(new MoveSegment(c, f[0], f[1]));
				break;
			case 'L':
				points.addElement(new LineSegment(c, f[0], f[1]));
				break;
			case 'H':
			case 'V':
				points.addElement(new AxisLineSegment(c, f[0]));
				break;
			case 'C':
				points.addElement(new CubicSegment(c, f[0], f[1], f[2], f[3], f[4], f[5]));
				break;
			case 'S':
				points.addElement(new SmoothCubicSegment(c, f[0], f[1], f[2], f[3]));
				break;
			case 'A':
				points.addElement(new ArcSegment(f[0], f[1], f[2], f[3], f[4], (int) f[5], (int) f[6]));
				break;
			default:
				points.addElement(new ClosePathSegment());
			}
		}
		path = null;
		return pos - offset;
	}
}
