package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/**
 * Symbols drawn one over the other, the first at the bottom.
 */
public class MultiLayerSymbol implements ISymbol {
	private ISymbol[] symbols;

	public MultiLayerSymbol(ISymbol[] symbols) {
		this.symbols = symbols;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		for (ISymbol symbol : symbols)
			symbol.draw(display, geometry);
	}

	public ISymbol getSymbol(int index) {
		return symbols[index];
	}

	public int getSymbolCount() {
		return symbols.length;
	}
}
