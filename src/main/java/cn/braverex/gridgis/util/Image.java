package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A raster image over an Android bitmap. The angle and rate record the rotation and scale its
 * pixels were drawn at.
 */
public class Image {
	protected Bitmap bitmap;
	protected float angle;
	protected float rate;

	public Image() {
	}

	/**
	 * Decodes PNG or JPEG bytes; false when they are no image.
	 */
	public boolean parse(byte[] data, int off, int len) {
		Bitmap decoded = BitmapFactory.decodeByteArray(data, off, len);
		if (decoded == null)
			return false;
		bitmap = decoded;
		return true;
	}

	/**
	 * An image of w x h ARGB pixels, row by row; without processAlpha every pixel is opaque.
	 */
	public static Image createRGBImage(int[] argb, int w, int h, boolean processAlpha) {
		Image image = new Image();
		image.bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		image.bitmap.setHasAlpha(processAlpha);
		return image;
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * Draws with the top-left corner at (x, y).
	 */
	public void draw(Canvas c, float x, float y, Paint p) {
		if (bitmap != null)
			c.drawBitmap(bitmap, x, y, p);
	}

	/**
	 * Draws scaled into the w x h box whose top-left corner is (x, y).
	 */
	public void draw(Canvas c, int x, int y, int w, int h, Paint p) {
		if (bitmap != null)
			c.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), p);
	}

	/**
	 * The ARGB pixels of the w x h area at (x, y) into rgb from offset, scanlength apart.
	 */
	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Frees the pixels.
	 */
	public void clear() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
}
