package cn.braverex.gridgis.display;

public interface ISimpleLineSymbol extends ILineSymbol {
	/**
	 * 0 cased, 1 white dashes inside, 2 dash-dot, 3 dashed, 4 and 5 dotted over the line, 6 rails.
	 */
	int getStyle();

	/**
	 * The casing colour of style 0.
	 */
	int getColor2();
}
