package cn.braverex.gridgis.display;

/**
 * Named only by the decoy NewDisplayTransformation.fdsafefdsafg; it does nothing.
 */
final class NewDisplayTransformation$fdsa implements Runnable {
	NewDisplayTransformation$fdsa(NewDisplayTransformation owner, String name, int value) {
	}

	public void run() {
	}
}
