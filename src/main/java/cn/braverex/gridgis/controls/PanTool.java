/*
 * Turns touch input into map navigation: one finger pans the map and two fingers zoom or rotate
 * it. pointerPressed records the map point under the finger and an optional bitmap snapshot.
 * pointerDragged then tracks finger positions and derives a pan offset, zoom ratio or rotation,
 * and repaints. draw paints a shifted, scaled or rotated preview of that bitmap until
 * pointerReleased writes the result into the display transformation and refreshes the map. The
 * tool shares state with MapControl through its public flags (noCustomDraw, showImage, isMoving,
 * clearBack, offsetX/Y, gestureAngle), and ignores presses and drags while the refresh thread is
 * running.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.ucmap.OpenSourceMapLayer;

/**
 * 平移工具
 */
public class PanTool implements IMapTool {
	private MapControl mapControl;
	/**
	 * -1 marks "no position"; a second finger reported as -1 means a one-finger gesture, and draw
	 * skips the pinch preview while lastX2 or lastY2 is -1.
	 */
	private int lastX = -1, lastY = -1, lastX2 = -1, lastY2 = -1;
	/**
	 * startPoint is the map coordinate under the finger at press; lastMapPoint is reused as the
	 * output of each toMapPoint call during a drag.
	 */
	private IPoint startPoint, lastMapPoint = new Point();
	private boolean dragging = false;
	private int downX, downY;

	//双指缩放
	private double startDistance = -1, startAngle = -1, zoomScale; // 记录初始两指距离、角度以及缩放比例
	/**
	 * Midpoint of the two fingers when the pinch starts; the preview scales around it, and the
	 * committed zoom keeps the map point under it in place.
	 */
	private int pivotX, pivotY;// 缩放轴心点
	
	/**
	 * Degrees, start angle minus current angle of the line between the fingers.
	 */
	private double rotateAngle;
	private boolean smooth, pinching = false;
	//双指操作时，0--缩放，1--旋转
	private int gestureMode = 0;
	/**
	 * Set whenever a pinch preview is painted and cleared by a drag paint; a later one-finger
	 * release reads it to choose how to refresh.
	 */
	private boolean drawingScaled = false;
	private int deltaX,deltaY;
	private int twoFingerMode = 0;//0:'双指放大缩小',1:'双指旋转',2:智能识别
	private Paint paint;
	/** 拖动时的图层快照（包含自定义绘制） **/
	private Bitmap snapshot;
	public boolean state;
	
	/**
	 * 获取直线的旋转角度
	 * */
	public double getAngle(double pX1, double pY1, double pX2, double pY2) {
		// Angle in degrees of the line from (pX1,pY1) to (pX2,pY2), measured from +y toward +x.
		// Example (0,0)->(1,1): atan(1)=45 gives 45; (0,0)->(1,-1) gives 180-45=135. A horizontal
		// line gives 90 to the right and 270 otherwise, including identical points.
		double arcTan;
		double godAngle;
		if ((pY2 - pY1) == 0) {
			if ((pX2 - pX1) > 0)
				return 90;
			else
				return 270;
		}
		arcTan = Math.abs((pX2 - pX1) / (pY2 - pY1));
		godAngle = Math.atan(arcTan) / Math.PI * 180.0;
		if ((pY2 - pY1) > 0 && (pX2 - pX1) >= 0) {
			return godAngle;
		} else if ((pY2 - pY1) < 0 && (pX2 - pX1) >= 0) {
			return 180 - godAngle;
		} else if ((pY2 - pY1) < 0 && (pX2 - pX1) < 0) {
			return 180 + godAngle;
		} else if ((pY2 - pY1) > 0 && (pX2 - pX1) < 0) {
			return 360 - godAngle;
		}
		return godAngle;

	}
	
	public PanTool(MapControl mapControl) {
		this.mapControl = mapControl;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		smooth = false;
		gestureMode = 0;
	}

	public void openSmooth() {
		smooth = true;
	}

	public void closeSmooth() {
		smooth = false;
	}

	@Override
	public void action() {
	}

