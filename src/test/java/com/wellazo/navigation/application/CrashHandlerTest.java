/*
 * Installs CrashHandler as the default uncaught-exception handler and lets a thread named
 * sync-worker die with an exception. It then expects exactly one crash-*.log in the app's external
 * files folder, holding the thread name, the exception and a stack frame from this test.
 */
package com.wellazo.navigation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void anUncaughtExceptionLeavesACrashLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			CrashHandler.getInstance().init(app);
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					throw new IllegalStateException("yard data broken");
				}
			}, "sync-worker");
			worker.start();
			// The uncaught exception reaches the handler before the thread ends, so after join the
			// log already exists.
			worker.join();
		} finally {
			// Restores the earlier handler so that the one installed by init does not stay active
			// in later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		File[] logs = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".log"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains(" sync-worker\n"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: yard data broken"));
		assertTrue(log, log.contains("at com.wellazo.navigation.application.CrashHandlerTest"));
	}
}
