/*
 * Draws every feature of a feature class with a picture marker picked per feature. The symbol
 * comes from a string-keyed table, looked up by the attribute at fieldIndex with the default
 * symbol as fallback, and is turned by the numeric attribute at valueFieldIndex. When a standard
 * zoom is set, draw computes one scale rate per pass and getSymbolByFeature applies it to each
 * symbol. Because draw calls symbol.draw right after getSymbolByFeature, each feature is drawn
 * with the angle and rate just applied.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.Hashtable;

public class PictureUniqueValueRenderer extends FeatureRenderer implements
		IUniqueValueRenderer
{
	/**
	 * Only mode 0 yields symbols; any other value makes getSymbolByFeature return null.
	 */
	private int mode;
	private int valueFieldIndex;
	private IShapefileLayer shapefileLayer;
	private IPictureMarkerSymbol defaultSymbol;
	private Hashtable symbols;						//用来存放显示所要用到的所有Picturemarkersymbol
	private float standardZoom;						//标准放大比，可以不设置
	private float rate;								//放大比，表示当前放大比例
	private int fieldIndex;							//字段索引

	public PictureUniqueValueRenderer(int mode, int valueFieldIndex,
			IPictureMarkerSymbol defaultSymbol, IShapefileLayer shapefileLayer)
	{
		this.mode = mode;
		this.valueFieldIndex = valueFieldIndex;
		this.shapefileLayer = shapefileLayer;
		this.defaultSymbol = defaultSymbol;
		symbols = new Hashtable();
		standardZoom = 0;
		rate = 0;
		fieldIndex = -1;
	}

	public void draw(IFeatureClass featureClass, IDisplay display)
	{
		if (featureClass == null)
			return;
		// Example: standard zoom 4 at current zoom 2 gives rate 2.
		if (standardZoom != 0)
			rate = standardZoom / display.getDisplayTransformation().getZoom();
		IFeature feature;
		ISymbol symbol;
		for (int i = 0, count = featureClass.getFeatureCount(); i < count; ++i)
		{
			feature = featureClass.getFeature(i);
			symbol = this.getSymbolByFeature(feature);
			// A mode without support gives no symbol, and the feature is left out.
			if (symbol != null)
				symbol.draw(display, feature.getShape());
		}
	}

	public String getDescription()
	{
		return null;
	}

	public String getLabel()
	{
		return null;
	}

	public ISymbol getSymbol(int descriptionValue)
	{
		// The key is the decimal text, so 12 and setSymbol("12", ...) share the key "12".
		String value = String.format("%d",descriptionValue);
		return (ISymbol) symbols.get(value);
	}

	public ISymbol getSymbolByFeature(IFeature feature)
	{
		if (feature == null)
			return this.defaultSymbol;
		float angle = 0;
		String[] values = feature.getValues();
		if (values == null)
		{
			// Attributes are loaded on demand from the shapefile layer when the feature has none
			// yet.
			shapefileLayer.loadFeatureAttribute(feature);
			values = feature.getValues();
		}
		// A blank value is replaced with "0" in the feature's own array, which gives angle 0.
		if (values[valueFieldIndex] == null || values[valueFieldIndex].equalsIgnoreCase(""))
		{
			values[valueFieldIndex]="0";
		}
		try
		{
			angle = Float.parseFloat(values[valueFieldIndex]);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric text also gives angle 0.
			angle = 0;
		}
		IPictureMarkerSymbol symbol = this.defaultSymbol;
		if (fieldIndex != -1)
		{
			// A blank key becomes "0", so it matches a symbol stored with setSymbol(0, ...),
			// because "%d" formats 0 as "0".
			if (values[fieldIndex] == null || values[fieldIndex].equalsIgnoreCase(""))
			{
				values[fieldIndex]="0";
			}
			symbol = (IPictureMarkerSymbol)symbols.get(values[fieldIndex]);
			if(symbol == null)
				symbol = this.defaultSymbol;
		}
		if (standardZoom != 0)		//放大比处理
			symbol.setRate(rate);
		if (mode != 0)
			return null;	//暂不支持Seperate
		else				//Together
			symbol.setAngle(angle);
		return symbol;
	}

	public int getSymbolCount()
	{
		return symbols.size();
	}

	public void setDescription(String description)
	{
	}

	public void setFieldIndex(int main)
	{
		fieldIndex = main;
	}

	public void setLabel(String label)
	{
	}

	public void setStandardZoom(float zoom)
	{
		standardZoom = zoom;
	}

	public void setSymbol(int descriptionValue, ISymbol symbol)
	{
		// Only PictureMarkerSymbol instances are stored; any other symbol is ignored and an
		// existing entry stays.
		if (symbol instanceof PictureMarkerSymbol)
		{
			String value = String.format("%d",descriptionValue);
			symbols.remove(value);
			symbols.put(value, (PictureMarkerSymbol) symbol);
		}
	}

	public void setSymbol(String value, ISymbol symbol)
	{
		if (symbol instanceof PictureMarkerSymbol)
		{
			// A null value key makes Hashtable.remove throw NullPointerException.
			symbols.remove(value);
			symbols.put(value, (PictureMarkerSymbol) symbol);
		}
	}
}
