/*
 * Drives the licence refusal of the raster, WMS and tile layers under Robolectric with native
 * graphics. Before each test a map control is shown in a fresh activity. machineCode grants the
 * phone state permission and fixes a device id, so the code from DataProvider.cxzvasf equals the
 * one a layer computes. A test then sets a layer up and reads back the latest alert dialog and the
 * file in external storage named by that code. The raster layer also needs a PNG source in the
 * temporary folder and an opened DataProvider dictionary before its init runs.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.indexing.IGridNode;

/**
 * Without a licence the layers' init refuses: the raster and WMS layers show the machine code and
 * write it to a file on the external storage; the tile layer only returns false.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceGateTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Activity activity;
	private MapControl mc;

	@Before
	public void showMap() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		mc = new MapControl(activity, new Envelope(0, 100, 0, 100));
		activity.setContentView(mc.view);
		// Idling lets the view lay out before any layer is set up against this map.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String machineCode() {
		// Must run before the layer's setup, so the permission and device id are already in place
		// when the layer computes its code; a test that skips this call runs without the
		// permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		return DataProvider.cxzvasf(tm, App.getInstance().getPackageName());
	}

	private static String shownMessage() {
		// Idles first so a dialog posted to the main looper is already showing; returns null when
		// no alert dialog has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String codeFile(String code) throws Exception {
		// The file is named by the machine code and is read back as text for comparison with that
		// same code.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), code).toPath()));
	}

	private RasterLayer rasterLayer() throws Exception {
		// An 8 by 8 black PNG is enough as a source. DataProvider.open gets a dictionary path in
		// the temporary folder and no grid nodes before the layer is built.
		File source = dir.newFile("site.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", source);
		DataProvider.open(new File(dir.getRoot(), "map.dic").getPath(), new IGridNode[0]);
		return new RasterLayer(source.getPath(), "site.png", 0, 1e9f, true, true);
	}

	@Test
	public void rasterLayerShowsTheMachineCode() throws Exception {
		String code = machineCode();
		assertFalse(rasterLayer().init(mc, 1));
		assertEquals("License Error,your machine code is\n" + code, shownMessage());
		assertEquals(code, codeFile(code));
		// the cache was cut from the source before the check
		assertTrue(new File(dir.getRoot(), "site/cache1.dat").exists() && new File(dir.getRoot(), "site/cache2.dat").exists());
	}

	@Test
	public void rasterLayerWithoutThePhoneStateAsksForThePermission() throws Exception {
		// machineCode is not called here, so the phone state permission is missing and init shows
		// the manifest message instead of a machine code.
		assertFalse(rasterLayer().init(mc, 1));
		assertEquals("请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />", shownMessage());
	}

	@Test
	public void wmsLayerShowsTheMachineCode() throws Exception {
		String code = machineCode();
		WMSLayer layer = new WMSLayer("gis:blocks", 0, 1e9f, true, true);
		assertFalse(layer.setupLayer(1, "http://127.0.0.1:1/geoserver/wms", new Envelope(0, 100, 0, 100), new float[] { 1 }, 1, "EPSG:3857",
				"image/png", (short) 256, (short) 256));
		assertEquals("License Error,your machine code is\n" + code, shownMessage());
		assertEquals(code, codeFile(code));
		// nothing to draw or to ask
		layer.draw(mc.getDisplay());
		assertNull(layer.getFeatureInfo(mc.getDisplay().getDisplayTransformation(), 10, 10));
	}

	@Test
	public void tileLayerReturnsFalseAndAddsNothing() {
		// The machine code is prepared as in the other tests, yet the tile layer shows no dialog
		// and adds nothing to the map.
		machineCode();
		assertFalse(TileLayer.init("http://127.0.0.1:1/tiles", 0, 3, 1, 1, 256, 256, 0, 0, 100, 100, 50, 50, "world", mc, null));
		assertNull(shownMessage());
		assertEquals(0, mc.getMap().getLayerCount());
	}
}
