package cn.braverex.gridgis.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.mapLayer.FeatureLayer;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;

import java.util.Timer;

/**
 * The map widget. Its view shows the map's layers, rendered into an image on a background thread,
 * and hands touches and keys to the current tool. The layers' features are labelled by name, or
 * by a feature layer's display field.
 */
public class MapControl {
	/** the rendered map */
	public static Bitmap image;
	public MapView view;
	/** false while a tool draws a gesture's preview instead of the image */
	public boolean showImage = true;
	/** the map's angle in degrees during a rotating gesture */
	public float gestureAngle;
	/** false: the next render draws over the old image */
	public boolean clearBack = true;
	public IMapTool currentTool;
	public boolean isMoving;
	public boolean noCustomDraw;
	/** the pixels the map moved by, for a render that keeps the old image */
	public int offsetX, offsetY;
	public int blinkColor1 = Color.RED, blinkColor2 = Color.YELLOW;
	public int refreshCount;
	RefreshManager refreshManager;
	Bitmap animationBitmap;
	double animationOffset;
	float animationPosition;
	Bitmap panBitmap;
	float panOffsetX, panOffsetY;
	boolean panBitmapUsed;
	Object panGeometryInvisibleLayers;
	Object panInvisibleGeometryLayers;

	private Map map;
	private IEnvelope extent;
	private DisplayTransformation trans;
	private Display display;
	private Canvas canvas;
	private int backColor = Color.WHITE;
	private CustomDraw customDraw;
	private Timer timer = new Timer(true);
	private BlinkTask blinkTask;

	/**
	 * An overlay the application paints over the map.
	 */
	public interface CustomDraw {
		void draw(Canvas canvas);
	}

	/**
	 * Shows the extent, fitted to the view, once the view has its size.
	 */
	public MapControl(Context context, IEnvelope extent) {
		if (App.getInstance() == null || App.getInstance().getBaseContext() != context.getApplicationContext())
			new App(context);
		this.extent = extent;
		map = new Map(extent);
		view = new MapView(context);
		refreshManager = new RefreshManager(this);
		currentTool = new PanTool(this);
	}

	/**
	 * The view of the map control.
	 */
	public class MapView extends View {
		private int downX, downY;
		private boolean released;
		private Runnable longPress;

		MapView(Context context) {
			super(context);
			setFocusable(true);
		}

		/**
		 * Paints again, from any thread.
		 */
		public void repaint() {
			postInvalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (w > 0 && h > 0)
				init(w, h);
		}

		@Override
		protected void onDraw(Canvas g) {
			if (panBitmapUsed) {
				// an animated pan: the snapshot it moves, instead of the image
				g.drawColor(backColor);
				if (animationBitmap != null && !animationBitmap.isRecycled())
					g.drawBitmap(animationBitmap, animationPosition, 0, null);
				else if (panBitmap != null && !panBitmap.isRecycled())
					g.drawBitmap(panBitmap, panOffsetX, panOffsetY, null);
			} else if (showImage && image != null)
				g.drawBitmap(image, 0, 0, null);
			else
				g.drawColor(backColor);
			if (currentTool != null)
				currentTool.draw(g);
			synchronized (MapControl.this) {
				if (blinkTask != null)
					blinkTask.draw(g);
			}
			if (customDraw != null && !noCustomDraw)
				customDraw.draw(g);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			IMapTool tool = currentTool;
			if (tool == null || display == null)
				return false;
			int x = (int) e.getX(0), y = (int) e.getY(0);
			boolean two = e.getPointerCount() > 1;
			int x2 = two ? (int) e.getX(1) : -1, y2 = two ? (int) e.getY(1) : -1;
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				released = false;
				downX = x;
				downY = y;
				tool.pointerPressed(x, y, -1, -1);
				if (tool instanceof IMapTool2) {
					final IMapTool2 tool2 = (IMapTool2) tool;
					longPress = new Runnable() {
						public void run() {
							tool2.onLongPressed();
							// the long press ends the gesture: its release is no tap
							released = true;
						}
					};
					postDelayed(longPress, tool2.getLongPressTime());
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (longPress != null && (two || Math.abs(x - downX) > ((IMapTool2) tool).getLongPressTolerance()
						|| Math.abs(y - downY) > ((IMapTool2) tool).getLongPressTolerance()))
					stopLongPress();
				if (!released)
					tool.pointerDragged(x, y, x2, y2);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopLongPress();
				// the gesture ends when its first finger lifts
				if (!released)
					tool.pointerReleased(x, y, x2, y2);
				released = true;
				break;
			}
			return true;
		}

