/*
 * Refreshes the target control once its refresh manager is idle, checking up to 8 times at 200 ms
 * intervals (about 1.6 s) and giving up silently if it stays busy. mapControl's current tool is
 * removed while this runs and put back afterwards.
 */
package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.geometry.IEnvelope;

final class RefreshThread extends Thread {
	private MapControl targetControl;
	private MapControl mapControl;

	RefreshThread(MapControl mapcontrol, MapControl targetControl) {
		mapControl = mapcontrol;
		this.targetControl = targetControl;
	}

	@Override
	public void run() {
		IMapTool mapTool = mapControl.currentTool;
		mapControl.currentTool = null;
		// wait up to 8 times for a running refresh to finish
		for ( int i = 0; i < 8; i++ ) {  
			if(targetControl.refreshManager.isThreadRunning()) {
				try {
					// An interrupt is swallowed and the loop just checks again.
					sleep(200);
				} catch (Exception e) {
				}
			} else {
				IEnvelope bounds = targetControl.getExtent();
				targetControl.clearBack = false;
				// The refresh count passed is one higher, but the field itself is left unchanged
				// here.
				targetControl.refreshManager.refresh( bounds, targetControl.refreshCount + 1);
				break;
			}
		}
			
		mapControl.currentTool = mapTool;
	}
}
