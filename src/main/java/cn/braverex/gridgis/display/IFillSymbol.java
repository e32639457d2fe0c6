package cn.braverex.gridgis.display;

public interface IFillSymbol extends ISymbol {
	int getColor();

	void setColor(int color);

	/**
	 * The outline, or null.
	 */
	ILineSymbol getOutline();
}
