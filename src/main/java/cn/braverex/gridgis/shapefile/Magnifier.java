package cn.braverex.gridgis.shapefile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The loupe shown above the finger while a feature is picked: the map around the finger, enlarged
 * by the factor into its own bitmap, framed and with a cross at the finger.
 */
public class Magnifier {
	private static final int SIZE = 120;
	private float factor;
	private Bitmap source, bitmap;
	private int xoffset, yoffset, x, y;
	private Paint paint = new Paint();

	public Magnifier(float factor) {
		this.factor = factor;
		bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setLineWidth(float lineWidth) {
		paint.setStrokeWidth(lineWidth);
	}

	/**
	 * The map image that is enlarged.
	 */
	public void setSource(Bitmap source) {
		this.source = source;
	}

	/**
	 * Where the map image lies in the view: the finger at (x, y) is over its pixel (x - xoffset,
	 * y - yoffset).
	 */
	public void setOffset(int xoffset, int yoffset) {
		this.xoffset = xoffset;
		this.yoffset = yoffset;
	}

	/**
	 * Follows the finger: copies the map around it into the loupe.
	 */
	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		if (source == null || source.isRecycled())
			return;
		float half = SIZE / 2f / factor, cx = x - xoffset, cy = y - yoffset;
		canvas.drawBitmap(source, new Rect(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half)),
				new RectF(0, 0, SIZE, SIZE), null);
	}

	/**
	 * Draws the loupe above the finger, or below it near the top edge.
	 */
	public void draw(Canvas canvas) {
		float left = x - SIZE / 2, top = y - SIZE - SIZE / 4;
		if (top < 0)
			top = y + SIZE / 4;
		canvas.drawBitmap(bitmap, left, top, null);
		paint.setColor(Color.BLACK);
		canvas.drawRect(left, top, left + SIZE, top + SIZE, paint);
		paint.setColor(Color.RED);
		float cx = left + SIZE / 2, cy = top + SIZE / 2;
		canvas.drawLine(cx - 6, cy, cx + 6, cy, paint);
		canvas.drawLine(cx, cy - 6, cx, cy + 6, paint);
	}

	/**
	 * The loupe's own bitmap (the owner recycles it when the finger lifts).
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
