/*
 * Runs an eased horizontal pan lasting about half a second, then recycles the animation bitmap and
 * waits for the refresh manager's thread to finish before a full repaint; run blocks while it
 * sleeps between steps.
 */
package cn.braverex.gridgis.controls;

final class PanAnimator implements Runnable {
	private MapControl mapControl;
	private final double deltaX;
	private final double deltaY;
	private double damping;
	private int steps;
	private double[] offsets;

	PanAnimator(MapControl mapControl, double x, double y) {
		this.mapControl = mapControl;
		this.deltaX = x;
		this.deltaY = y;
		damping = 0.5;
		steps = 20;
	}

	@Override
	public void run() {
		offsets = new double[this.steps];
		double endVelocity = 0;
		// v0 = 2d/damping and k = -v0/damping make the position v0·t + k·t²/2 reach exactly deltaX
		// at t = damping; for deltaX 100, v0 is 400 and k is -800, so step one moves 9.75 and step
		// twenty 0.25, each 25 ms apart.
		double v0 = 2 * deltaX / damping;
		double k = (endVelocity - v0) / damping;
		double step = damping / this.steps;
		double t = 0;
		double total = 0;
		for (int i = 0; i < this.steps; i++) {
			t += step;
			// distance covered under uniform deceleration to rest
			double v = (k * t + v0 + v0) / 2 * t;
			offsets[i] = v - total;
			total += offsets[i];
		}
		for (int i = 0; i < steps; i++) {
			mapControl.animationOffset += offsets[i];
			mapControl.animationPosition = (float) (deltaY + mapControl.animationOffset);
			mapControl.view.repaint();
			try {
				// each step lasts its share of the damping time, so the slowing down is seen
				Thread.sleep((long) (step * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mapControl.panBitmapUsed = false;
		mapControl.animationBitmap.recycle();
		mapControl.panGeometryInvisibleLayers = null;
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
