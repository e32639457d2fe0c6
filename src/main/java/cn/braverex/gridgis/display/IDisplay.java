/*
 * Drawing surface that symbols call back into: each symbol's draw passes itself to one of the
 * typed Draw overloads. Java picks the overload by the argument's static type, so a subclass that
 * needs a narrower overload must override draw itself. Geometries come in map coordinates and are
 * placed through the display transformation set here. Labels are laid out per feature class and
 * field index.
 */
package cn.braverex.gridgis.display;

import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Image;

/**
 * Draws geometries with symbols, and labels, onto a canvas through a display transformation.
 */
public interface IDisplay {
	void DrawCross(IPoint point);

	void DrawImage(IPoint point, Image image);

	void DrawImageNoTrans(int x, int y, Image image);

	void DrawImagePoint(IGeometry geometry, IPictureMarkerSymbol markerSymbol);

	void DrawImagePoint(IGeometry geometry, Image image);

	void DrawPoint(IGeometry geometry, IMarkerSymbol markerSymbol);

	void DrawPolygon(IGeometry geometry, IFillSymbol fillSymbol);

	/**
	 * Reached from SVGFillSymbol.draw; an SVGFillSymbol passed as an IFillSymbol goes to the
	 * overload above instead.
	 */
	void DrawPolygon(IGeometry geometry, SVGFillSymbol fillSymbol);

	void DrawPolyline(IGeometry geometry, ILineSymbol lineSymbol);

	/**
	 * Reached from MarkerLineSymbol.draw, and the next overload from SVGLineSymbol.draw; both
	 * classes extend LineSymbol.
	 */
	void DrawPolyline(IGeometry geometry, MarkerLineSymbol markerLineSymbol);

	void DrawPolyline(IGeometry geometry, SVGLineSymbol lineSymbol);

	/**
	 * Takes the canvas, width and colour directly instead of a symbol.
	 */
	void DrawPolyline(IPoint[] points, Canvas canvas, float width, int color);

	void DrawRectangle(IEnvelope env, ISymbol symbol);

	void DrawSimpleline(IGeometry geometry, ISimpleLineSymbol symbol);

	void DrawText(IGeometry geometry, TextSymbol textSymbol);

	IDisplayTransformation getDisplayTransformation();

	void setDisplayTransformation(IDisplayTransformation displayTransformation);

	void clearGrid();

	/**
	 * After a shift of the view by (dx, dy): replays the kept labels.
	 */
	void clearGrid(int dx, int dy, int width, int height);

	void fillGrid(IFeatureClass featureClass, int size);

	int getLabelShadowColor();

	void setLabelShadowColor(int color);

	void label(IFeatureClass featureClass, int fieldIndex, int radius);

	/**
	 * Labels kept in the table, so that clearGrid(dx, dy, ...) can replay them.
	 */
	void label(IFeatureClass featureClass, int fieldIndex, int radius, int table);

	void labelFeature(IFeature feature, int fieldIndex);

	void setLabelColor(int color);

	Canvas getCanvas();
}
