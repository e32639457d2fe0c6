/*
 * Draws a map layer from server tiles and reads and edits vector features through a web feature
 * service. initLicensedLayer (or setupLayer) must run first: it checks the license, stores the
 * tile settings, builds one TileLevel per resolution, opens the tile cache and starts the
 * TileLoader with this layer as its listener. setServerUrl and setNamespace must come after it,
 * because it resets the feature-service state to null. draw picks a level and sends cached tiles
 * straight to tileLoaded, which decodes, caches and draws them and counts tileCount down to close
 * the batch; tiles not in the cache go to the loader, which reports them to tileLoaded as they
 * arrive. The feature side describes a layer into fieldNames, shapeFieldName and geometryType,
 * then builds GetFeature and Transaction XML that SendRequest posts and GMLReader or
 * parseWFSTResult reads.
 */
package cn.braverex.ucmap;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Geometry;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.Base64;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.Queue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WMSLayer extends Layer implements TileLoadListener {
	/**
	 * draw sets its noCustomDraw flag for the length of a tile batch, and tileLoaded asks it to
	 * repaint or refresh, so it must be set before the first draw.
	 */
	MapControl mapControl;
	protected String url;
	protected IEnvelope maxExtent;
	/**
	 * Passed to every spatial filter and GML writer call; initLicensedLayer sets it to false.
	 */
	boolean swapAxes;
	/**
	 * Map units per pixel for each level: level i covers tileWidth * resolutions[i] map units per
	 * tile, so 256 px at 0.5 gives 128 units.
	 */
	protected float[] resolutions;
	protected int resolutionCount;
	protected String projection;
	protected String format;

	/**
	 * Non-null only for storage type 1, where tiles go to a SqliteTileCache; when it is null,
	 * tiles are kept as files under cacheDir.
	 */
	protected TileCache pStorage;

	/**
	 * Tile size in pixels at the level's own resolution; draw derives the on-screen tileWidth and
	 * tileHeight from these by multiplying by zoomScale.
	 */
	private int baseTileWidth;
	private int baseTileHeight;
	/**
	 * When true, the last tile of a batch asks mapControl to refresh once the batch is drawn.
	 */
	boolean needsRefresh = false;
	/**
	 * Eviction bounds: once more than maxCachedTiles images are held, draw frees the oldest ones
	 * until only minCachedTiles remain, e.g. from 21 down to 8.
	 */
	private int minCachedTiles = 8;
	private int maxCachedTiles = 20;
	/**
	 * Capacity is twice maxCachedTiles, 40 entries, so the queue has room for tiles loaded after
	 * an eviction pass and before the next one.
	 */
	private Queue tileQueue = new Queue(maxCachedTiles << 1);
	/**
	 * Count of tiles holding a decoded image that were queued in tileQueue; tileLoaded raises it
	 * and draw's eviction lowers it, both under this object's monitor.
	 */
	private int loadedTileCount = 0;

	/**
	 * One grid per resolution, indexed by the zoom index that draw chooses; null when no
	 * resolutions were given.
	 */
	protected TileLevel[] grids;
	/**
	 * The grid of the last draw; getFeatureInfo searches it for the tile under a screen point and
	 * uses its origin.
	 */
	protected TileGrid drawnGrid;
	/**
	 * Tiles of the current draw not yet passed through tileLoaded; when it reaches zero, the batch
	 * ends.
	 */
	protected int tileCount;

	private IDisplay display;
	private String cacheDir;
	private Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Ratio of the chosen level's zoom to the current zoom; at exactly 1.0, tiles are drawn at
	 * their natural size without scaling.
	 */
	private float zoomScale;

	/**
	 * Keeps cache reads in draw and cache writes in tileLoaded from overlapping, since loader
	 * threads write while draw reads.
	 */
	private Lock tileLock = new ReentrantLock();

	/**
	 * mkdir creates only the last path element, so the parent must already exist; this is why
	 * initLicensedLayer creates the cache root before the per-layer directory.
	 */
	static private void ensureDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * Only hands the scale range and flags to Layer; the layer draws nothing until
	 * initLicensedLayer or setupLayer stores a URL.
	 */
	WMSLayer(String name, float minScale, float maxScale, boolean visible,
			boolean selectable) {
		super(name, minScale, maxScale, visible, selectable);
	}

	/**
	 * Children are removed depth-first before their directory, because File.delete refuses a
	 * directory that still has entries; a missing root only prints a message.
	 */
	private void deleteRecursively(File root) {
		if (!root.exists()) {
			System.out.println("所删除的文件不存在！" + '\n');
			return;
		}
		if (root.isFile()) {
			root.delete();
		} else if (root.isDirectory()) {
			File[] files = root.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteRecursively(files[i]);
			}
		}
		root.delete();
	}

	/**
	 * Example: with fieldNames [id, name, geom] and class fields [name, id], the feature ends with
	 * values [its id value, its name value, ""], so later code can index values by fieldNames
	 * position. Returns false and leaves the feature untouched when either list is empty.
	 */
	public boolean NormalizeFeatureValues(IFeatureClass featureClass, IFeature feature) {
		int fieldCount = fieldNames.size();
		int classFieldCount = featureClass.getFields().length;
		if (fieldCount <= 0 || classFieldCount <= 0)
			return false;

		// reorder the feature values to follow fieldNames, missing fields become ""
		String[] values = new String[fieldCount];
		for (int i = 0; i < fieldCount; ++i) {
			boolean found = false;
			for (int j = 0; j < classFieldCount; ++j) {
				if (((String) fieldNames.get(i)).equals(featureClass.getFields()[j])) {
					values[i] = feature.getValue(j);
					found = true;
					break;
				}
			}
			if (!found)
				values[i] = "";
		}
		feature.setValues(values);
		return true;
	}

	/**
	 * Reads the count of affected features from a Transaction response: it finds the
	 * wfs:TransactionSummary child of the root, then the first of its first three element children
	 * whose name contains the operation word, such as wfs:totalInserted for Insert, and parses its
	 * text as an integer. A null response, a parse failure, a missing summary or no matching child
	 * give 0, which the callers treat as failure.
	 */
	protected int parseWFSTResult(byte[] wfstresult, WFSTransactionType type) {
		if (wfstresult == null)
			return 0;

		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;

			builder = factory.newDocumentBuilder();

			// The body is decoded as UTF-8 before parsing, matching the charset that SendRequest
			// declares on the request.
			String s = new String(wfstresult, 0, wfstresult.length, "UTF-8");
			StringReader str = new StringReader(s);
			InputSource input = new InputSource(str);
			doc = builder.parse(input);
		} catch (Exception e) {
			return 0;
		}

		Element root = doc.getDocumentElement();
		if (root == null)
			return 0;

		// Walks the raw siblings with getNextSibling, so whitespace text nodes are passed over by
		// name until the summary element is found or the list ends.
		Node parent = root.getFirstChild();
		String body = parent.getNodeName();
		do {
			if (body.equals("wfs:TransactionSummary"))
				break;
			parent = parent.getNextSibling();
			if (parent == null)
				break;
			body = parent.getNodeName();
		} while (true);

		if (parent == null)
			return 0;

		String op = null;
		Node treeNode = DomNodes.firstChild(parent);
		body = treeNode.getNodeName();
		switch (type) {
		case Insert:
			op = "Insert";
			break;
		case Delete:
			op = "Delete";
			break;
		case Update:
			op = "Update";
			break;
		}
		// Up to three children are checked in turn; the summary can list several totals, and the
		// wanted one need not come first.
		if (body.indexOf(op) == -1) {
			treeNode = DomNodes.nextSibling(treeNode);
			body = treeNode.getNodeName();
			if (body.indexOf(op) == -1) {
				treeNode = DomNodes.nextSibling(treeNode);
				body = treeNode.getNodeName();
				if (body.indexOf(op) == -1) {
					return 0;
				}
			}
		}

		treeNode = treeNode.getFirstChild();
		return Integer.parseInt(treeNode.getNodeValue());
	}

	protected byte[] SendRequest(String server, int port, String username,
			String password, String pageName, String req,
			String additionalHeaderField, String additionalHeaderValue) {
		HttpURLConnection con = null;
		OutputStream os = null;
		try {

			String url = String.format("http://%s:%d/%s", server, port, pageName);
			URL Url = new URL(url);
			con = (HttpURLConnection) Url.openConnection();
			// A user name adds Basic authorization: "user:password" in Base64 after the word
			// Basic.
			if (username != null && username != "") {
				String user_passwd = username + ":" + password;
				con.setRequestProperty("Authorization", "Basic " + Base64.encode(user_passwd.getBytes()));
			}
			// The body is encoded once up front, so Content-Length counts bytes, not characters; a
			// non-ASCII request would otherwise declare too short a length.
			byte[] out = req.getBytes("UTF-8");

			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("Content-Length", String.format("%d", out.length));

			if (additionalHeaderField != null && additionalHeaderValue != null)
				con.setRequestProperty(additionalHeaderField, additionalHeaderValue);
			con.setDoOutput(true);
			os = con.getOutputStream();
			os.write(out);
			os.flush();
			os.close();
			// setDoOutput(true) makes this connection a POST; the output stream is closed before
			// the status is read, which sends the request.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 正常
				InputStream in = con.getInputStream();
				// Without a Content-Length the buffer starts at 0x7D000 bytes (512000) and doubles
				// each time it fills; a 600000-byte answer grows it to 1024000, then the read ends
				// at 600000 and the copy below trims it.
				int length = con.getContentLength(); 
				if (length <= 0) {
					length = 0x7D000;
				}
				byte[] data = new byte[length];
				int pos = 0;
				while (true) {
					// Reads at most 1024 bytes per call; when the content length is known, a full
					// buffer ends the loop.
					int toRead = Math.min(1024, length - pos);
					if (toRead <= 0) {
						// an answer of unknown length: the buffer grows until its end
						if (con.getContentLength() > 0)
							break;
						length <<= 1;
						data = Arrays.copyOf(data, length);
						continue;
					}
					int numBytesRead = in.read(data, pos, toRead);
					if (numBytesRead == -1)
						break;
					pos += numBytesRead;
				}

				// Trims the buffer to the bytes actually read, so the caller gets no trailing
				// zeros when the server sent fewer bytes than announced.
				if (length != pos) {
					byte[] res = new byte[pos];
					System.arraycopy(data, 0, res, 0, pos);
					data = res;
					res = null;
				}

				if (in != null) {
					in.close();
					in = null;
				}
				if (con != null) {
					con.disconnect();
					con = null;
				}
				return data;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	void reset() {
	}

	/**
	 * WFSServerUrl is the feature-service URL as given; WMSServerUrl is derived from it by
	 * setServerUrl.
	 */
	protected String WFSServerUrl;
	protected String WMSServerUrl;
	/**
	 * server, port and page are split from WFSServerUrl by setServerUrl and are what SendRequest
	 * connects to; initLicensedLayer resets server and page to null.
	 */
	protected String page;
	protected String server;
	protected int port;
	protected String username;
	protected String password;

	// WFST
	protected boolean isEditMode;
	/**
	 * The layer whose fields are in fieldNames; insert, update, delete and select all act on it.
	 */
	protected String curEditLayer;
	/**
	 * When null, deletes and updates match the feature by a FeatureId of "layer.oid"; otherwise by
	 * this property equal to the oid.
	 */
	protected String idField; // the name of the feature id field
	/**
	 * The feature class of the last select or selectWithLock; it holds the feature those calls
	 * returned.
	 */
	protected DynamicFeatureClass fClass;
	/**
	 * The latest result of getFeature, replaced by each successful call.
	 */
	protected GetFeatureResult getFeatureResult;

	void setServerUrl(String url) {
		if (url == null)
			return;

		WFSServerUrl = url;

		// The URL must have at least two characters, and its second-to-last one is replaced in the
		// copy only.
		char[] urls = url.toCharArray();
		urls[url.length() - 2] = 'm';
		WMSServerUrl = new String(urls);

		// 分析serverurl为 server,page,port
		int port;
		int offset;
		int offset1 = WFSServerUrl.indexOf(':', 5);
		if (offset1 != -1) {
			server = WFSServerUrl.substring(7, offset1);
			offset = WFSServerUrl.indexOf('/', offset1);
			port = Integer.parseInt(WFSServerUrl.substring(offset1 + 1, offset));
		} else {
			offset = WFSServerUrl.indexOf('/', 7);
			server = WFSServerUrl.substring(7, offset);
			port = 80;
		}

		this.port = port;

		// page is everything after the first slash that follows the host and port.
		page = WFSServerUrl.substring(offset + 1, WFSServerUrl.length());
	}

	protected String Namespace;
	protected String namespaceURL;
	/**
	 * The prefix and URI go into typename values and xmlns declarations of every
	 * DescribeFeatureType, GetFeature and Transaction request.
	 */
	void setNamespace(String name, String url) {
		Namespace = name;
		namespaceURL = url;
	}

	/**
	 * shapeFieldName is the field of gml type found by getFieldNames; insert and update need it
	 * set.
	 */
	protected String shapeFieldName;
	/**
	 * Codes set by getFieldNames: 1 point, 3 line, 5 polygon, 8 multipoint, 10 multipolygon, 12
	 * multiline, 100 any geometry, 0 unknown.
	 */
	protected int geometryType;
	protected boolean checked;
	public void setGeometryType(int geomType) {
		geometryType = geomType;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	/**
	 * The same setup with no level tags, extra parameters or clip envelope, so tile URLs are built
	 * from projection and tile size.
	 */
	boolean setupLayer(int pStoragetype, String url, IEnvelope maxExtent,
			float[] resolutions, int resolutionCount, String projection,
			String format, short tileWidth, short tileHeight) {
		return initLicensedLayer(pStoragetype, url, maxExtent, resolutions,
				resolutionCount, projection, format, tileWidth, tileHeight,
				null, null, null);
	}

	private int tileWidth;
	private int tileHeight;
	private String extraParams = null;
	private TileLoader tileLoader;

	/**
	 * First checks a license: it reads the file at the app's license path, or else <that
	 * directory>/<name from DataProvider.cxzvasf>.sn, or else the first plain file there whose
	 * path contains the DataProvider.oyjhnd name and ends in ".sn". Only when
	 * DataProvider.rewhnsgg returns 1 does setup go on; any other result, or any exception,
	 * returns false and leaves the layer unset.
	 */
	boolean initLicensedLayer(int pStoragetype, String url,IEnvelope maxExtent, float[] resolutions, int resolutionCount, String projection,String format, short tileWidth, short tileHeight, String[] levelTag, String extraParams, IEnvelope cardEnv) {
		try {
			TelephonyManager phoneMgr = (TelephonyManager)App.getInstance().getSystemService("phone");
			byte[] buf = FileReader.readAll(App.getInstance().getLicensePath());
			if (null == buf) {
				String licName = DataProvider.cxzvasf(phoneMgr, App.getInstance().getPackageName());
				String licFile = App.getInstance().getLicensePath();
				String licDir = licFile.substring(0, licFile.lastIndexOf('/'));
				buf = FileReader.readAll(licDir + "/" + licName + ".sn");
				if (null == buf) {
					String licName1 = DataProvider.oyjhnd(phoneMgr, App.getInstance().getPackageName());
					
					File dir = new File(licDir);
					File files[] = dir.listFiles();
					for (int i = 0; i < files.length; ++i) {
						if (!files[i].isDirectory()) {
							if (files[i].getAbsolutePath().indexOf(licName1) != -1 && files[i].getAbsolutePath().endsWith(".sn")) {
								licFile = files[i].getAbsolutePath();
								break;
							}
						}
					}
					buf = FileReader.readAll(licFile);
				}
			}
			// On a failed check the handler gets message 257 with the key name and arg1 1, and a
			// file named after that key is written to external storage, holding the key plus "_"
			// and the DataProvider.aggewar value when that is non-null.
			if (DataProvider.rewhnsgg(buf, phoneMgr, App.getInstance().getPackageName(), 1) != 1) {
				String licName = DataProvider.cxzvasf(phoneMgr, App.getInstance().getPackageName());

				Message msg = new Message();
				msg.what = 257;
				Bundle data = new Bundle();
				data.putString("key", licName);
				msg.setData(data);
				msg.arg1 = 1;
				App.getInstance().getMessageHandler().sendMessage(msg);
				
				FileWriter file = new FileWriter();
				String filePath = Environment.getExternalStorageDirectory().getPath();
				file.open(filePath + "/" + licName, true);
				file.write(licName);
				String extraKey = DataProvider.aggewar();
				if (extraKey != null) {
					file.write("_");
					file.write(extraKey);
				}
				file.close();

				return false;
			}

		} catch (Exception e) {
			return false;
		}
		// Settings are stored only after a passed check, so a failed call leaves url null and draw
		// returns at once.
		this.url = url;
		this.maxExtent = maxExtent;
		this.resolutions = resolutions;
		this.extraParams = extraParams;
		this.resolutionCount = resolutionCount;
		this.projection = projection;
		this.format = format;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		baseTileWidth = tileWidth;
		baseTileHeight = tileHeight;

		// Each level spans the whole maxExtent with tiles of tileWidth * resolution by tileHeight
		// * resolution map units; e.g. 256 px at 2.0 units per pixel gives 512-unit tiles.
		if (resolutionCount > 0) {
			grids = new TileLevel[resolutionCount];
			for (int i = 0; i < resolutionCount; ++i) {
				grids[i] = new TileLevel((float) maxExtent.getXMin(),(float) maxExtent.getYMin(), (float) maxExtent.getXMax(),(float) maxExtent.getYMax(), 
						tileWidth * resolutions[i], tileHeight * resolutions[i]);
				// With extraParams set, cardEnv and levelTag must be non-null and levelTag must
				// have resolutionCount entries, since each level takes clip bounds and its own
				// tag.
				if (this.extraParams != null) {
					grids[i].setClipBounds((float) cardEnv.getXMin(),(float) cardEnv.getYMin(), (float) cardEnv.getXMax(),(float) cardEnv.getYMax());
					grids[i].setLevelTag(levelTag[i]);
				}
			}
		} else
			grids = null;

		drawnGrid = null;

		isEditMode = false;
		WFSServerUrl = null;
		WMSServerUrl = null;
		curEditLayer = null;
		Namespace = null;
		namespaceURL = null;
		idField = null;
		fClass = null;
		geometryType = 0;
		shapeFieldName = null;
		getFeatureResult = null;
		username = null;
		password = null;

		// Make path to cache
		cacheDir = String.valueOf("/sdcard/").concat("cache");
		ensureDirectory(cacheDir);
		// The cache lives at /sdcard/cache/<layer name>, with ':' turned into '_'; a name
		// "roads:base" gives /sdcard/cache/roads_base. The root is made before the layer directory
		// because ensureDirectory creates only one level.
		cacheDir = String.format("%s/%s", cacheDir, name);
		cacheDir = cacheDir.replace(':', '_');
		ensureDirectory(cacheDir);
		pStorage = null;
		
		// Only type 1 opens an SQLite-backed cache; any other value leaves pStorage null and tiles
		// go to files under cacheDir.
		if (pStoragetype == 1) {
			pStorage = new SqliteTileCache();
			pStorage.open(cacheDir);
		}
		

		checked = false;
		swapAxes = false;
		server = null;
		page = null;

		// The loader is started with this layer as its TileLoadListener, so fetched tiles come
		// back through tileLoaded on the loader's side.
		tileLoader = new TileLoader();
		tileLoader.start(5, this);

		return true;
	}

	
	/**
	 * Downloads pUrl with a GET and returns the body, or null for any status other than 200 and
	 * for any exception, so callers only check for null. setFollowRedirects is static and applies
	 * to every HttpURLConnection in the process.
	 */
	byte[] fetchUrl(String pUrl, Long lastModTime) {
		try {
			URL url = new URL(pUrl);
			HttpURLConnection urlConnection;
			HttpURLConnection.setFollowRedirects(true);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			urlConnection.addRequestProperty("Accept", "*/*");
			urlConnection.addRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE)");

			urlConnection.connect();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code not ok");
			}
			InputStream in = urlConnection.getInputStream();
			int length = urlConnection.getContentLength();
			// Without a Content-Length the buffer starts at 0x3E800 bytes (256000) and doubles
			// each time it fills, as in SendRequest.
			if (length <= 0) {
				length = 0x3E800;
			}
			byte[] data = new byte[length];
			int pos = 0;
			while (true) {
				int toRead = Math.min(1024, length - pos);
				if (toRead <= 0) {
					// an answer of unknown length: the buffer grows until its end
					if (urlConnection.getContentLength() > 0)
						break;
					length <<= 1;
					data = Arrays.copyOf(data, length);
					continue;
				}
				int numBytesRead = in.read(data, pos, toRead);
				if (numBytesRead == -1) {
					break;
				}
				pos += numBytesRead;
			}
			if (length != pos) {
				byte[] res = new byte[pos];
				System.arraycopy(data, 0, res, 0, pos);
				data = res;
				res = null;
			}
			if (lastModTime != null) {
				urlConnection.getLastModified();
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean getEditMode() {
		return isEditMode;
	}

	/**
	 * Editing needs a feature-service URL; before setServerUrl this returns false and the mode
	 * stays off.
	 */
	public boolean beginEdit() {
		if (WFSServerUrl == null)
			return false;

		isEditMode = true;

		return true;
	}

	public void endEdit() {
		isEditMode = false;
	}

	public String getEditLayer() {
		return curEditLayer;
	}

	/**
	 * Clears fieldNames first; a non-null name is described through getFieldNames and becomes the
	 * edit layer only if that succeeds, while null just ends editing. On failure curEditLayer
	 * stays as getFieldNames left it.
	 */
	public boolean setEditLayer(String layerName) {
		fieldNames.removeAllElements();
		if (null != layerName) {
			if (!getFieldNames(layerName))
				return false;
		}

		curEditLayer = null;

		if (null != layerName)
			curEditLayer = layerName;

		return true;
	}

	/**
	 * Field names in server order, the shape field included; feature values are indexed by this
	 * order once NormalizeFeatureValues has run.
	 */
	protected Vector fieldNames = new Vector();
	/**
	 * Fills fieldNames, shapeFieldName and geometryType from a DescribeFeatureType answer and
	 * returns false on any fetch or parse failure. Describing a layer other than the edit layer
	 * calls setEditLayer(null), so curEditLayer becomes null; the query methods restore it
	 * afterwards.
	 */
	public boolean getFieldNames(String layerName) {

		// describing the edit layer again keeps it; another layer's fields end its editing
		if (null != curEditLayer && curEditLayer.equals(layerName))
			fieldNames.removeAllElements();
		else
			setEditLayer(null);

		String req = String.format("%s?request=DescribeFeatureType&typename=%s:%s&service=WFS&version=1.1.0",
						WFSServerUrl, Namespace, layerName);

		byte[] xml = fetchUrl(req, null);
		if (null == xml)
			return false;
		int size = xml.length;
		// A one-byte body is taken as a failed answer, as in the other fetchUrl callers.
		if (size == 1)
			return false;

		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			String s = new String(xml, 0, size, "UTF-8");
			InputSource sr = new InputSource(new StringReader(s));
			doc = builder.parse(sr);
		} catch (Exception e) {
			return false;
		}

		Element root = doc.getDocumentElement();
		if (root == null)
			return false;

		// Finds the first child of the schema root whose name contains "complexType".
		Node n = DomNodes.firstChild(root);
		boolean find = false;
		do {
			if (n == null)
				break;
			String name = n.getNodeName();
			if (name.indexOf("complexType") != -1) {
				find = true;
				break;
			}
			n = n.getNextSibling();
		} while (true);

		if (find == false)
			return false;

		// The field elements are expected four element levels below complexType; a missing level
		// returns false.
		n = DomNodes.firstChild(n);
		if (n == null)
			return false;
		n = DomNodes.firstChild(n);
		if (n == null)
			return false;
		n = DomNodes.firstChild(n);
		if (n == null)
			return false;
		n = DomNodes.firstChild(n);
		if (n == null)
			return false;

		// Every element with a name becomes a field, in document order; one without a name
		// attribute adds "".
		do {
			Element child = (Element) n;
			String fieldName = "";

			Node attr = child.getAttributeNode("name");
			if (attr != null)
				fieldName = attr.getNodeValue();

			attr = child.getAttributeNode("type");
			if (attr != null) {
				String v = attr.getNodeValue();
				// A type starting with "gml" or "GML" marks the geometry field, and its name is
				// kept as shapeFieldName.
				if (v != null && (v.startsWith("gml") || v.startsWith("GML"))) {
					if (null != shapeFieldName)
						shapeFieldName = null;
					shapeFieldName = fieldName;
					// The Multi forms are tested first because their names contain the single
					// forms: "gml:MultiPointPropertyType" contains "Point" and would otherwise
					// give 1 instead of 8. "gml:CurvePropertyType" gives 3 and
					// "gml:GeometryPropertyType" gives 100.
					if (v.indexOf("MultiPoint") != -1) {
						geometryType = 8;
					} else if (v.indexOf("Point") != -1) {
						geometryType = 1;
					} else if (v.indexOf("MultiLineString") != -1 || v.indexOf("MultiCurve") != -1) {
						geometryType = 12;
					} else if (v.indexOf("LineString") != -1 || v.indexOf("Curve") != -1) {
						geometryType = 3;
					} else if (v.indexOf("MultiSurface") != -1 || v.indexOf("MultiPolygon") != -1) {
						geometryType = 10;
					} else if (v.indexOf("Surface") != -1 || v.indexOf("Polygon") != -1) {
						geometryType = 5;
					} else if (v.indexOf("Geometry") != -1) {
						geometryType = 100;
					} else {
						// An unrecognized gml type clears the shape field and type and returns
						// false, leaving the fields read so far in fieldNames.
						if (null != shapeFieldName)
							shapeFieldName = null;
						geometryType = 0;
						return false;
					}
				}
			}

			fieldNames.addElement(fieldName);

			n = DomNodes.nextSibling(n);
		} while (n != null);

		return true;
	}

	public String getShapeFieldName() {
		return shapeFieldName;
	}

	public int getGeometryType() {
		return geometryType;
	}

	public int getFieldCount() {
		return fieldNames.size();
	}

	public String getFieldName(int index) {
		if (index >= fieldNames.size())
			return null;

		return (String) fieldNames.get(index);
	}

	public String getProjection() {
		return projection;
	}

	public String getWFSServerURL() {
		return WFSServerUrl;
	}

	public DynamicFeatureClass getFeatureClass() {
		return fClass;
	}

	/**
	 * Picks a zoom level, lays the visible tiles out from the first tile's screen corner and hands
	 * each tile to the cache, the loader or tileLoaded. The 500 ms sleep gives the loader time to
	 * finish pending tiles before a new batch starts.
	 */
	@Override
	public void draw(IDisplay pDisplay) {

		if (this.url == null)
			return;

		if (this.tileLoader.getPendingCount() != 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		display = pDisplay;

		DisplayTransformation transformation = (DisplayTransformation) pDisplay.getDisplayTransformation();
		int zoomIndex;

		// zoomScale is level zoom over current zoom; the loop stops at the first level with a
		// ratio strictly between 0.5 and 1.5, or at level 0 when its ratio is below 0.5. With
		// zooms [4, 2, 1] and a current zoom of 1.8, level 0 gives 2.22, level 1 gives 1.11, so
		// level 1 is used and 256-pixel tiles are drawn 284 wide.
		if (!transformation.fixZoomLevel) {
			float[] zooms = transformation.getZooms();
			int zoomCount = zooms.length;
			zoomScale = 0;
			for (zoomIndex = 0; zoomIndex < zoomCount; zoomIndex++) {
				zoomScale = zooms[zoomIndex] / transformation.getZoom();
				if (zoomIndex == 0 && zoomScale < 0.5)
					break;
				if (0.5 < zoomScale && zoomScale < 1.5)
					break;
			}
			tileWidth = (int) (baseTileWidth * zoomScale);
			tileHeight = (int) (baseTileHeight * zoomScale);

			// No level matched, so the last level is used, keeping the scale of the last ratio.
			if (zoomIndex == zoomCount)
				zoomIndex--;
			// Records the chosen level on the transformation without changing its zoom, so the
			// view does not move.
			transformation.setZoomIndexWithoutZoom((byte) zoomIndex);
		} else
			zoomIndex = transformation.getZoomIndex();

		// The level's grid gives the tiles covering the visible bounds; it is kept for
		// getFeatureInfo.
		TileGrid tileGrid = grids[zoomIndex].queryTiles(transformation.getVisibleBounds());
		drawnGrid = tileGrid;

		if (tileGrid.tiles == null)
			return;

		int x, y;

		// Draw tiles
		Point LeftTop = new Point();
		if (tileGrid.rows == 0 || tileGrid.cols == 0)
			return;

		// The top-left corner of tile [0][0] (xmin, ymax) is converted to screen pixels; every
		// other tile is placed from it by whole tile steps.
		transformation.fromMapPoint(new Point(tileGrid.tiles[0][0].mbr.getXMin(), tileGrid.tiles[0][0].mbr.getYMax()), LeftTop);

		// The origin is stored as short, so it is kept within the 16-bit range.
		tileGrid.originX = (short) LeftTop.getX();
		tileGrid.originY = (short) LeftTop.getY();

		// The count, the queue and the batch are shared with tileLoaded, which loader threads call,
		// so they change under its lock.
		synchronized (this) {
			// init tile count
			tileCount = tileGrid.rows * tileGrid.cols;

			// validate tile
			if (loadedTileCount > maxCachedTiles) {
				// Evicts oldest first: tiles are removed from the queue until 8 images remain; a
				// queued tile that no longer holds an image is dropped without changing the count.
				while (loadedTileCount > minCachedTiles) {
					Tile tile = (Tile) tileQueue.remove();
					if (tile == null) {
						break;
					}
					if (tile.image != null) {
						tile.image = null;
						tile.lastModified = -1;
						--loadedTileCount;
					}
				}
			}

			// Held true until tileLoaded counts the last tile of this batch, where it is reset to
			// false.
			mapControl.noCustomDraw = true;

			// Each batch opened here is closed by endBatch in tileLoaded when tileCount reaches
			// zero.
			if (pStorage != null)
				pStorage.beginBatch();
		}

		// tile loop
		for (int i = 0; i < tileGrid.rows; i++) {
			// Row i sits i tile heights below the origin's y value, and each column adds one
			// tileWidth to x; getFeatureInfo uses the same layout to map a click into a tile.
			y = (int) (LeftTop.getY() - tileHeight * i);
			x = (int) LeftTop.getX();
			for (int j = 0; j < tileGrid.cols; j++, x += tileWidth) {
				Tile tile = tileGrid.tiles[i][j];
				// a late tile is cached at the level it was requested for
				tile.zoomIndex = (byte) zoomIndex;
				byte[] tileData;

				// A tile without an image is looked up in the cache under tileLock, because loader
				// threads write to the same cache.
				if (tile.image == null) {
					tileLock.lock();
					try {
						tileData = loadTile(tile, zoomIndex);
					} finally {
						tileLock.unlock();
					}
					// A cache miss builds the tile URL, with the level tag when extra parameters
					// are set, or with projection and tile size otherwise, and queues the tile at
					// its screen position; it reaches tileLoaded later.
					if (tileData == null) {
						if (this.extraParams != null)
							tile.makeURL(
									this.url,
									this.name,
									this.format,
									this.extraParams,
									grids[zoomIndex].getLevelTag());
						else
							tile.makeURL(this.url, this.name, this.format,this.projection, this.tileWidth,this.tileHeight);
						tileLoader.addTask(tile, 0, x, y);
						continue;
					}

					// In edit mode a cached tile is refetched, so the map shows the server's
					// current state after an edit.
					if (isEditMode) {
						if (this.extraParams != null)
							tile.makeURL(this.url, this.name, this.format,this.extraParams,grids[zoomIndex].getLevelTag());
						else
							tile.makeURL(this.url, this.name, this.format,this.projection, this.tileWidth,this.tileHeight);
						tileLoader.addTask(tile, 0, x, y);
						continue;
					}

					// check update
					checked = true;
					if (!checked) {
						checked = true;
						if (this.extraParams == null)
							tile.makeURL(this.url, this.name, this.format,this.projection, this.tileWidth,this.tileHeight);
						else
							tile.makeURL(this.url, this.name, this.format,this.extraParams,grids[zoomIndex].getLevelTag());
						String req = String.format("%s&lm=%d", tile.url, tile.lastModified);

						Long lastModified = new Long(0);
						byte[] tileDataNew = fetchUrl(req, lastModified);
						int dataLenNew = tileDataNew.length;

						if (lastModified.longValue() == 0 && tileDataNew != null)
							checked = false;

						if ((dataLenNew == 1) && (tileDataNew != null))
							tileDataNew = null;

						if (tileDataNew != null && dataLenNew != 0 && lastModified.longValue() != 0 && tile.lastModified != -1) {

							tile.lastModified = lastModified.longValue();
							clearCache();
							if (tile.image != null)
								tile.image = null;
						}
						tileLoader.addTask(tile, 0, (int) LeftTop.getX() + tileWidth * j, (int) LeftTop.getY() - tileHeight * i);
						continue;
					}

				} else {
					// An already decoded tile is refetched only in edit mode; otherwise it is
					// redrawn below.
					if (isEditMode) {

						if (this.extraParams == null)
							tile.makeURL(this.url, this.name, this.format,this.projection, this.tileWidth, this.tileHeight);
						else
							tile.makeURL(this.url, this.name, this.format,this.extraParams,grids[zoomIndex].getLevelTag());
						tileLoader.addTask(tile, 0, x, y);
						continue;
					}
					// No new data: tileLoaded only draws the image the tile holds and counts it.
					tileData = null;
				}

				// Cached and held tiles pass through tileLoaded with cache false, so they are
				// drawn and counted without being written again.
				tileLoaded(tile, tileData, tileData == null ? 0 : tileData.length, null, 0, x, y, false);
			}
		}
	}

	/**
	 * File layout: one byte n, n characters of the decimal lastModified time, then the image
	 * bytes. For lastModified 1234 the file starts with byte 4, then "1234". Returns null when no
	 * file exists, which draw treats as a miss.
	 */
	protected byte[] loadTile(Tile tile, int zoomIndex) {
		if (pStorage != null)
			return pStorage.get(tile,zoomIndex);

		// Extract from cache dir
		byte[] data = FileReader.readAll(String.format("%s/%d/%d.dat",cacheDir, zoomIndex, tile.num));
		if (data == null)
			return null;

		// The length byte is read as a signed byte, so the time text may be at most 127
		// characters.
		int pos = 0;
		int len = data[pos++];
		tile.lastModified = Long.parseLong(new String(data, pos, len));
		pos += len;
		int datalen = data.length - pos;
		byte[] res = new byte[datalen];
		System.arraycopy(data, pos, res, 0, datalen);
		return res;
	}

	/**
	 * Writes the layout that loadTile reads: the length of the lastModified text as one byte, the
	 * text, then the tile bytes. The level directory is created first; cacheDir itself must exist.
	 */
	protected boolean cacheTile(int zoomIndex, Tile tile, byte[] tileData, int length) {

		if (pStorage != null)
			return pStorage.put(zoomIndex, tile, tileData,length);

		// Write to cache dir
		ensureDirectory(String.format("%s/%d", cacheDir, zoomIndex));
		String path = String.format("%s/%d/%d.dat", cacheDir, zoomIndex,tile.num);
		FileWriter writer = new FileWriter();
		writer.open(path, true);
		String lm = String.format("%d", tile.lastModified);
		int lmlen = lm.length();
		writer.write(lmlen);
		writer.write(lm);
		writer.write(tileData);
		writer.close();
		return true;
	}

	/**
	 * With SQLite storage the store is cleared; otherwise the whole cache directory, including the
	 * directory itself, is deleted.
	 */
	protected void clearCache() {
		if (pStorage != null) {
			pStorage.clear();
			return;
		}

		String path = String.format("%s/", cacheDir);
		File root = new File(path);
		deleteRecursively(root);
	}

	/**
	 * Synchronized on this object, like draw's setup block, so the image count, the queue and
	 * tileCount change one caller at a time. Called by draw for cached tiles and by the loader for
	 * fetched ones.
	 */
	@Override
	public synchronized void tileLoaded(Tile tile, byte[] tileData,
			int length, byte[] headers, int headerLength, int x, int y,
			boolean cache) {
		// Cache tiles
		if ((tileData != null)) {
			if (tile.image != null)
				tile.image = null;
			// Each new data block replaces any earlier image with a freshly decoded one.
			tile.image = new Image();
			if (tile.image != null) {
				boolean ret = tile.image.parse(tileData, 0, length);
				// Only loader results ask for caching; the write is made under tileLock, at the
				// level stored on the tile in draw.
				if (cache) {
					tileLock.lock();
					cacheTile(tile.zoomIndex, tile, tileData, length);
					tileLock.unlock();
				}
				// Only a successful decode is counted and queued for eviction; failed data leaves
				// the tile without an image, so nothing is drawn for it.
				if (!ret) {
					if (tile.image != null)
						tile.image = null;
				} else {
					++loadedTileCount;
					tileQueue.insert(tile);
				}
			}
		}

		// At a scale other than 1.0 the image is stretched to the scaled tile size; loader results
		// also ask the control to repaint.
		if (tile.image != null) {
			if (zoomScale != 1.0f)
				tile.image.draw(display.getCanvas(), x, y, tileWidth,tileHeight, tilePaint);
			else
				tile.image.draw(display.getCanvas(), x, y, tilePaint);
			if (cache)
				mapControl.repaint();
		}

		// The last tile of the batch triggers an optional refresh, a 100 ms pause, clearing
		// noCustomDraw and closing the cache batch.
		--tileCount;
		if (tileCount <= 0) {
			if (needsRefresh)
				mapControl.refreshAfter(0);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mapControl.noCustomDraw = false;
			if (pStorage != null)
				pStorage.endBatch();
		}
	}

	protected IGetFeatureListener gfListener;
	/**
	 * Builds one WFS 1.1.0 GetFeature POST: each layer parameter adds a wfs:Query with
	 * PropertyName entries for its return fields, an optional SortBy and an optional Filter, and
	 * the request carries maxFeatures and the layer's projection as srsName. Returns null for no
	 * parameters, a failed request or a response with no feature classes.
	 */
	public GetFeatureResult getFeature(QueryParam queryParam) {
		if (null == queryParam || 0 == queryParam.getParamCount())
			return null;

		String postData = String.format("<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\" maxFeatures=\"%d\" srsName=\"%s\">",
						Namespace, namespaceURL, queryParam.getMaxFeatures(), projection);
		int layerParamCount = queryParam.getParamCount();
		for (int i = 0; i < layerParamCount; ++i) {
			QueryLayerParam layerParam = queryParam.getParam(i);

			// layer name
			String queryTagName = String.format("<wfs:Query typeName=\"%s\">",layerParam.getLayerName());
			postData += queryTagName;

			// returnfields
			Vector returnFields = layerParam.getReturnFields();
			int returnFieldCount = returnFields.size();
			for (int k = 0; k < returnFieldCount; ++k) {
				String returnField = String.format("<ogc:PropertyName>%s</ogc:PropertyName>", returnFields.get(k));
				postData += returnField;
			}

			// orderbyfields
			Vector orderbyFields = layerParam.getOrderbyFields();
			int orderbyCount = orderbyFields.size();
			if (orderbyCount > 0) {
				postData += "<ogc:SortBy>";
				for (int j = 0; j < orderbyCount; ++j) {
					String orderbyField = String.format("<ogc:SortProperty><ogc:PropertyName>%s</ogc:PropertyName></ogc:SortProperty>", orderbyFields.get(j));
					postData += orderbyField;
				}
				postData += "</ogc:SortBy>";
			}

			// Filter
			String filter;
			// A spatial and an attribute filter are joined in one ogc:And, spatial first; a single
			// one goes into the Filter alone.
			if (layerParam.getAttFilter() != "" && layerParam.getSpatialFilter() != "") {
				filter = String.format("<ogc:Filter><ogc:And>%s%s</ogc:And></ogc:Filter>", layerParam.getSpatialFilter(), layerParam.getAttFilter());
				postData += filter;
			} else if (layerParam.getSpatialFilter() != "") {
				filter = String.format("<ogc:Filter>%s</ogc:Filter>", layerParam.getSpatialFilter());
				postData += filter;
			} else if (layerParam.getAttFilter() != "") {
				filter = String.format("<ogc:Filter>%s</ogc:Filter>", layerParam.getAttFilter());
				postData += filter;
			}

			postData += "</wfs:Query>";
		}
		postData += "</wfs:GetFeature>";

		// Posted to the server, port and page taken from the feature-service URL, with the stored
		// credentials.
		byte[] retBytes = SendRequest(server, port, username, password, page, postData, null, null);
		if (null == retBytes)
			return null;
		int respBytesLen = retBytes.length;

		GMLReader gpReader = new GMLReader(retBytes, respBytesLen);
		gpReader.readAllGML3();
		if (gpReader.fClasses.size() <= 0) {
			return null;
		}

		Vector tableNames = new Vector();
		Vector features = new Vector();
		// Each feature class that GMLReader found becomes one entry, its key as the table name
		// beside its features, in the key set's order.
		Set<String> keys = gpReader.fClasses.keySet();
		for (String k : keys) {
			tableNames.addElement(k);
			features.addElement(gpReader.fClasses.get(k));
		}
		if (null != getFeatureResult)
			getFeatureResult = null;
		getFeatureResult = new GetFeatureResult(tableNames, features);

		return getFeatureResult;
	}

	/**
	 * Each layer must be described first so its own shape field, geometry type and projection go
	 * into its BBOX filter. Describing can clear the edit layer, so the layer saved at the start
	 * is described again on failure and after the query.
	 */
	public GetFeatureResult getFeatureByRect(IEnvelope envelope,
			QueryParam queryParam) {
		String editLayer = curEditLayer;
		int queryLayerCount = queryParam.getParamCount();
		if (queryLayerCount <= 0) {
			return null;
		}

		for (int i = 0; i < queryLayerCount; i++) {
			QueryLayerParam layerParam = queryParam.getParam(i);
			if (null == layerParam.getLayerName())
				return null;

			if (!getFieldNames(layerParam.getLayerName())) {
				if (null != editLayer && !editLayer.equals(curEditLayer))
					setEditLayer(editLayer);
				return null;
			}
			// The envelope is passed as the filter's box; no geometry is given for BBOX.
			layerParam.SpatialFilterInsert(SpatialOperator.BBOX, null, envelope,
					0.0f, shapeFieldName, projection, geometryType, swapAxes);
		}

		GetFeatureResult re = getFeature(queryParam);
		// a query on another layer described that layer: describe the edit layer again
		if (null != editLayer && !editLayer.equals(curEditLayer))
			setEditLayer(editLayer);
		return re;
	}

	/**
	 * Describes each layer unless it is the edit layer, whose fields are already loaded, then adds
	 * a filter shaped for its geometry type: a small square for points, its outline for lines, the
	 * point itself for polygons. Other types, including 100 and 0, return null.
	 */
	public GetFeatureResult getFeatureByPoint(IPoint point,
			QueryParam queryParam, IDisplayTransformation displayTransformation) {
		String editLayer = curEditLayer;
		int queryLayerCount = queryParam.getParamCount();
		if (queryLayerCount <= 0) {
			return null;
		}

		for (int i = 0; i < queryLayerCount; i++) {
			QueryLayerParam layerParam = queryParam.getParam(i);

			if (null == layerParam.getLayerName())
				return null;

			if (null == curEditLayer
					|| !curEditLayer.equals(layerParam.getLayerName())) {
				if (!getFieldNames(layerParam.getLayerName())) {
					if (null != editLayer && !editLayer.equals(curEditLayer))
						setEditLayer(editLayer);
					return null;
				}
			}

			Geometry queryBoundGeom = null;
			SpatialOperator spatialOpt;
			switch (geometryType) {
			case 1: // point
			case 8: // multiPoint
				// Tolerance is map units per pixel times six, i.e. six pixels: a visible width of
				// 1200 m over 600 px gives 2 m per pixel, 12 m tolerance and a 24 m square around
				// the point.
				double tolerance = displayTransformation.getVisibleBounds().getWidth() / displayTransformation.getDeviceFrame().getWidth() * 6.0;
				IPoint[] points = new IPoint[5];
				points[0] = new Point(point.getX() - tolerance,point.getY() - tolerance);
				points[1] = new Point(point.getX() - tolerance,point.getY() + tolerance);
				points[2] = new Point(point.getX() + tolerance,point.getY() + tolerance);
				points[3] = new Point(point.getX() + tolerance,point.getY() - tolerance);
				points[4] = new Point(point.getX() - tolerance,point.getY()- tolerance);
				LinearRing bs = new LinearRing(points, 5);
				queryBoundGeom = new Polygon(bs);
				// Point features are matched when they lie within the closed square polygon; 5 is
				// passed as the polygon type of the filter shape.
				spatialOpt = SpatialOperator.Within;
				layerParam.SpatialFilterInsert(spatialOpt, queryBoundGeom,null, 0.0f, shapeFieldName, projection, 5, swapAxes);
				break;
			case 3: // lineString
			case 12: // multiLineString
				// Lines are matched against the square's closed outline, passed as a line string
				// with type 3, so lines crossing the square's edge are found.
				tolerance = displayTransformation.getVisibleBounds().getWidth()/ displayTransformation.getDeviceFrame().getWidth() * 6.0;
				points = new IPoint[5];
				points[0] = new Point(point.getX() - tolerance,point.getY() - tolerance);
				points[1] = new Point(point.getX() - tolerance,point.getY() + tolerance);
				points[2] = new Point(point.getX() + tolerance,point.getY() + tolerance);
				points[3] = new Point(point.getX() + tolerance,point.getY() - tolerance);
				points[4] = new Point(points[0].getX(), points[0].getY());
				queryBoundGeom = new LineString(points);
				spatialOpt = SpatialOperator.Intersects;
				layerParam.SpatialFilterInsert(spatialOpt, queryBoundGeom,null, 0.0f, shapeFieldName, projection, 3, swapAxes);
				break;
			// Polygons are matched when they contain the point itself; the argument must be a
			// Point instance for this cast.
			case 5: // polygon
			case 10: // multiPolygon
				queryBoundGeom = (Point) point;
				spatialOpt = SpatialOperator.Contains;
				layerParam.SpatialFilterInsert(spatialOpt, queryBoundGeom,null, 0.0f, shapeFieldName, projection, 1, swapAxes);
				break;

			default:
				return null;
			}

		}

		GetFeatureResult re = getFeature(queryParam);
		// a query on another layer described that layer: describe the edit layer again
		if (null != editLayer && !editLayer.equals(curEditLayer))
			setEditLayer(editLayer);
		return re;
	}

	/**
	 * Finds features that intersect the given line; it must be a LineString instance. Each layer
	 * is described first, and the edit layer is restored afterwards as in getFeatureByRect.
	 */
	public GetFeatureResult getFeatureByLine(ILineString lineString,QueryParam queryParam) {
		String editLayer = curEditLayer;
		int queryLayerCount = queryParam.getParamCount();
		if (queryLayerCount <= 0) {
			return null;
		}

		for (int i = 0; i < queryLayerCount; i++) {
			QueryLayerParam layerParam = queryParam.getParam(i);
			if (null == layerParam.getLayerName())
				return null;

			if (!getFieldNames(layerParam.getLayerName())) {
				if (null != editLayer && !editLayer.equals(curEditLayer))
					setEditLayer(editLayer);
				return null;
			}

			SpatialOperator spatialOpt = SpatialOperator.Intersects;
			layerParam.SpatialFilterInsert(spatialOpt, (LineString) lineString,null, 0.0f, shapeFieldName, projection, 3, swapAxes);
		}

		GetFeatureResult re = getFeature(queryParam);
		// a query on another layer described that layer: describe the edit layer again
		if (null != editLayer && !editLayer.equals(curEditLayer))
			setEditLayer(editLayer);
		return re;
	}

	/**
	 * Finds features lying within the given polygon, which must be a Polygon instance; described
	 * layers and the edit layer are handled as in getFeatureByRect.
	 */
	public GetFeatureResult getFeatureByPolygon(IPolygon polygon,QueryParam queryParam) {
		String editLayer = curEditLayer;
		int queryLayerCount = queryParam.getParamCount();
		if (queryLayerCount <= 0) {
			return null;
		}

		
		for (int i = 0; i < queryLayerCount; i++) {
			QueryLayerParam layerParam = queryParam.getParam(i);
			if (null == layerParam.getLayerName())
				return null;

			if (!getFieldNames(layerParam.getLayerName())) {
				if (null != editLayer && !editLayer.equals(curEditLayer))
					setEditLayer(editLayer);
				return null;
			}

			SpatialOperator spatialOpt = SpatialOperator.Within;
			layerParam.SpatialFilterInsert(spatialOpt, (Polygon) polygon, null,0.0f, shapeFieldName, projection, 5, swapAxes);
		}

		// get
		GetFeatureResult re = getFeature(queryParam);
		// a query on another layer described that layer: describe the edit layer again
		if (null != editLayer && !editLayer.equals(curEditLayer))
			setEditLayer(editLayer);
		return re;
	}

	/**
	 * Approximates the circle by an octagon with its vertices on the circle, so the octagon lies
	 * inside it, and finds features within that shape.
	 */
	public GetFeatureResult getFeatureByCircle(IPoint ipcenter, float fRadius,
			QueryParam queryParam) {
		String editLayer = curEditLayer;
		int queryLayerCount = queryParam.getParamCount();
		if (queryLayerCount <= 0)
			return null;

		// approximate the circle with an octagon
		IPoint[] pts = new IPoint [8 + 1];
		// Vertex i lies at angle i * 45 degrees: a centre (0, 0) and radius 10 give (10, 0),
		// (7.07, 7.07), (0, 10) and so on, rounded to float.
		for (int i = 0; i < 8; i++) {
			double x = ipcenter.getX() + fRadius * Math.cos(i * Math.PI/ 4);
			double y = ipcenter.getY() + fRadius * Math.sin(i * Math.PI/ 4);
			pts[i] = new Point((float) x, (float) y);
		}

		// 闭合
		double x0 = pts[0].getX();
		double y0 = pts[0].getY();
		IPoint pt = new Point(x0, y0);
		pts[8] = pt;
		// Nine points: the eight vertices plus a copy of the first, which closes the ring.
		LinearRing ls = new LinearRing(pts, 8 + 1);
		Polygon p = new Polygon(ls);
		for (int i = 0; i < queryLayerCount; i++) {
			QueryLayerParam layerParam = queryParam.getParam(i);
			if (null == layerParam.getLayerName())
				return null;

			if (!getFieldNames(layerParam.getLayerName())) {
				if (null != editLayer && !editLayer.equals(curEditLayer))
					setEditLayer(editLayer);
				return null;
			}

			layerParam.SpatialFilterInsert(SpatialOperator.Within, p, null, 0.0f,shapeFieldName, projection, 5,swapAxes);
		}

		// get
		GetFeatureResult re = getFeature(queryParam);
		// a query on another layer described that layer: describe the edit layer again
		if (null != editLayer && !editLayer.equals(curEditLayer))
			setEditLayer(editLayer);
		return re;
	}

	/**
	 * Asks the map server what lies under screen point (px, py) in the last drawn grid and returns
	 * the answer as parallel field and value lists. Returns null before any draw, when no tile
	 * holds the point, or when the request fails.
	 */
	public FeatureInfo getFeatureInfo(IDisplayTransformation displayTransformation, int px, int py) {
		if (drawnGrid == null)
			return null;

		Point point = new Point();
		displayTransformation.toMapPoint(px, py, point);
		int rows = drawnGrid.rows;
		int cols = drawnGrid.cols;

		// search for tile
		IEnvelope mbr = null;
		int row = 0;
		int col = 0;
		boolean find = false;
		// The first tile whose box strictly contains the point wins; a point exactly on a tile
		// edge matches no tile.
		for (int i = 0; i < rows; ++i) {
			for (int j = 0; j < cols; ++j) {
				mbr = drawnGrid.tiles[i][j].mbr;
				if (mbr == null)
					continue;
				if (!(point.getX() > mbr.getXMin()
						&& point.getX() < mbr.getXMax()
						&& point.getY() > mbr.getYMin() && point.getY() < mbr
						.getYMax()))
					continue;

				row = i;
				col = j;
				find = true;
				break;
			}

			if (find)
				break;
		}

		// find
		if (!find)
			return null;

		// Pixel offsets inside the tile follow draw's layout: origin x plus col tile widths,
		// origin y minus row tile heights. With originX 10, col 1, width 256 and px 300, xImg is
		// 34.
		int xImg = px - (drawnGrid.originX + col * tileWidth);
		int yImg = py - (drawnGrid.originY - row * tileHeight);

		// Send HTTP request
		String req = String.format(Locale.US, "%s?LAYERS=%s&FORMAT=%s&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetFeatureInfo&SRS=%s&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d&STYLES=&QUERY_LAYERS=%s&X=%d&Y=%d",
						url, name, format, projection, 
						mbr.getXMin(), mbr.getYMin(), mbr.getXMax(), mbr.getYMax(), 
						tileWidth, tileHeight, name, xImg, yImg);

		// Locale.US in the format above keeps '.' as the decimal mark in the BBOX numbers.
		byte[] content = fetchUrl(req, null);
		if (null == content || content.length == 1)
			return null;

		// parse WMS
		Vector fields = new Vector();
		Vector values = new Vector();
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		InputStreamReader isr = new InputStreamReader(bais);
		BufferedReader br = new BufferedReader(isr);
		String string;
		try {
			string = br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		if (string == null || string == "") {
			return null;
		}

		// The fixed first field label takes, as its value, the text between the first pair of
		// single quotes on the first line; without such a pair the result is null.
		fields.addElement("所属图层");

		int start = 0, end = 1;
		start = string.indexOf('\'', start);
		end = string.indexOf('\'', start + 1);
		if (start == -1 || end == -1) {
			fields.removeElementAt(0);
			return null;
		}
		values.addElement(string.substring(start + 1, end));

		int index = 0;

		do {
			try {
				string = br.readLine();
				if (string == "")
					break;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// Each later line of the form key=value splits at its first '=': "NAME=Main St" gives
			// field NAME with value "Main St". Lines without '=' are skipped.
			index = string.indexOf('=');
			if (index == -1)
				continue;

			fields.addElement(string.substring(0, index));
			values.addElement(string.substring(index + 1, string.length()));
		} while (true);

		FeatureInfo result = new FeatureInfo(this);
		result.fields = fields;
		result.values = values;

		return result;
	}

	@Override
	public boolean delete() {
		return false;
	}

	/**
	 * Deletes the feature from the edit layer by FeatureId "layer.oid", or by idField equal to the
	 * oid when an id field is set. The "id" header carries
	 * "name;format;projection;xmin,ymin,xmax,ymax" of the feature's extent; true only when the
	 * summary reports a nonzero delete count.
	 */
	public boolean deleteFeature(IFeature feature) {
		if (null == feature)
			return false;

		feature.getShape().recalcEnvelope();
		IEnvelope env = feature.getExtent();

		String req = null;
		if (null == idField)
			req = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Delete></wfs:Transaction>",
							Namespace, namespaceURL, Namespace, curEditLayer,curEditLayer, feature.getOid());
		else
			req = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Delete typeName=\"%s:%s\"><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>",
							Namespace, namespaceURL, Namespace, curEditLayer,idField, feature.getOid());

		String headerValue;
		// A shape without an envelope is treated as a point and given a box of ±0.000001 around
		// it: (120.5, 30.2) gives 120.499999,30.199999,120.500001,30.200001.
		if (null == env) {
			Point pt = (Point) feature.getShape();
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, pt.getX() - 0.000001f,pt.getY() - 0.000001f, pt.getX() + 0.000001f,pt.getY() + 0.000001f);
		} else
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, env.getXMin(), env.getYMin(),env.getXMax(), env.getYMax());

		byte[] response = SendRequest(server, port, username, password, page, req, "id", headerValue);
		if (0 == parseWFSTResult(response, WFSTransactionType.Delete))
			return false;
		return true;
	}

	/**
	 * Needs a described edit layer: without a shape field or with geometry type 0 it returns
	 * false. The feature's values and shape are written as GML in fieldNames order and wrapped in
	 * an element named after the edit layer; the "id" header carries the feature's extent as in
	 * deleteFeature.
	 */
	public boolean insertFeature(IFeature feature) {
		if (null == shapeFieldName || 0 == geometryType || null == feature)
			return false;

		String geomgml = GMLWriter.toGML3(fieldNames, feature, shapeFieldName,
				projection, geometryType, swapAxes);

		feature.getShape().recalcEnvelope();
		IEnvelope env = feature.getExtent();
		String req = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\"><wfs:Insert><%s>%s</%s></wfs:Insert></wfs:Transaction>",
						curEditLayer, geomgml, curEditLayer);
		
		String headerValue;
		if (null == env) {
			Point pt = (Point) feature.getShape();
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, pt.getX() - 0.000001f,pt.getY() - 0.000001f, pt.getX() + 0.000001f,pt.getY() + 0.000001f);
		} else
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, env.getXMin(), env.getYMin(),env.getXMax(), env.getYMax());
		
		byte[] response = SendRequest(server, port, username, password, page,req, "id", headerValue);
		if (0 == parseWFSTResult(response, WFSTransactionType.Insert))
			return false;
		return true;
	}

	/**
	 * Replaces only the geometry property of the feature, matched by oid. The header box is the
	 * union of the old extent and the new one, so it covers both where the feature was and where
	 * it now is; orginEnv is widened in place when the feature has an envelope.
	 */
	public boolean updateFeature(IFeature feature, IEnvelope orginEnv) {
		if (null == shapeFieldName || 0 == geometryType || null == feature
				|| null == orginEnv)
			return false;

		String geomgml = GMLWriter.toGML3(feature.getShape(), projection,
				geometryType, swapAxes);
		feature.getShape().recalcEnvelope();
		IEnvelope env = feature.getExtent();
		String req = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Update typeName=\"%s:%s\"><wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",
						Namespace, namespaceURL, Namespace, curEditLayer,shapeFieldName, geomgml);
		
		if (null == idField)
			req += String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",curEditLayer, feature.getOid());
		else
			req += String.format("<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>",idField, feature.getOid());

		String headerValue;
		// A point shape is first turned into a zero-size envelope, and the union goes into that
		// new envelope, leaving orginEnv as it was.
		if (null == env) {
			Point pt = (Point) feature.getShape();
			IEnvelope tempEnv = Envelope.createEnvelope(pt.getX(), pt.getX(),pt.getY(), pt.getY());
			tempEnv.union(orginEnv);
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, tempEnv.getXMin(),tempEnv.getYMin(), tempEnv.getXMax(), tempEnv.getYMax());
		} else {
			orginEnv.union(env);
			headerValue = String.format(Locale.US, "%s;%s;%s;%f,%f,%f,%f", name,format, projection, orginEnv.getXMin(),orginEnv.getYMin(), orginEnv.getXMax(), orginEnv.getYMax());
		}
		byte[] response = SendRequest(server, port, username, password, page,req, "id", headerValue);
		if (0 == parseWFSTResult(response, WFSTransactionType.Update))
			return false;
		return true;
	}

	/**
	 * Sends one Update property per non-empty, non-geometry value, matched by oid as in
	 * updateFeature. Values are read by fieldNames index, so they must already be in that order,
	 * as NormalizeFeatureValues leaves them.
	 */
	public boolean updateFeatureValues(IFeature feature) {
		if (null == shapeFieldName || null == feature)
			return false;

		String buf = String.format("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:%s=\"%s\"><wfs:Update typeName=\"%s:%s\">", Namespace, namespaceURL, Namespace, curEditLayer);
		int count = fieldNames.size();
		for (int i = 0; i < count; ++i) {
			// '&' is escaped before '<' and '>' so the entities they become are not escaped again:
			// "a<b&c" becomes "a&lt;b&amp;c".
			if (feature.getValues()[i].length() != 0 && !((String) fieldNames.get(i)).equals(shapeFieldName)) {
				String tmp = String.format("<wfs:Property><wfs:Name>%s</wfs:Name><wfs:Value>%s</wfs:Value></wfs:Property>",fieldNames.get(i), feature.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				buf += tmp;
			}
		}

		String tmp;
		if (null == idField)
			tmp = String.format("<ogc:Filter><ogc:FeatureId fid=\"%s.%d\"/></ogc:Filter></wfs:Update></wfs:Transaction>",curEditLayer, feature.getOid());
		else
			tmp = String.format("<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%d</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Update></wfs:Transaction>",idField, feature.getOid());
		buf += tmp;

		// Unlike the geometry methods, no "id" header is sent here.
		byte[] response = SendRequest(server, port, username, password,page, buf, null, null);
		if (0 == parseWFSTResult(response, WFSTransactionType.Update))
			return false;
		return true;
	}

	/**
	 * Sends a GetFeatureWithLock GET for at most one feature of the edit layer near the point,
	 * with the filter built for its geometry type as in getFeatureByPoint, and keeps the first
	 * feature class of the answer in fClass. Returns that class's first feature, or null for no
	 * edit layer, an unhandled type, a failed request or an empty answer.
	 */
	public IFeature selectWithLock(IPoint point,IDisplayTransformation displayTransformation) {
		if (null == curEditLayer)
			return null;

		String req = null;
		String reqUrl;

		double tolerance = 0;
		// Tolerance is six pixels in map units, as in getFeatureByPoint; the coordinate lists
		// repeat the first corner to close the ring.
		switch (geometryType) {
		case 1: // point
		case 8: // multiPoint
			tolerance = displayTransformation.getVisibleBounds().getWidth()/ displayTransformation.getDeviceFrame().getWidth()* 6.0;
			req = "%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Within><PropertyName>%s</PropertyName><Polygon srsName=\"%s\"><outerBoundaryIs><LinearRing><coordinates>%f,%f %f,%f %f,%f %f,%f %f,%f</coordinates></LinearRing></outerBoundaryIs></Polygon></Within></Filter>";
			reqUrl = String.format(Locale.US, req, this.WFSServerUrl,this.projection, this.curEditLayer, this.shapeFieldName, this.projection,point.getX() - tolerance, point.getY() - tolerance,point.getX() - tolerance, point.getY() + tolerance,point.getX() + tolerance, point.getY() + tolerance,point.getX() + tolerance, point.getY() - tolerance,point.getX() - tolerance, point.getY() - tolerance);
			break;
		case 3: // lineString
		case 12: // multiLineString
			tolerance = displayTransformation.getVisibleBounds().getWidth()/ displayTransformation.getDeviceFrame().getWidth()* 6.0;
			req = "%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Intersects><PropertyName>%s</PropertyName><LineString srsName=\"%s\"><coordinates>%f,%f %f,%f %f,%f %f,%f %f,%f</coordinates></LineString></Intersects></Filter>";
			reqUrl = String.format(Locale.US, req, this.WFSServerUrl,this.projection, this.curEditLayer, this.shapeFieldName, this.projection,point.getX() - tolerance, point.getY() - tolerance,point.getX() - tolerance, point.getY() + tolerance,point.getX() + tolerance, point.getY() + tolerance,point.getX() + tolerance, point.getY() - tolerance,point.getX() - tolerance, point.getY()- tolerance);
			break;
		case 5: // polygon
		case 10: // multiPolygon
			req = "%s?request=GetFeatureWithLock&srsname=%s&version=1.1.0&maxFeatures=1&typeName=%s&outputFormat=GML3&FILTER=<Filter><Contains><PropertyName>%s</PropertyName><Point srsName=\"%s\"><coordinates>%f,%f</coordinates></Point></Contains></Filter>";
			reqUrl = String.format(Locale.US, req, this.WFSServerUrl, this.projection, this.curEditLayer, this.shapeFieldName, this.projection, point.getX(), point.getY());
			break;

		default:
			return null;
		}
		// the filter is XML: it goes percent-encoded in the query string
		int filterAt = reqUrl.indexOf("&FILTER=") + 8;
		// The 8 characters of "&FILTER=" are skipped, so only the XML after them is
		// percent-encoded and the rest of the query string stays as it is.
		reqUrl = reqUrl.substring(0, filterAt) + Uri.encode(reqUrl.substring(filterAt));
		byte[] retBytes = fetchUrl(reqUrl, null);
		if (null == retBytes)
			return null;
		int size = retBytes.length;
		if (size == 1)
			return null;

		// The answer is parsed as GML 3; the first class from fClasses.elements() replaces the
		// previous selection.
		GMLReader gpReader = new GMLReader(retBytes, size);
		gpReader.readAllGML3();

		if (gpReader.fClasses.size() <= 0) {
			return null;
		}

		if (fClass != null) // destroy old fClass
		{
			int fieldCount = fClass.getFields().length;
			String[] fields = fClass.getFields();
			for (int i = 0; i < fieldCount; ++i) {
				fields[i] = null;
			}
			fClass = null;
		}

		fClass = gpReader.fClasses.elements().nextElement();
		if (fClass.getFeatureCount() > 0)
			return fClass.getFeature(0);
		else
			return null;
	}

	/**
	 * Selects one feature of the edit layer at the point through getFeatureByPoint, for the six
	 * geometry types it can filter. Because the layer is the edit layer, that call skips
	 * describing it again.
	 */
	public IFeature select(IPoint pt, IDisplayTransformation transformation) {
		if (null == curEditLayer)
			return null;

		switch (geometryType) {
		case 1: // point
		case 3: // lineString
		case 5: // polygon
		case 8: // multiPoint
		case 10: // multiPolygon
		case 12: // multiLineString
			break;

		default:
			return null;
		}
		
		// A one-feature query on the edit layer alone, so the result holds at most that layer's
		// class.
		QueryParam queryParam = new QueryParam();
		queryParam.setMaxFeatures(1);
		queryParam.createAndAddQueryLayerParam(curEditLayer);

		GetFeatureResult re = getFeatureByPoint(pt, queryParam, transformation);
		if (re == null || re.getCount() <= 0)
			return null;

		if (fClass != null) // destroy old fClass
		{
			int fieldCount = fClass.getFields().length;
			String[] fields = fClass.getFields();
			for (int i = 0; i < fieldCount; ++i) {
				fields[i] = null;
			}
			fClass = null;
		}

		// The first class becomes fClass and is removed from the result's list, leaving this layer
		// as the holder of the selected feature.
		fClass = re.getFeatureClass(0);
		re.fClasses.removeAllElements();
		if (fClass.getFeatureCount() > 0)
			return fClass.getFeature(0);
		else
			return null;
	}

}
