package cn.braverex.ucmap;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import wms.WmsServer;

/**
 * The library example's tile, WMS/WFS and raster part, run from cn.braverex.example.MapExample.
 * It lives in this package because the WMS layer's constructor, setupLayer, setServerUrl and
 * setNamespace, and the fields its set-up fills, are package-private: a user reaches them through
 * the program that loads these layers, which is not part of this tree; this class stands in its
 * place, as the tests in this package do.
 * Against the WMS/WFS stand-in (stubs/wms) on a free loopback port: the licence refusals; WFS
 * through the map's WMS layer of the server's roads (field names, a query by rectangle, an insert
 * the server applies); the GML 3 of the inserted road; and, behind the licence check, set up as
 * setupLayer would after it, the layer drawing its GetMap tiles (with the inserted road) under the
 * yard.
 */
public class UcmapExample {
	private static final float WORLD = 20037508.342789244f;

	/** the WMS layer of the server's roads, the map's bottom layer: it draws nothing until set up */
	public static WMSLayer roads() {
		return new WMSLayer("gis:roads", 0, 1e9f, true, true);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field field = o.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(o, value);
	}

	/** the message of the dialog shown last, on one line */
	private static String dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "none" : shadowOf(dialog).getMessage().toString().replace('\n', ' ');
	}

	private static String names(GetFeatureResult result) {
		if (result == null)
			return "nothing";
		StringBuilder names = new StringBuilder(result.getName(0) + ":");
		for (IFeature f : result.getFeatureClass(0).getFeatures())
			names.append(" ").append(f.getValue(1)).append(" (oid ").append(f.getOid()).append(")");
		return names.toString();
	}

	private static QueryParam query(String layerName) {
		QueryParam query = new QueryParam();
		query.createAndAddQueryLayerParam(layerName);
		return query;
	}

	/** renders, and waits until the layer has heard of every tile it asked for */
	private static void render(MapControl mc, WMSLayer layer) throws InterruptedException {
		mc.refresh();
		shadowOf(Looper.getMainLooper()).idle();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.yield();
		while (mc.noCustomDraw)
			Thread.sleep(10);
		synchronized (layer) {
		}
	}

	public static void run(MapControl mc, WMSLayer layer) throws Exception {
		WmsServer server = new WmsServer("stubs/wms/features.txt");
		String root = "http://127.0.0.1:" + server.start(0);
		System.out.println("WMS/WFS stand-in at " + root + " over stubs/wms/features.txt");

		// the device's part: the app holds the phone state permission, the phone has an IMEI
		Context context = mc.view.getContext();
		shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

		IEnvelope extent = new Envelope(-400, 800, -400, 800);
		float[] resolutions = { 5, 2.5f, 1.25f };
		boolean done = layer.setupLayer(1, root + "/geoserver/wms", extent, resolutions, 3, "EPSG:3857", "image/png", (short) 256, (short) 256);
		System.out.println("WMSLayer.setupLayer(gis:roads): " + done + ", dialog: " + dialog());
		int layers = mc.getMap().getLayerCount();
		done = TileLayer.init(root + "/tiles", 1, 3, 1, 2, 256, 256, -WORLD, -WORLD, WORLD, WORLD, 0, 0, "world", mc, null);
		System.out.println("TileLayer.init(" + root + "/tiles): " + done + ", no dialog, layers in the map: " + layers + " before, "
				+ mc.getMap().getLayerCount() + " after");
		File source = new File(context.getFilesDir(), "site.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", source);
		done = new RasterLayer(source.getPath(), "site.png", 0, 1e9f, true, true).init(mc, 1);
		System.out.println("RasterLayer.init(site.png): " + done + ", dialog: " + dialog());

		// WFS through the same layer: it needs no licence
		layer.projection = "EPSG:3857";
		layer.setServerUrl(root + "/geoserver/wfs");
		layer.setNamespace("gis", "http://localhost/gis");
		layer.setEditLayer("roads");
		System.out.println("WFS fields of roads: " + layer.getFieldName(0) + ", " + layer.getFieldName(1) + ", " + layer.getFieldName(2)
				+ "; geometry type " + layer.getGeometryType());
		System.out.println("WFS query by rectangle x -3500000..0, y 2800000..3200000: "
				+ names(layer.getFeatureByRect(new Envelope(-3.5e6, 0, 2.8e6, 3.2e6), query("roads"))));
		MultiLineString backRoad = new MultiLineString(1, null);
		backRoad.setGeometry(0, new LineString(new double[] { -60, 420, 380, 420 }));
		layer.setEditLayer("roads");
		done = layer.insertFeature(new Feature(backRoad, new String[] { "", "Back Rd", "lane" }));
		System.out.println("WFS insert of Back Rd, y 420 across the yard: " + done + "; query by rectangle x 0..400, y 0..500: "
				+ names(layer.getFeatureByRect(new Envelope(0, 400, 0, 500), query("roads"))));
		System.out.println("GML 3 of Back Rd: " + GMLWriter.toGML3(backRoad, "EPSG:3857", 12));

		// behind the licence check: the layer set up as setupLayer does once the check passes
		layer.mapControl = mc;
		layer.url = root + "/geoserver/wms";
		layer.maxExtent = extent;
		layer.resolutions = resolutions;
		layer.resolutionCount = 3;
		layer.format = "image/png";
		for (String size : new String[] { "tileWidth", "tileHeight", "baseTileWidth", "baseTileHeight" })
			set(layer, size, 256);
		layer.grids = new TileLevel[3];
		for (int i = 0; i < 3; i++)
			layer.grids[i] = new TileLevel(-400, -400, 800, 800, 256 * resolutions[i], 256 * resolutions[i]);
		layer.pStorage = new SqliteTileCache();
		layer.pStorage.open(context.getFilesDir().getPath());
		TileLoader loader = new TileLoader();
		loader.start(5, layer);
		set(layer, "tileLoader", loader);
		IDisplayTransformation trans = mc.getDisplay().getDisplayTransformation();
		// the map's 1.25 m a pixel is the layer's level 2
		trans.setZooms(resolutions, (byte) 2);
		// the tiles come in after the yard is drawn; drawn again, they lie under it
		render(mc, layer);
		render(mc, layer);
		int tiles = 0, cached = 0;
		for (Tile[] row : layer.drawnGrid.tiles)
			for (Tile tile : row) {
				tiles++;
				cached += layer.pStorage.get(tile, 2) != null ? 1 : 0;
			}
		System.out.println("behind the licence check: WMS layer gis:roads drew " + tiles + " GetMap tiles under the yard, " + cached
				+ " cached in SQLite");
		server.stop();
	}
}
