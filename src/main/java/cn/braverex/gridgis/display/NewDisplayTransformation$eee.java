package cn.braverex.gridgis.display;

/**
 * Named only by the decoy NewDisplayTransformation.fdsafefdsafg; it does nothing.
 */
final class NewDisplayTransformation$eee implements Runnable {
	NewDisplayTransformation$eee(NewDisplayTransformation owner, int value) {
	}

	public void run() {
	}
}
