/*
 * Point symbol drawn as an image. The constructor keeps the given picture as original and derives
 * the displayed picture from it through transform, which runs again whenever the angle or rate
 * changes. The inverted copy used for blinking is built lazily, and every transform drops it so
 * that it is rebuilt from the current picture.
 */
package cn.braverex.gridgis.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.util.Image;

/**
 * A picture centred on the point, turned by the angle (degrees, counter-clockwise) and scaled by
 * the rate.
 */
public class PictureMarkerSymbol extends MarkerSymbol implements IPictureMarkerSymbol {
	private Image original;
	private Image picture;
	private Image reversePicture;
	private float rate;

	public PictureMarkerSymbol(float size, float angle, int color, float xOffset, float yOffset, Image picture) {
		super(size, angle, color, xOffset, yOffset);
		this.original = picture;
		transform();
	}

	public void draw(IDisplay display, IGeometry geometry) {
		display.DrawImagePoint(geometry, this);
	}

	public Image getPicture() {
		return picture;
	}

	public Image getReversePicture() {
		if (reversePicture == null) {
			int w = picture.getWidth(), h = picture.getHeight();
			int[] pixels = new int[w * h];
			picture.getRGB(pixels, 0, w, 0, 0, w, h);
			// keep alpha, invert the colour channels
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = pixels[i] & 0xff000000 | ~pixels[i] & 0xffffff;
			reversePicture = Image.createRGBImage(pixels, w, h, true);
		}
		return reversePicture;
	}

	public void setAngle(float angle) {
		super.setAngle(angle);
		transform();
	}

	public void setRate(float rate) {
		this.rate = rate;
		transform();
	}

	private void transform() {
		reversePicture = null;
		// the given picture may be turned and scaled already: only the rest is applied
		float carried = original.getRate() > 0 ? original.getRate() : 1;
		// rate stays 0 until setRate is called, so until then the picture keeps the scale it
		// already carries; for example, carried 2 and rate 3 scale it by 1.5.
		float r = rate > 0 ? rate : carried;
		if (angle == original.getAngle() && r == carried) {
			picture = original;
			return;
		}
		Bitmap source = original.getBitmap();
		Matrix matrix = new Matrix();
		matrix.postScale(r / carried, r / carried);
		// Turns by the difference only: for example, an original at 30 and an angle of 90 rotate
		// by -60 degrees.
		matrix.postRotate(original.getAngle() - angle);
		Bitmap b = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		picture = Image.createRGBImage(pixels, b.getWidth(), b.getHeight(), true);
		// Recording the angle and rate lets a later symbol built on this picture apply only what
		// is still missing.
		picture.setAngle(angle);
		picture.setRate(r);
	}
}
