/*
 * Makes one geometry, a list of geometries or pairs of geometries and symbols blink on the map by
 * switching between two colors over ten timer ticks. Each constructor builds its own symbol with
 * color 0 from the caller's symbol and stores the caller's color separately, so recoloring only
 * changes these copies. The timer calls run, which counts down, picks the next color from
 * MapControl, flips the visible flag and requests a repaint. draw then paints the copies onto a
 * given canvas through drawSymbol. Once the count reaches zero the task cancels itself and draw
 * paints nothing.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.TimerTask;
import java.util.Vector;

// 用于定时闪烁的具体操作
final class BlinkTask extends TimerTask {
	
	private MapControl mapControl;
	private IGeometry geometry;
	private ISymbol symbol;
	private boolean visible;
	private IDisplay display;
	/**
	 * Set only by the third constructor; draw takes its path for one symbol per geometry when
	 * symbols is non-null.
	 */
	private Vector geometries;
	private Vector symbols;
	/**
	 * Caller's color for each entry of symbols, at the same index.
	 */
	private Vector colors = new Vector();
	/**
	 * Caller's color for the single symbol; in the third constructor it ends up holding the last
	 * entry's color.
	 */
	private int symbolColor;
	/**
	 * Color applied on the next draw; it stays 0 until run first sets it.
	 */
	private int currentColor;
	/**
	 * Timer ticks left, starting at 10.
	 */
	byte remainingBlinks;
	/**
	 * Set only by the second constructor; when non-null, drawSymbol draws every list entry with
	 * the one symbol.
	 */
	private Vector geometryList;
	private int geometryType;

	/**
	 * construction method
	 * @param control
	 * @param geometry
	 * @param symbol
	 * @param mapControl
	 */
	BlinkTask(MapControl control, IGeometry geometry, ISymbol symbol, MapControl mapControl) {
		// Starting visible means the first tick picks blinkColor1.
		visible = true;
		this.mapControl = mapControl;
		display = mapControl.getDisplay();
		this.remainingBlinks = 10;
		this.geometry=geometry;
		geometryType=geometry.getGeometryType();
		geometries = null;
		symbols = null;
		// Geometry types outside these cases leave symbol null and symbolColor 0.
		switch (geometryType) {
		// marker
		case 1: 
		case 8:
			IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
			if (symbol instanceof IPictureMarkerSymbol) {
				IPictureMarkerSymbol picturemarkersymbol = (IPictureMarkerSymbol)symbol;
				// The copy keeps size, angle, offsets and picture but has color 0.
				this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset(), picturemarkersymbol.getPicture());
			} else {
				this.symbol = new MarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset());
			}
			symbolColor = markerSymbol.getColor();
			break;
		// fill
		case 5: 
		case 10: 
			IFillSymbol fillSymbol = (IFillSymbol)symbol;
			// Both the fill and the outline of the copy get color 0; only the outline width is
			// kept.
			this.symbol = new FillSymbol(0, new LineSymbol(fillSymbol.getOutline().getWidth(), 0));
			symbolColor = fillSymbol.getColor();
			break;
		// line
		case 3: 
		case 4:
		case 12:
			ILineSymbol lineSymbol = (ILineSymbol)symbol;
			if (symbol instanceof ISimpleLineSymbol) {
				ISimpleLineSymbol simplelinesymbol = (ISimpleLineSymbol)symbol;
				// The style and second color are kept, so dashed lines keep their pattern while
				// blinking.
				this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0, simplelinesymbol.getStyle(), simplelinesymbol.getColor2());
			} else {
				this.symbol = new LineSymbol(lineSymbol.getWidth(), 0);
			}
			symbolColor = lineSymbol.getColor();
			break;
		}
	}
	
	/**
	 * construction method
	 * @param control
	 * @param geometrylist geometry list
	 * @param symbol
	 * @param mapControl
	 */
	BlinkTask(MapControl control, Vector geometrylist, ISymbol symbol, MapControl mapControl) {
		visible = true;
		this.mapControl = mapControl;
		display = mapControl.getDisplay();
		this.remainingBlinks = 10;
		this.geometryList=geometrylist;
		geometries = null;
		symbols = null;
		// The type and symbol come from the first entry and are used for every entry; an empty
		// vector makes elementAt(0) throw ArrayIndexOutOfBoundsException.
		geometry=(IGeometry)geometryList.elementAt(0);
		geometryType=geometry.getGeometryType();
		switch (geometryType) {
		// marker
		case 1: 
		case 8:
			IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
			if (symbol instanceof IPictureMarkerSymbol) {
				IPictureMarkerSymbol picturemarkersymbol = (IPictureMarkerSymbol)symbol;
				this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset(), picturemarkersymbol.getPicture());
			} else {
				this.symbol = new MarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset());
			}
			symbolColor = markerSymbol.getColor();
			break;
		// fill
		case 5: 
		case 10: 
			IFillSymbol fillSymbol = (IFillSymbol)symbol;
			this.symbol = new FillSymbol(0, new LineSymbol(fillSymbol.getOutline().getWidth(), 0));
			symbolColor = fillSymbol.getColor();
			break;
		// line
		case 3: 
		case 4:
		case 12:
			ILineSymbol lineSymbol = (ILineSymbol)symbol;
			if (symbol instanceof ISimpleLineSymbol) {
				ISimpleLineSymbol simplelinesymbol = (ISimpleLineSymbol)symbol;
				this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0, simplelinesymbol.getStyle(), simplelinesymbol.getColor2());
			} else {
				this.symbol = new LineSymbol(lineSymbol.getWidth(), 0);
			}
			symbolColor = lineSymbol.getColor();
			break;
		}
	}

	/**
	 * construction method
	 * @param control
	 * @param geometries
	 * @param symbols
	 * @param mapControl
	 */
	BlinkTask(MapControl control, Vector geometries, Vector symbols, MapControl mapControl) {
		
		remainingBlinks = 10;
		// Starting hidden means the first tick picks blinkColor2.
		visible=false;
		geometryList=null;
		this.geometries = geometries;
		this.symbols = new Vector();
		int size = geometries.size();
		this.mapControl = mapControl;
		display = mapControl.getDisplay();
		for (int i = 0; i < size; i++) {
			geometry = (IGeometry) geometries.get(i);
			geometryType=geometry.getGeometryType();
			// symbols here is the parameter; it needs at least as many entries as geometries, or
			// get throws.
			symbol = (ISymbol) symbols.get(i);
			switch (geometryType) {
			// marker
			case 1: 
			case 8:
				ISymbol tempSymbol = symbol;
				// Size and color come from the first layer, while the picture and simple-line
				// tests below look at the outer symbol.
				if(tempSymbol instanceof MultiLayerSymbol){
					MultiLayerSymbol mSymbol=(MultiLayerSymbol)symbol;
					tempSymbol=mSymbol.getSymbol(0);
				}
				IMarkerSymbol markerSymbol = (IMarkerSymbol)tempSymbol;
				if(symbol instanceof IPictureMarkerSymbol){
					IPictureMarkerSymbol picturemarkersymbol = (IPictureMarkerSymbol)symbol;
					this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset(), picturemarkersymbol.getPicture());
				}else{
					this.symbol = new MarkerSymbol(markerSymbol.getSize(), markerSymbol.getAngle(), 0, markerSymbol.getXOffset(), markerSymbol.getYOffset());
				}
				symbolColor = markerSymbol.getColor();
				break;
			// fill
			case 5: 
			case 10: 
				tempSymbol = symbol;
				if(tempSymbol instanceof MultiLayerSymbol){
					MultiLayerSymbol mSymbol=(MultiLayerSymbol)symbol;
					tempSymbol=mSymbol.getSymbol(0);
				}
				IFillSymbol fillSymbol = (IFillSymbol)tempSymbol;
				this.symbol = new FillSymbol(0, new LineSymbol(fillSymbol.getOutline().getWidth(), 0));
				symbolColor = fillSymbol.getColor();
				break;
			// line
			case 3: 
			case 4:
			case 12:
				tempSymbol = symbol;
				if(tempSymbol instanceof MultiLayerSymbol){
					MultiLayerSymbol mSymbol=(MultiLayerSymbol)symbol;
					tempSymbol=mSymbol.getSymbol(0);
				}
				ILineSymbol lineSymbol = (ILineSymbol)tempSymbol;
				if (symbol instanceof ISimpleLineSymbol) {
					ISimpleLineSymbol simplelinesymbol = (ISimpleLineSymbol)symbol;
					this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(), 0, simplelinesymbol.getStyle(), simplelinesymbol.getColor2());
				} else {
					this.symbol = new LineSymbol(lineSymbol.getWidth(), 0);
				}
				symbolColor = lineSymbol.getColor();
				break;
			// Other geometry types get no symbol, which keeps the symbols in step with the
			// geometries; drawSymbol draws nothing for them.
			default:
				this.symbol = null;
				break;
			}
			// One color and one symbol are added per geometry, so their indexes stay aligned with
			// geometries for draw.
			colors.add(Integer.valueOf(symbolColor)) ;
			this.symbols.add(this.symbol);
		}
	}

	/**
	 * draws symbol
	 * @param color
	 * @param geometry
	 * @param symbol
	 * @param overrideColor
	 */
	private void drawSymbol(int color, IGeometry geometry, ISymbol symbol, int overrideColor) {
		// color is the current blink color and overrideColor the caller's color. Example: with
		// blinkColor1 the copy is recolored to it and drawn; with -1, visible is forced true, the
		// copy is reset to the caller's color and only picture markers are drawn.
		if (color == -1) {
			visible = true;
		} else {
			overrideColor = color;
		}
		
		// single symbol
		if(geometryList==null){
			switch (geometry.getGeometryType()) {
			// marker
			case 1: 
			case 8:
				IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
				// Picture markers ignore color and alternate between the picture and its reverse
				// as run flips visible.
				if(markerSymbol instanceof PictureMarkerSymbol){
					if (visible) {
						display.DrawImagePoint(geometry, ((IPictureMarkerSymbol)symbol).getPicture());
					} else {
						display.DrawImagePoint(geometry, ((IPictureMarkerSymbol)symbol).getReversePicture());
					}
				}else{
					markerSymbol.setColor(overrideColor);
					if (color != -1) {
						display.DrawPoint(geometry, markerSymbol);
					}
				}
				break;
			// line
			case 3: 
			case 4:
			case 12:
				ILineSymbol lineSymbol = (ILineSymbol)symbol;
				lineSymbol.setColor(overrideColor);
				if (color != -1) {
					if(lineSymbol instanceof SimpleLineSymbol){
						display.DrawSimpleline(geometry, (ISimpleLineSymbol)lineSymbol);
					}else{
						display.DrawPolyline(geometry, lineSymbol);
					}
				}
				break;
			// fill
			case 5: 
			case 10: 
				IFillSymbol fillSymbol = (IFillSymbol)symbol;
				fillSymbol.setColor(overrideColor);
				fillSymbol.getOutline().setColor(overrideColor);
				if (color != -1) {
					display.DrawPolygon(geometry, fillSymbol);
				}
				break;
			}	
		}
		
		// duo symbol
		else{
			// The type of the geometry passed in, which is the list's first entry, picks the
			// branch for every entry.
			switch (geometry.getGeometryType()) {
			// marker
			case 1: 
			case 8:
				IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
				if(markerSymbol instanceof PictureMarkerSymbol){
					if (visible) {
						for(int j=0;j<geometryList.size();j++){
							display.DrawImagePoint((IGeometry)geometryList.elementAt(j), ((IPictureMarkerSymbol)symbol).getPicture());
						}
					} else {
						for(int j=0;j<geometryList.size();j++){
							display.DrawImagePoint((IGeometry)geometryList.elementAt(j), ((IPictureMarkerSymbol)symbol).getReversePicture());
						}
					}
				}else{
					markerSymbol.setColor(overrideColor);
					if (color != -1) {
						for(int j=0;j<geometryList.size();j++){
							display.DrawPoint((IGeometry)geometryList.elementAt(j), markerSymbol);
						}
					}
				}
				break;
			// line
			case 3: 
			case 4:
			case 12:
				ILineSymbol lineSymbol = (ILineSymbol)symbol;
				lineSymbol.setColor(overrideColor);
				if (color != -1) {
					if(lineSymbol instanceof SimpleLineSymbol){
						for(int j=0;j<geometryList.size();j++){
							display.DrawSimpleline((IGeometry)geometryList.elementAt(j), (ISimpleLineSymbol)lineSymbol);
						}
					}else{
						for(int j=0;j<geometryList.size();j++){
							display.DrawPolyline((IGeometry)geometryList.elementAt(j), lineSymbol);
						}
					}
				}
				break;
			// fill
			case 5: 
			case 10: 
				IFillSymbol fillSymbol = (IFillSymbol)symbol;
				fillSymbol.setColor(overrideColor);
				fillSymbol.getOutline().setColor(overrideColor);
				if (color != -1) {
					for(int j=0;j<geometryList.size();j++){
						display.DrawPolygon((IGeometry)geometryList.elementAt(j), fillSymbol);
					}
				}
				break;
			}
		}
	}	

	public void draw(Canvas canvas) {
		if (remainingBlinks == 0) {
			return;
		}
		// The display's canvas is swapped so that Display draw calls land on the given canvas,
		// then restored; the display must be a Display.
		Canvas temp = mapControl.getDisplay().getCanvas();
		((Display) mapControl.getDisplay()).setCanvas(canvas);
		// symbols is non-null only after the third constructor.
		if (symbols != null) {
			int count = symbols.size();
			for (int i = 0; i < count; i++) {
				drawSymbol(currentColor, (IGeometry) geometries.get(i), (ISymbol) symbols.get(i), ((Integer) colors.get(i)).intValue());
			}
		} else {
			drawSymbol(currentColor, geometry, symbol, symbolColor);
		}
		((Display) mapControl.getDisplay()).setCanvas(temp);
	}

	@Override
	public boolean cancel() {
		return super.cancel();
	}

	@Override
	public void run() {
		// Counting from 10, the tenth call brings the count to 0 and cancels the task; it still
		// picks a color and repaints, but draw then returns at once.
		remainingBlinks--;
		if (remainingBlinks == 0) {
			cancel();
		}
		currentColor = 0;
		// The color is chosen before visible flips, so ticks alternate between blinkColor1 and
		// blinkColor2.
		currentColor = visible ? mapControl.blinkColor1 : mapControl.blinkColor2;
		visible = !visible;
		mapControl.repaint();
	}
}
