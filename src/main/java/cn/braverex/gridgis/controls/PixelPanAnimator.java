/*
 * Animates a pan by whole-pixel x and y distances. Each axis gets twenty decelerating offsets that
 * sum to its distance, and both are added to the map control's pan offsets, with a repaint and a
 * 25 ms sleep per step. Afterwards the pan bitmap is recycled, the refresh manager's thread is
 * awaited and the map is repainted; run blocks for the whole animation.
 */
package cn.braverex.gridgis.controls;

final class PixelPanAnimator implements Runnable {
	private MapControl mapControl;
	private final int deltaX;
	private final int deltaY;
	private double damping;
	private int steps;
	private double[] offsetX;
	private double[] offsetY;

	PixelPanAnimator(MapControl mapControl, int x, int y) {
		this.mapControl = mapControl;
		this.deltaX = x;
		this.deltaY = y;
		damping = 0.5;
		steps = 20;
	}

	@Override
	public void run() {
		offsetX = new double[this.steps];
		double endVelocity = 0;
		// The 2.0 forces floating division on the int distance; with deltaX 40, v0 is 160 and k
		// -320, so the first step moves 3.9 pixels and the last 0.1.
		double v0 = 2.0 * deltaX / damping;
		double k = (endVelocity - v0) / damping;
		double step = damping / this.steps;
		double t = 0;
		double total = 0;
		for (int i = 0; i < this.steps; i++) {
			t += step;
			// distance covered under uniform deceleration to rest
			double v = (k * t + v0 + v0) / 2 * t;
			offsetX[i] = v - total;
			total += offsetX[i];
		}
		// The y curve reuses the same step, so both axes finish together.
		offsetY = new double[this.steps];
		endVelocity = 0;
		v0 = 2.0 * deltaY / damping;
		k = (endVelocity - v0) / damping;
		t = 0;
		total = 0;
		for (int i = 0; i < this.steps; i++) {
			t += step;
			double v = (k * t + v0 + v0) / 2 * t;
			offsetY[i] = v - total;
			total += offsetY[i];
		}
		for (int i = 0; i < steps; i++) {
			mapControl.panOffsetX += (float) offsetX[i];
			mapControl.panOffsetY += (float) offsetY[i];
			mapControl.view.repaint();
			try {
				// each step lasts its share of the damping time, so the slowing down is seen
				Thread.sleep((long) (step * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mapControl.panBitmapUsed = false;
		mapControl.panBitmap.recycle();
		mapControl.panInvisibleGeometryLayers = null;
		try {
			while (mapControl.getRefreshManager().isThreadRunning()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mapControl.repaint();
	}
}