		private void stopLongPress() {
			if (longPress != null)
				removeCallbacks(longPress);
			longPress = null;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return currentTool != null && currentTool.keyPressed(keyCode);
		}
	}

	private synchronized void init(int w, int h) {
		image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(image);
		IEnvelope shown = fit(getExtent(), w, h);
		trans = new DisplayTransformation(new Envelope(0, w, 0, h), new Envelope(), map.getFullExtent(), 0, false);
		trans.setVisibleBounds(shown);
		if (display == null) {
			display = new Display(canvas, trans);
			display.setLabelColor(Color.BLACK);
		} else {
			display.setCanvas(canvas);
		}
		display.setDisplayTransformation(trans);
		refresh();
	}

	/**
	 * The envelope about env's centre that shows all of env at the view's aspect.
	 */
	private static IEnvelope fit(IEnvelope env, int w, int h) {
		double zoom = Math.max(env.getWidth() / w, env.getHeight() / h);
		double x = (env.getXMin() + env.getXMax()) / 2, y = (env.getYMin() + env.getYMax()) / 2;
		return new Envelope(x - zoom * w / 2, x + zoom * w / 2, y - zoom * h / 2, y + zoom * h / 2);
	}

	/**
	 * Sets the map's full extent and shows it.
	 */
	public void initMap(IEnvelope fullExtent) {
		map.setFullExtent(fullExtent);
		extent = fullExtent;
		if (trans != null) {
			trans.setBounds(fullExtent);
			trans.setVisibleBounds(fit(fullExtent, view.getWidth(), view.getHeight()));
		}
	}

	public IDisplay getDisplay() {
		return display;
	}

	public IMap getMap() {
		return map;
	}

	/**
	 * A copy of the visible bounds.
	 */
	public IEnvelope getExtent() {
		IEnvelope env = trans == null ? extent : trans.getVB();
		return new Envelope(env.getXMin(), env.getXMax(), env.getYMin(), env.getYMax());
	}

	public RefreshManager getRefreshManager() {
		return refreshManager;
	}

	public Bitmap getImageCache() {
		return image;
	}

	public Bitmap getCache() {
		return image;
	}

	public int getBackColor() {
		return backColor;
	}

	public CustomDraw getCustomDraw() {
		return customDraw;
	}

	public void setCustomDraw(CustomDraw customDraw) {
		this.customDraw = customDraw;
	}

	/**
	 * Makes the tool take the events; a tool that is an IMapTool2 is told when it is replaced.
	 */
	public void setCurrentTool(IMapTool tool) {
		if (currentTool instanceof IMapTool2)
			((IMapTool2) currentTool).onRemove();
		currentTool = tool;
	}

	public void refresh() {
		refresh(getExtent());
	}

	public void refresh(IEnvelope env) {
		refresh(env, false);
	}

	/**
	 * shift: the map moved by offsetX and offsetY; the old image and labels are kept, moved.
	 */
	public void refresh(IEnvelope env, boolean shift) {
		if (display != null)
			refreshManager.refresh(env, refreshCount + 1, shift);
	}

	/**
	 * As refresh, on the calling thread.
	 */
	public void refreshSync(IEnvelope env, boolean shift) {
		if (display != null)
			render(env, shift, refreshCount + 1);
	}

	public void refreshAfter(int ms) {
		view.postDelayed(new Runnable() {
			public void run() {
				refresh();
			}
		}, ms);
	}

	/**
	 * Paints the view again without rendering the layers.
	 */
	public void repaint() {
		view.repaint();
	}

	/**
	 * Slides a snapshot of the map across the view, from x = y to x = y + dx, then shows the map
	 * again once its running render ends.
	 */
	public void animatePan(double dx, double y) {
		if (display == null)
			return;
		animationBitmap = image.copy(Bitmap.Config.ARGB_8888, false);
		animationOffset = 0;
		animationPosition = (float) y;
		panBitmapUsed = true;
		new Thread(new PanAnimator(this, dx, y)).start();
	}

