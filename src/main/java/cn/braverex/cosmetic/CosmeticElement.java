package cn.braverex.cosmetic;

import android.graphics.Matrix;

import cn.braverex.gridgis.geometry.IPoint;

/**
 * What cosmetic items are anchored to: a map point, and the screen transform the items are drawn
 * under (for example a turn about the anchor), or null for none.
 */
public class CosmeticElement {
	private IPoint anchorPoint;
	private Matrix matrix;

	public CosmeticElement(IPoint anchorPoint, Matrix matrix) {
		this.anchorPoint = anchorPoint;
		this.matrix = matrix;
	}

	public IPoint getAnchorPoint() {
		return anchorPoint;
	}

	public boolean isTransformed() {
		return matrix != null;
	}

	/**
	 * Where the untransformed screen point (x, y) is drawn.
	 */
	public void toScreenPoint(double x, double y, IPoint out) {
		map(matrix, x, y, out);
	}

	/**
	 * The inverse of toScreenPoint.
	 */
	public void fromScreenPoint(double x, double y, IPoint out) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		map(inverse, x, y, out);
	}

	private static void map(Matrix m, double x, double y, IPoint out) {
		float[] p = { (float) x, (float) y };
		m.mapPoints(p);
		out.setX(p[0]);
		out.setY(p[1]);
	}
}
