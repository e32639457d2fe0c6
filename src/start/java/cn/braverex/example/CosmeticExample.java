package cn.braverex.example;

import java.util.Arrays;

import android.graphics.Paint;

import cn.braverex.cosmetic.CosmeticElement;
import cn.braverex.cosmetic.CosmeticItem;
import cn.braverex.cosmetic.CosmeticItemLine;
import cn.braverex.cosmetic.CosmeticItemPath;
import cn.braverex.cosmetic.CosmeticItemRect;
import cn.braverex.cosmetic.CosmeticItemText;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.SVGControlPoint;
import cn.braverex.gridgis.util.SVGPath;

/**
 * The library example's annotation part, run from MapExample; each item is anchored to its element
 * with setParent. A dashed frame around the pool, and at the gate an arrow, a line and the text
 * "Entry", drawn over the map by its custom draw, each with the canvas moved to its anchor's screen
 * point as its parent does; the frame's bytes read back, and a tap tested against the line.
 */
public class CosmeticExample {
	private static final int RED = 0xffdd0000;

	private static SVGControlPoint point(char type, float x, float y) {
		SVGControlPoint p = new SVGControlPoint();
		p.type = type;
		p.x = x;
		p.y = y;
		return p;
	}

	private static <T extends CosmeticItem> T anchor(T item, CosmeticElement parent) {
		item.setParent(parent);
		return item;
	}

	public static void run(MapControl mc) {
		IDisplayTransformation trans = mc.getDisplay().getDisplayTransformation();
		CosmeticElement pool = new CosmeticElement(new Point(100, 80), null), gate = new CosmeticElement(new Point(250, 80), null);
		SVGPath arrow = new SVGPath();
		arrow.color = RED;
		for (SVGControlPoint p : new SVGControlPoint[] { point('M', 0, 8), point('L', 7, 22), point('L', -7, 22), point('Z', 0, 0) })
			arrow.points.add(p);
		CosmeticItemRect frame = anchor(new CosmeticItemRect(-54, -38, 108, 76, 0, 0, 1, RED, 2, Paint.Cap.BUTT, Paint.Join.BEVEL,
				new float[] { 6, 3 }), pool);
		CosmeticItemLine line = anchor(new CosmeticItemLine(0, 22, 0, 44, RED, 2, Paint.Cap.BUTT, Paint.Join.BEVEL, null), gate);
		CosmeticItem[] items = { frame, anchor(new CosmeticItemPath(arrow), gate), line,
				anchor(new CosmeticItemText(-16, 62, "Entry", RED, 14), gate) };
		CosmeticElement[] parents = { pool, gate, gate, gate };
		mc.setCustomDraw(canvas -> {
			Display display = new Display(canvas, trans);
			Point at = new Point();
			for (int i = 0; i < items.length; i++) {
				trans.fromMapPoint(parents[i].getAnchorPoint(), at);
				canvas.save();
				canvas.translate((float) at.getX(), (float) at.getY());
				items[i].draw(display);
				canvas.restore();
			}
		});
		mc.repaint();
		System.out.println("cosmetic items drawn over the map: a dashed frame around Pool; an arrow, a line and the text Entry at Gate");

		byte[] bytes = frame.toBinary();
		CosmeticItemRect copy = new CosmeticItemRect();
		int read = copy.fromBinary(bytes, 0);
		System.out.println("the frame's bytes: " + bytes.length + " written, " + read + " read back, written again the same: "
				+ Arrays.equals(bytes, copy.toBinary()));
		double[] ends = line.getControlPoint(trans);
		float x = (float) ends[0] + 5, y = (float) (ends[1] + ends[3]) / 2;
		System.out.println(String.format("a tap at (%.0f, %.0f) px is %.1f px from the line at Gate", x, y, line.hitTest(trans, x, y)));
	}
}