	@Override
	public void draw(Canvas g) {
		// While the finished map image is shown, the tool paints nothing.
		if (mapControl.showImage)
			return;
		// Pinch preview: the bitmap is scaled around the pivot in zoom mode or rotated about the
		// centre of the device frame in rotate mode.
		if (pinching && lastX2 != -1 && lastY2 != -1) {
			drawingScaled = true;
			g.save();
			if (gestureMode == 0 && zoomScale != 0)
				g.scale((float) zoomScale, (float) zoomScale, pivotX, pivotY);
			if (gestureMode == 1 && rotateAngle != 0) {
				g.rotate((float) rotateAngle, (float) mapControl.getDisplay()
						.getDisplayTransformation().getDeviceFrame().getWidth() / 2,
						(float) mapControl.getDisplay()
						.getDisplayTransformation().getDeviceFrame().getHeight() / 2);
			}
			g.drawBitmap(snapshot == null ? MapControl.image : snapshot, 0, 0, paint);
			g.restore();
		}
		// A non-smooth drag paints the bitmap shifted by the finger offset since press; in smooth
		// mode the extent has already moved, so the image is drawn unshifted.
		if (dragging) {
			drawingScaled = false;
			if (!smooth)
				g.drawBitmap(snapshot == null ? MapControl.image : snapshot, lastX - downX, lastY - downY, paint);
			else {
				g.drawBitmap(MapControl.image, 0, 0, paint);
			}
		}
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return true;
	}

	@Override
	public void pointerDragged(int x, int y, int x2, int y2) {
		if (mapControl.getRefreshManager().isThreadRunning())
			return;
		if (lastX != 0 && lastY != 0) {
		}
		// Positions are stored before any early return so draw always sees the latest fingers.
		lastX = x;
		lastY = y;
		lastX2 = x2;
		lastY2 = y2;
		if (x2 == -1 || y2 == -1) {
			// 如果没有拖动，则返回
			if (!dragging) {
				return;
			}
			// No movement since the reference point, so there is nothing to pan.
			if (downX == x && downY == y) {
				return;
			}
			mapControl.getDisplay().getDisplayTransformation()
					.toMapPoint(x, y, lastMapPoint);

			// Smooth mode moves the real extent on every event so the map point at the finger
			// returns to startPoint. downX/downY then become the new reference, making offsetX/Y
			// per-event deltas.
			if (smooth) {
				int dx = x - this.downX, dy = y - this.downY;
				IEnvelope env = mapControl.getExtent();
				env.offset(startPoint.getX() - lastMapPoint.getX(),
						startPoint.getY() - lastMapPoint.getY());
				lastMapPoint.setX(startPoint.getX());
				lastMapPoint.setY(startPoint.getY());
				mapControl.offsetX = dx;
				mapControl.offsetY = dy;
				downX = x;
				downY = y;

				if (this.mapControl.getDisplay().getDisplayTransformation()
						.getZooms() != null) {
					mapControl.clearBack = false;
				}
				mapControl.noCustomDraw = false;
				mapControl.refreshSync(env, true);
			} else {
				this.deltaX = x - downX;
				this.deltaY = y - downY;
				mapControl.view.repaint();
			}
		} else {
			// 双指操作
			if (!pinching) {
				dragging = false;
				// 开始缩放
				startDistance = Arithmetic.Distance(lastX, lastY, lastX2,
						lastY2);
				pivotX = (lastX + lastX2) / 2;
				pivotY = (lastY + lastY2) / 2;
				pinching = true;
				startAngle = getAngle(lastX, lastY, lastX2, lastY2);
			}
			double currentAngle = getAngle(lastX, lastY, lastX2, lastY2);
			rotateAngle = startAngle - currentAngle;
			double currentDistance = Arithmetic.Distance(lastX, lastY, lastX2,
					lastY2);
			// Smart mode switches to rotation once the angle changes by more than 10 degrees while
			// the spread has grown by less than 40 pixels. It then stays in rotation until the
			// next press resets gestureMode.
			if (twoFingerMode == 2 && Math.abs(rotateAngle) > 10
					&& currentDistance - startDistance < 40) {
				gestureMode = 1;
			}
			if (gestureMode == 1) {
				// The transformation angle is in radians; it is converted to degrees before the
				// preview rotation is added.
				mapControl.gestureAngle = (float) ((mapControl.getDisplay()
						.getDisplayTransformation().getAngle() / Math.PI * 180) + rotateAngle);
			} else {
				mapControl.gestureAngle = (float) (mapControl.getDisplay()
						.getDisplayTransformation().getAngle() / Math.PI * 180);
			}

			// Ratio of current to starting spread, e.g. 200 px growing to 300 px gives 1.5. The
			// clamp below keeps zoom/zoomScale inside [minZoom, maxZoom]; with zoom 8, maxZoom 10
			// and a ratio of 0.5, newZoom would be 16, so zoomScale becomes 0.8.
			zoomScale = currentDistance / startDistance;
			// 以下设置该比例下的预览图。
			// 将预览比例限制在最小和最大缩放级别之间
			{
				DisplayTransformation trans = (DisplayTransformation) mapControl
						.getDisplay().getDisplayTransformation();
				float newZoom = (float) (trans.getZoom() / zoomScale);
				if (newZoom >= trans.maxZoom) {
					zoomScale = trans.getZoom() / trans.maxZoom;
				} else if (newZoom <= trans.minZoom) {
					zoomScale = trans.getZoom() / trans.minZoom;
				}
			}
			mapControl.noCustomDraw = true;
			mapControl.view.repaint();
		}
	}