	/**
	 * Moves the map by dx, dy pixels: a snapshot of it slides there while the moved map renders.
	 */
	public void animatePixelPan(int dx, int dy) {
		if (display == null)
			return;
		IPoint from = new Point(), to = new Point();
		trans.toMapPoint(0, 0, from);
		trans.toMapPoint(dx, dy, to);
		IEnvelope env = getExtent();
		env.offset(from.getX() - to.getX(), from.getY() - to.getY());
		panBitmap = image.copy(Bitmap.Config.ARGB_8888, false);
		panOffsetX = panOffsetY = 0;
		panBitmapUsed = true;
		offsetX = dx;
		offsetY = dy;
		refresh(env, true);
		new Thread(new PixelPanAnimator(this, dx, dy)).start();
	}

	/**
	 * Renders target, a linked control, at its extent over its old image once its running render
	 * ends; meanwhile this control's tool takes no events.
	 */
	public void refreshLinked(MapControl target) {
		new RefreshThread(this, target).start();
	}

	synchronized void render(IEnvelope env, boolean shift, int refreshNo) {
		trans.setVisibleBounds(env);
		display.beginDraw();
		int w = image.getWidth(), h = image.getHeight();
		canvas.save();
		if (shift) {
			// the old image, moved; the layers are drawn only where it left the view uncovered
			Bitmap old = image.copy(Bitmap.Config.ARGB_8888, false);
			canvas.drawColor(backColor);
			canvas.drawBitmap(old, offsetX, offsetY, null);
			old.recycle();
			canvas.clipOutRect(offsetX, offsetY, offsetX + w, offsetY + h);
		} else if (clearBack) {
			canvas.drawColor(backColor);
		}
		clearBack = true;
		int count = map.getLayerCount();
		for (int i = 0; i < count; i++) {
			ILayer layer = map.getLayer(i);
			if (layer.getVisible())
				layer.draw(display);
		}
		canvas.restore();
		if (shift)
			display.clearGrid(offsetX, offsetY, w, h);
		else
			display.clearGrid();
		// point symbols first, so that no label covers them; then the labels
		for (int i = 0; i < count; i++) {
			ILayer layer = map.getLayer(i);
			if (layer instanceof IFeatureLayer && layer.getVisible())
				display.fillGrid(((IFeatureLayer) layer).getFeatureClass(), symbolSize((IFeatureLayer) layer));
		}
		for (int i = 0; i < count; i++) {
			ILayer layer = map.getLayer(i);
			if (layer instanceof FeatureLayer && layer.getVisible()) {
				IFeatureClass fc = ((FeatureLayer) layer).getFeatureClass();
				display.label(fc, fc.findField(((FeatureLayer) layer).getDisplayField()), symbolSize((FeatureLayer) layer), i);
			} else if (layer instanceof FixedShapefileLayer && layer.getVisible()) {
				IFeatureClass fc = ((FixedShapefileLayer) layer).getFeatureClass();
				display.label(fc, fc.findField(((FixedShapefileLayer) layer).getDisplayField()), symbolSize((FixedShapefileLayer) layer), i);
			}
		}
		for (int i = 0; i < count; i++)
			map.getLayer(i).finalDraw();
		refreshCount = refreshNo;
		view.repaint();
	}

	private static int symbolSize(IFeatureLayer layer) {
		ISymbol symbol = layer.getRenderer().getSymbolByFeature(null);
		return symbol instanceof IMarkerSymbol ? (int) ((IMarkerSymbol) symbol).getSize() : 0;
	}

	/**
	 * Blinks the feature with its symbol in the layer; (null, null) stops the blinking.
	 */
	public synchronized void flashFeature(ILayer layer, IFeature feature) {
		if (blinkTask != null)
			blinkTask.cancel();
		blinkTask = null;
		if (layer instanceof IFeatureLayer && feature != null) {
			ISymbol symbol = ((IFeatureLayer) layer).getRenderer().getSymbolByFeature(feature);
			// a feature that its renderer gives no symbol is not drawn, and does not flash
			if (symbol != null) {
				blinkTask = new BlinkTask(this, feature.getShape(), symbol, this);
				timer.schedule(blinkTask, 0, 300);
			}
		}
		repaint();
	}

	/**
	 * As flashFeature(null, feature): stops the blinking (the edit tools call it with null).
	 */
	public void flashFeature(IFeature feature) {
		flashFeature(null, feature);
	}
}
