/*
 * Unchangeable text and colour pair. Its draw passes it to DrawText, which takes the placement
 * from the geometry given at draw time.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IGeometry;

/**
 * A text whose top-left corner is at the point.
 */
public class TextSymbol implements ISymbol {
	private String text;
	private int color;

	public TextSymbol(String text, int color) {
		this.text = text;
		this.color = color;
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawText(geometry, this);
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}
}