	@Override
	public void pointerPressed(int x, int y, int x2, int y2) {
		if (mapControl.getRefreshManager().isThreadRunning())
			return;
		// setTwoFingerMode resets gestureMode, so smart mode starts each gesture as zoom.
		mapControl.isMoving = true;
		setTwoFingerMode(twoFingerMode);
		snapshot = null;
		lastX = lastY = 0;
		/*
		 * 可能有自定义图层，把自定义图层也拿出来一起移动
		 * */
		if (this.mapControl.getCustomDraw() != null) {
			snapshot = mapControl.getImageCache().copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas();
			canvas.setBitmap(snapshot);
			mapControl.getCustomDraw().draw(canvas);
		}
		startPoint = new Point();
		mapControl.getDisplay().getDisplayTransformation()
				.toMapPoint(x, y, startPoint);
		lastMapPoint.setX(startPoint.getX());
		lastMapPoint.setY(startPoint.getY());
		downX = x;
		downY = y;
		dragging = true;
		mapControl.noCustomDraw = true;
		mapControl.showImage = false;
	}

	@Override
	public void pointerReleased(int x, int y, int x2, int y2) {
		if (snapshot != null) {
			snapshot.recycle();
			snapshot = null;
		}
		mapControl.isMoving = false;
		dragging = false;
		// A refresh is in progress: gesture state is reset without changing the extent.
		if (mapControl.getRefreshManager().isThreadRunning()) {
			// The gesture ends without a refresh: the next pinch starts afresh, and the view shows
			// the map again.
			pinching = false;
			mapControl.noCustomDraw = false;
			mapControl.showImage = true;
			return;
		}
		// No press was recorded, or the last pan already finished (startPoint is cleared after
		// committing).
		if (startPoint == null)
			return;
		// 双指操作。缩放或者旋转
		if (pinching) {
			// Rotation is committed by adding rotateAngle, converted from degrees to radians, to
			// the current angle.
			if (gestureMode == 1) {//旋转
				mapControl.noCustomDraw = false;
				mapControl.showImage = true;
				pinching = false;
				float oldAngle = this.mapControl.getDisplay().getDisplayTransformation().getAngle();
				mapControl.gestureAngle = (float) ((mapControl.getDisplay()
						.getDisplayTransformation().getAngle() / Math.PI * 180)+rotateAngle);
				this.mapControl
						.getDisplay()
						.getDisplayTransformation()
						.setAngle(
								(float) (oldAngle + rotateAngle
										* Math.PI / 180));
				mapControl.refresh();
				return;
			}
			// pp and pp1 are the map points under the pivot before and after the zoom change;
			// offsetting the extent by their difference keeps the pivot anchored.
			IPoint pp = new Point();
			mapControl.getDisplay().getDisplayTransformation()
					.toMapPoint(pivotX, pivotY, pp);
			pinching = false;
			double newZoom = this.mapControl.getDisplay()
					.getDisplayTransformation().getZoom()
					/ zoomScale;
			float[] zooms = null;
			if (((DisplayTransformation) this.mapControl.getDisplay()
					.getDisplayTransformation()).fixZoomLevel
					&& (zooms = this.mapControl.getDisplay()
						.getDisplayTransformation().getZooms()) != null) {
				// With fixed levels, i ends one before the first level smaller than newZoom. For
				// zooms {8,4,2,1} and newZoom 3 the loop stops at 2, so i becomes 1. If that
				// equals the current level, i steps one level in the pinch direction so a pinch
				// always changes level, then it is clamped to the array bounds.
				byte zLen = (byte)zooms.length;
				byte i = 0;
				for (; i < zLen; i++) {
					if (zooms[i] < newZoom)
						break;
				}
				i--;
				if (i == this.mapControl.getDisplay()
						.getDisplayTransformation().getZoomIndex()) {
					if (this.zoomScale > 1)
						i++;
					else
						i--;
				}
				if (i == zLen) {
					i = (byte)(i-1);
				}
				if (i < 0) {
					i = (byte)(i+1);
				}
				this.mapControl.getDisplay().getDisplayTransformation().setZoomIndex(i);
			} else {
				this.mapControl.getDisplay().getDisplayTransformation().setZoom((float) newZoom);
			}
			
			if (this.mapControl.getDisplay().getDisplayTransformation()
					.getZooms() != null) {
				OpenSourceMapLayer currentLayer = null;
				// clearBack is cleared only when layer 0 is an OpenSourceMapLayer not in offline
				// mode.
				if(this.mapControl.getMap().getLayerCount()>0){
					if(this.mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer)
				currentLayer = (OpenSourceMapLayer) this.mapControl
							.getMap().getLayer(0);
				}
				if (currentLayer != null
						&& !currentLayer.isOfflineMode()) {
					mapControl.clearBack = false;
				}
			}
			mapControl.noCustomDraw = false;
			mapControl.showImage = true;
			IPoint pp1 = new Point();
			mapControl.getDisplay().getDisplayTransformation()
					.toMapPoint(pivotX, pivotY, pp1);
			IEnvelope extent = mapControl.getExtent();
			extent.offset(pp.getX() - pp1.getX(), pp.getY() - pp1.getY());
			mapControl.refresh(extent);
			dragging = false;
		} else {
			mapControl.noCustomDraw = false;
			mapControl.showImage = true;
			deltaX = x - downX;
			deltaY = y - downY;
			// The extent shifts by the difference between the press point and the map point of the
			// last drag event, not the release position.
			if (!smooth && (deltaX != 0 || deltaY != 0)) {
				IEnvelope extent = mapControl.getExtent();
				extent.offset(startPoint.getX() - lastMapPoint.getX(),
						startPoint.getY() - lastMapPoint.getY());

				if (this.mapControl.getDisplay().getDisplayTransformation()
						.getZooms() != null) {
					OpenSourceMapLayer currentLayer = null;
					if(this.mapControl.getMap().getLayerCount()>0){
					if(this.mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer)
					currentLayer = (OpenSourceMapLayer) this.mapControl
								.getMap().getLayer(0);
					}
					if (currentLayer != null
							&& !currentLayer.isOfflineMode()) {
						mapControl.clearBack = false;
					}
				}
				// After a pinch preview the plain refresh is used; otherwise the pixel offset goes
				// to MapControl for the offset refresh.
				if (drawingScaled) {
					mapControl.refresh(extent);
				} else {
					mapControl.offsetX = deltaX;
					mapControl.offsetY = deltaY;
					mapControl.refresh(extent, true);
				}

				startPoint = null;
			}

			dragging = false;
		}
	}

	/**
	 * 0 fixes zoom and 1 fixes rotation; 2 (smart) starts as zoom and may switch to rotation
	 * during the drag.
	 */
	public void setTwoFingerMode(int mode) {
		this.twoFingerMode = mode;
		if (this.twoFingerMode == 2)
			gestureMode = 0;
		else
			gestureMode = this.twoFingerMode;
	}
}
