package cn.braverex.gridgis.util;

import java.io.FileInputStream;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

/**
 * An SVG symbol file rendered at a scale, an angle and a colour. Pixels of the key colour
 * screenColor take the colour color. A file that cannot be read or parsed gives an empty image.
 */
public class SVGImage extends Image {
	private SVG svg;
	private final int color;
	private final int screenColor;
	private float rateX;
	private float rateY;

	public SVGImage(String path, float rateX, float rateY, float angle, int color, int screenColor) {
		try (InputStream in = new FileInputStream(path)) {
			svg = SVG.getFromInputStream(in);
		} catch (Exception e) {
			svg = null;
		}
		this.color = color;
		this.screenColor = screenColor;
		transform(rateX, rateY, angle);
	}

	public float getRateX() {
		return rateX;
	}

	public float getRateY() {
		return rateY;
	}

	/**
	 * Renders again, scaled by rateX and rateY and turned by angle degrees (clockwise on the
	 * screen) about the centre, into a bitmap just large enough. The rate is rateX.
	 */
	public void transform(float rateX, float rateY, float angle) {
		this.rateX = rateX;
		this.rateY = rateY;
		this.angle = angle;
		this.rate = rateX;
		if (svg == null)
			return;
		RectF box = svg.getDocumentViewBox();
		float docWidth = svg.getDocumentWidth() > 0 ? svg.getDocumentWidth() : box == null ? 0 : box.width();
		float docHeight = svg.getDocumentHeight() > 0 ? svg.getDocumentHeight() : box == null ? 0 : box.height();
		double a = Math.toRadians(angle);
		double w = docWidth * rateX;
		double h = docHeight * rateY;
		// less a rounding margin, so that a quarter turn keeps the size exact
		int width = Math.max(1, (int) Math.ceil(Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a)) - 1e-6));
		int height = Math.max(1, (int) Math.ceil(Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)) - 1e-6));
		Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rendered);
		canvas.translate(width / 2f, height / 2f);
		canvas.rotate(angle);
		canvas.scale(rateX, rateY);
		canvas.translate(-docWidth / 2, -docHeight / 2);
		svg.renderToCanvas(canvas, new RectF(0, 0, docWidth, docHeight));
		if (color != screenColor) {
			int[] pixels = new int[width * height];
			rendered.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] == screenColor)
					pixels[i] = color;
			}
			rendered.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		if (bitmap != null)
			bitmap.recycle();
		bitmap = rendered;
	}
}
