/*
 * Converts between map coordinates and device pixels for one view: zoom holds map units per pixel,
 * originX and originY hold the top-left map corner of the visible envelope, and a non-zero angle
 * turns screen points about the device-frame centre. fromMapPoint and TransformRect go from map to
 * screen, toMapPoint goes back, and TransformMeasures scales lengths. setVisibleBounds, setZoom
 * and the zoom-index methods keep visibleBounds, zoom and origin in step, and setAngle refreshes
 * the box that getVisibleBounds returns. An installed filter can replace inputs, adjust outputs,
 * or override the zoom and the visible box.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.spatialReference.ISpatialReference;

public final class DisplayTransformation implements IDisplayTransformation
{
	IEnvelope deviceFrame;
	IEnvelope bounds;
	/**
	 * The constructor keeps the caller's view envelope object itself here, and setVisibleBounds
	 * and setZoom then call putCoords and expand on that same object.
	 */
	IEnvelope visibleBounds;
	float zoom;
	private int units;
	private ISpatialReference spatialReference;
	private float[] zooms;
	/**
	 * Zoom indexes are bytes, so they range from -128 to 127; the constructor opens min and max to
	 * that whole range.
	 */
	private byte minZoomIndex;
	private byte maxZoomIndex;
	private byte zoomIndex;
	private float angle;
	/**
	 * originX, originY, zoom, sinAngle, cosAngle, centerX, centerY and filter are read directly by
	 * NewDisplayTransformation.loadFrom, so every method that changes one of them should leave
	 * them consistent.
	 */
	double originX;
	double originY;
	float sinAngle;
	float cosAngle;
	/**
	 * sin and cos of the negated angle, used by toMapPoint to undo the rotation that fromMapPoint
	 * applies.
	 */
	private float inverseSin;
	private float inverseCos;
	private IEnvelope rotatedBounds;
	private boolean smoothMode;
	IDisplayTransformationFilter filter;
	/**
	 * Holds the envelope that was visible before the latest setVisibleBounds call.
	 */
	private IEnvelope lastVisibleBounds;
	public boolean fixZoomLevel=true;
	/**
	 * setZooms derives these limits from the zoom table; this class does not read them itself.
	 */
	public float maxZoom=1.0e8f;
	public float minZoom=-1.0e8f;
	public IEnvelope getVisibleBounds() 
	{
		// The filter's box wins; otherwise rotatedBounds is the exact visible envelope at angle 0
		// and the enclosing square when rotated, and getVB gives the unrotated envelope.
		if (filter != null && filter.getVisibleBounds() != null)
		{
			return filter.getVisibleBounds();
		}
		return rotatedBounds;
	}

	public DisplayTransformation(IEnvelope deviceRect, IEnvelope viewBounds,
			IEnvelope mapBounds, int units, boolean smooth)
	{
		this.deviceFrame = deviceRect;
		this.visibleBounds = viewBounds;
		this.bounds = mapBounds;
		this.units = units;
		this.smoothMode = smooth;
		// Map units per pixel, for example a view 1000 units wide on a device 500 pixels wide
		// gives zoom 2.
		this.zoom = (float) (viewBounds.getWidth() / deviceRect.getWidth());
		this.originX = viewBounds.getXMin();
		// The origin is the top edge (YMax) because screen y grows downward.
		this.originY = viewBounds.getYMax();
		this.filter = null;
		this.minZoomIndex = -128;
		this.maxZoomIndex = 127;
		this.angle = 0;
		// viewBounds must be an Envelope, or this cast throws ClassCastException.
		Envelope envelope = (Envelope) viewBounds;
		this.rotatedBounds = (IEnvelope) envelope.Clone();
		this.lastVisibleBounds = (IEnvelope) envelope.Clone();
		// The device-frame centre is the pivot for rotation in both directions.
		this.centerX = (deviceFrame.getXMin() + deviceFrame.getXMax()) / 2d;
		this.centerY = (deviceFrame.getYMin() + deviceFrame.getYMax()) / 2d;
	}

	public float TransformMeasures(float measures, boolean flag)
	{
		// True turns pixels into map units, false turns map units into pixels: with zoom 2, 10
		// becomes 20 or 5.
		if (flag)
		{
			return measures * zoom;
		}
		return measures / zoom;
	}

	public void TransformRect(IEnvelope src, IEnvelope dest, boolean flag)
	{
		if (this.filter != null)
		{
			IEnvelope newBounds = this.filter.TransformRect(src, dest, flag);
			if (newBounds != null)
			{
				src = newBounds;
			}
		}
		// Example: visible XMin 100 and YMax 500, zoom 2, src x 120..140 and y 460..480 gives dest
		// x 10..20 and y 10..20, with y flipped so the top map edge maps to YMin; no rotation is
		// applied here.
		dest.setXMin((src.getXMin() - visibleBounds.getXMin()) / zoom);
		dest.setXMax((src.getXMax() - visibleBounds.getXMin()) / zoom);
		dest.setYMin((visibleBounds.getYMax() - src.getYMax()) / zoom);
		dest.setYMax((visibleBounds.getYMax() - src.getYMin()) / zoom);
	}

	public void fromMapPoint(double x, double y, IPoint dest)
	{
		if (filter != null)
		{
			IPoint point = new Point(x, y);
			IPoint newPoint = filter.fromMapPoint(point, dest);
			if (newPoint != null)
			{
				point = newPoint;
			}
			x = point.getX();
			y = point.getY();
		}
		// Example: originX 100, originY 1000, zoom 2 turns map point (120, 900) into screen point
		// (10, 50).
		dest.setX((x - originX) / zoom);
		dest.setY((originY - y) / zoom);
		// Rotation runs only for a non-zero angle, so the sin and cos left from an earlier
		// setAngle call are unused at angle 0.
		if (this.angle != 0)
		{
			double x1 = dest.getX() - centerX;
			double y1 = dest.getY() - centerY;
			dest.setX(cosAngle * x1 - sinAngle * y1 + centerX);
			dest.setY(sinAngle * x1 + cosAngle * y1 + centerY);
		}
	}

	public void fromMapPoint(IPoint src, IPoint dest)
	{
		IPoint newPoint;
		if (filter != null)
		{
			// The filter may return a substitute source point; null keeps src.
			newPoint = filter.fromMapPoint(src, dest);
			if (newPoint != null)
			{
				src = newPoint;
			}
		}
		dest.setX((src.getX() - originX) / zoom);
		dest.setY((originY - src.getY()) / zoom);
		if (this.angle != 0)
		{
			double x = dest.getX() - centerX;
			double y = dest.getY() - centerY;
			dest.setX(cosAngle * x - sinAngle * y + centerX);
			dest.setY(sinAngle * x + cosAngle * y + centerY);
		}
	}

	public float getAngle()
	{
		return this.angle;
	}

	public IEnvelope getBounds()
	{
		return this.bounds;
	}

	public IEnvelope getDeviceFrame()
	{
		return this.deviceFrame;
	}

	public IDisplayTransformationFilter getFilter()
	{
		return this.filter;
	}

	public IEnvelope getLastVisibleBounds()
	{
		return this.lastVisibleBounds;
	}

	public ISpatialReference getSpatialReference()
	{
		return this.spatialReference;
	}

	public int getUnits()
	{
		return this.units;
	}

	public IEnvelope getVB()
	{
		return this.visibleBounds;
	}

	public float getZoom()
	{
		if (filter != null)
		{
			// A filter can report its own zoom derived from the stored one.
			return filter.getZoom(zoom);
		}
		return this.zoom;
	}

	public byte getZoomIndex()
	{
		return zoomIndex;
	}

	public float[] getZooms()
	{
		return this.zooms;
	}

	public boolean isSmoothMode()
	{
		return this.smoothMode;
	}

	public void setAngle(float angle)
	{
		// The angle is reduced modulo 2π; sin and cos use the unreduced argument, which gives the
		// same values.
		this.angle = (float) (angle % (Math.PI * 2));
		if (angle != 0)
		{
			sinAngle = (float) Math.sin(angle);
			cosAngle = (float) Math.cos(angle);
			inverseSin = (float) Math.sin(-angle);
			inverseCos = (float) Math.cos(-angle);
			double width = visibleBounds.getWidth();
			double height = visibleBounds.getHeight();
			// Half the view diagonal, so the square holds the view at any rotation: a 600 by 800
			// view gives radius 500 and a 1000 by 1000 square.
			double radius = Math.sqrt(width * width + height * height) / 2;
			double centerx = (visibleBounds.getXMin() + visibleBounds.getXMax()) / 2;
			double centery = (visibleBounds.getYMin() + visibleBounds.getYMax()) / 2;
			rotatedBounds.putCoords(centerx - radius, centery - radius, centerx
					+ radius, centery + radius);
		}
		else
		{
			rotatedBounds.putCoords(visibleBounds.getXMin(), visibleBounds.getYMin(), visibleBounds.getXMax(), visibleBounds.getYMax());
		}
	}

	public void setBounds(IEnvelope bounds)
	{
		this.bounds = bounds;
	}

	public void setDeviceFrame(IEnvelope deviceFrame)
	{
		this.deviceFrame = deviceFrame;
	}

	public void setFilter(IDisplayTransformationFilter filter)
	{
		this.filter = filter;
	}

	public void setMaxZoomIndex(byte maxZoomIndex)
	{
		this.maxZoomIndex = maxZoomIndex;
	}

	public void setMinZoomIndex(byte minZoomIndex)
	{
		this.minZoomIndex = minZoomIndex;
	}

	public void setNextZoom(boolean next)
	{
		// zooms must have been set to a non-null table first; false steps toward index 0, true
		// toward the end, and nothing changes at the table ends or past the min and max indexes.
		if (!next)
		{
			if (this.zoomIndex > 0 && this.zoomIndex > minZoomIndex)
			{
				this.zoomIndex--;
				setZoom(zooms[this.zoomIndex]);
			}
		}
		else if (this.zoomIndex < zooms.length - 1 && this.zoomIndex < maxZoomIndex)
		{
			this.zoomIndex++;
			setZoom(zooms[this.zoomIndex]);
		}
	}

	public void setSmoothMode(boolean smoothMode)
	{
		this.smoothMode = smoothMode;
	}

	public void setSpatialReference(ISpatialReference spatialReference)
	{
		this.spatialReference = spatialReference;
	}

	public void setUnits(int units)
	{
		this.units = units;
	}

	public void setVisibleBounds(IEnvelope visibleBounds)
	{
		// The old envelope is saved before it is overwritten, and setAngle runs after the copy so
		// the covering box uses the new envelope.
		lastVisibleBounds.putCoords(this.visibleBounds);
		this.visibleBounds.putCoords(visibleBounds);
		setAngle(this.angle);
		// Zoom comes from the width alone; the envelope height is not used.
		zoom = (float) (this.visibleBounds.getWidth() / deviceFrame.getWidth());
		originX = this.visibleBounds.getXMin();
		originY = this.visibleBounds.getYMax();
	}

	public void setZoom(float zoom)
	{
		// Fractional change in scale, for example going from zoom 2 to zoom 3 gives 0.5; the
		// origin is reread after expand has changed the envelope. rotatedBounds is not refreshed
		// here.
		float rate = zoom / this.zoom - 1;
		visibleBounds.expand(rate, rate, false);
		this.zoom = zoom;
		originX = visibleBounds.getXMin();
		originY = visibleBounds.getYMax();
	}

	public void setZoomIndex(byte zoomIndex)
	{
		// An index outside the table or the min and max range is ignored without any signal.
		if (zoomIndex < 0 || zoomIndex >= zooms.length 
				|| zoomIndex < this.minZoomIndex 
				|| zoomIndex > this.maxZoomIndex)
		{
			return;
		}
		this.zoomIndex = zoomIndex;
		setZoom(this.zooms[zoomIndex]);
	}
	/**
	 * Records the index without range checks and leaves zoom and bounds unchanged.
	 */
	public void setZoomIndexWithoutZoom(byte zoomIndex)
	{
		this.zoomIndex = zoomIndex;
	}
	public void setZooms(float[] zooms, byte defaultZoomIndex)
	{
		// A null table clears zooms but keeps zoomIndex.
		if (zooms == null)
		{
			if (this.zooms != null)
			{
				this.zooms = null;
			}
			return;
		}
		this.zooms = zooms;
		// defaultZoomIndex must lie within the array; it is not checked against the min and max
		// indexes.
		this.zoomIndex = defaultZoomIndex;
		setZoom(zooms[this.zoomIndex]);
		// Example: table {100, 50, 25} gives maxZoom 150 and minZoom 3.125.
		this.maxZoom = zooms[0]*1.5f;
		//add zoomout
		this.minZoom = zooms[zooms.length-1]/8f;
	}

	/**
	 * Set once in the constructor from the device frame of that time; setDeviceFrame does not
	 * change them.
	 */
	double centerX;
	double centerY;

	public void toMapPoint(int x, int y, IPoint dest)
	{
		double unrotatedX = x;
		double unrotatedY = y;
		// Undoes the rotation with the inverse angle about the same device centre.
		if (angle != 0)
		{
			double dx = x - centerX;
			double dy = y - centerY;
			unrotatedX = inverseCos * dx - inverseSin * dy + centerX;
			unrotatedY = inverseSin * dx + inverseCos * dy + centerY;
		}
		// Example: device frame 0..500 by 0..400, zoom 2, visible XMin 100 and YMin 200 turns
		// screen point (10, 50) into map point (120, 900).
		dest.setX((deviceFrame.getXMin() + unrotatedX) * zoom + visibleBounds.getXMin());
		dest.setY((deviceFrame.getYMax() - unrotatedY) * zoom + visibleBounds.getYMin());
		// Unlike fromMapPoint, the filter runs after the conversion; it gets the original screen
		// coordinates and adjusts dest.
		if (this.filter != null)
		{
			this.filter.toMapPoint(x, y, dest);
		}
	}

	public void toMapPoint(IPoint src, IPoint dest)
	{
		double x = src.getX();
		double y = src.getY();
		if (angle != 0)
		{
			double dx = x - centerX;
			double dy = y - centerY;
			x = (inverseCos * dx - inverseSin * dy + centerX);
			y = (inverseSin * dx + inverseCos * dy + centerY);
		}
		x = (deviceFrame.getXMin() + x);
		y = (deviceFrame.getYMax() - y);
		dest.setX(x * zoom + visibleBounds.getXMin());
		dest.setY(y * zoom + visibleBounds.getYMin());
		if (this.filter != null)
		{
			this.filter.toMapPoint(src, dest);
		}
	}
}
