package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * Renders the map control's layers on one background thread. A request made while it renders is
 * rendered next; of several such requests only the last.
 */
public final class RefreshManager implements Runnable {
	private final MapControl mapControl;
	private boolean running;
	private IEnvelope extent;
	private int refreshNo;
	private boolean shift;

	RefreshManager(MapControl mapControl) {
		this.mapControl = mapControl;
	}

	public synchronized boolean isThreadRunning() {
		return running;
	}

	void refresh(IEnvelope extent, int refreshNo) {
		refresh(extent, refreshNo, false);
	}

	/**
	 * shift: the old image is kept, moved by the control's offsetX and offsetY.
	 */
	synchronized void refresh(IEnvelope extent, int refreshNo, boolean shift) {
		this.extent = extent;
		this.refreshNo = refreshNo;
		this.shift = shift;
		if (!running) {
			running = true;
			new Thread(this, "map refresh").start();
		}
	}

	public void run() {
		while (true) {
			IEnvelope extent;
			int refreshNo;
			boolean shift;
			synchronized (this) {
				if (this.extent == null) {
					running = false;
					return;
				}
				extent = this.extent;
				refreshNo = this.refreshNo;
				shift = this.shift;
				this.extent = null;
			}
			try {
				mapControl.render(extent, shift, refreshNo);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
