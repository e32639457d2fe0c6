/*
 * Runs UpdateVersionService against a YardServer serving a temporary copy of stubs/yard/yard.json,
 * in which each test rewrites the offered version code and file name. Each test builds the service
 * on a plain Activity with a horizontal bar and a text view, calls checkUpdate and polls the main
 * looper until the background work shows a dialog, a toast or a started activity. The cases are: a
 * newer version downloaded and handed to the installer, an equal version or a wrong path reported,
 * and a name containing '..' refused.
 */
package com.wellazo.navigation.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import yard.YardServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateVersionServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so each test gets its own activity to host dialogs and
	 * record started intents.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private ProgressBar bar;
	private TextView text;
	private YardServer server;

	@After
	public void stopServer() {
		// Every test calls serve, which sets server before this runs.
		server.stop();
	}

	/** The stand-in server over a copy of yard.json that offers this version code and file name. */
	private String serve(int code, String name) throws Exception {
		// This is plain text replacement, so nothing changes unless yard.json holds exactly those
		// two entries; serve(145, "navigation-1.4.5") leaves the file as it was.
		String data = new String(Files.readAllBytes(new File("stubs/yard/yard.json").toPath()), StandardCharsets.UTF_8)
				.replace("\"code\": 145", "\"code\": " + code).replace("\"name\": \"navigation-1.4.5\"", "\"name\": \"" + name + "\"");
		File file = tmp.newFile();
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		server = new YardServer(0, file);
		server.start();
		return "http://127.0.0.1:" + server.getPort() + "/DHGL/";
	}

	private UpdateVersionService service(String serverip) {
		LinearLayout v = new LinearLayout(activity);
		bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		text = new TextView(activity);
		v.addView(bar);
		v.addView(text);
		return new UpdateVersionService(v, bar, text, activity, serverip);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for at most 200 rounds of 25 ms, about five seconds, and idles the main looper
		// each round so that work posted by the background thread runs. On timeout it returns
		// quietly, and the next assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aNewerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
		// External storage is reported as mounted because the download is written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String serverip = serve(145, "navigation-1.4.5");

		service(serverip).checkUpdate(true);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(notice).getTitle().toString());
		assertEquals("检测到新版本,是否下载更新", shadowOf(notice).getMessage().toString());

		// Confirming replaces the notice with the progress dialog; idling lets that dialog show
		// before it is read.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在更新", shadowOf(download).getTitle().toString());
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		File apk = new File(Environment.getExternalStorageDirectory(), "download/navigation-1.4.5.apk");
		// The same file is fetched straight from the server (20480 bytes) and must match the saved
		// copy byte for byte.
		byte[] offered = new URL(serverip + "version/navigation-1.4.5.apk").openStream().readAllBytes();
		assertEquals(20480, offered.length);
		assertArrayEquals(offered, Files.readAllBytes(apk.toPath()));
		assertEquals(100, bar.getProgress());
		assertEquals("100%", text.getText().toString());
		assertFalse(download.isShowing());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file://" + apk.getCanonicalPath()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// After starting the install, the service kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theSameVersionOrAServerErrorIsReported() throws Exception {
		String serverip = serve(144, "navigation-1.4.4");
		// the app's own version is 144: a first run says nothing, a later check says so
		UpdateVersionService service = service(serverip);
		service.checkUpdate(true);
		// Nothing is expected to appear, so waitFor cannot be used; a fixed half-second wait
		// followed by an idle is used instead.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		service.checkUpdate(false);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());

		// Swapping /DHGL/ for /NONE/ makes the version-info request fail, and the toast names the
		// URL that was tried.
		String wrong = serverip.replace("/DHGL/", "/NONE/");
		service(wrong).checkUpdate(true);
		// The earlier toast still counts, so a count of 2 means the error toast has arrived.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("获取服务器版本异常:" + wrong + "version/versioninfo.xml", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileNameLeavingTheDownloadFolderIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// '../' would put the file beside download instead of in it, so the name is refused after
		// confirming. The result is a toast, the last dialog closed, no file one folder up and no
		// install.
		service(serve(145, "../navigation-1.4.5")).checkUpdate(false);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("无效的文件名", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "navigation-1.4.5.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
