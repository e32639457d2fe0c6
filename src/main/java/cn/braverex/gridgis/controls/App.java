package cn.braverex.gridgis.controls;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * The library's context. The map control sets it up from its own context, on the UI thread.
 */
public class App extends ContextWrapper {
	private static App instance;
	/** screen density */
	public float scale;
	/** one shapefile-database iterator at a time */
	public Semaphore semp = new Semaphore(1);
	/** the message shown by message 258, which message 259 dismisses */
	LicenseChecker licenseChecker;
	private Handler messageHandler;

	App(Context context) {
		super(context.getApplicationContext());
		scale = getResources().getDisplayMetrics().density;
		messageHandler = new AppMessageHandler(this);
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * The licence file; the machine codes' .sn files are beside it.
	 */
	public String getLicensePath() {
		return new File(getFilesDir(), "license").getPath();
	}

	/**
	 * Shows the library's messages: 257 the licence error, 258 a text, 259 dismisses it.
	 */
	public Handler getMessageHandler() {
		return messageHandler;
	}
}
