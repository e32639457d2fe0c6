/*
 * Checks Image and SVGImage with Robolectric's native graphics. Image.parse decodes a PNG that
 * starts at an offset inside a larger array, and getRGB returns its pixels with partial alpha
 * intact. draw either places the image at a corner or scales it into a box. SVGImage renders a
 * file scaled, with a key colour replaced, and can be re-rendered rotated.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parseDecodesAPngWithinTheBytes() throws Exception {
		// ImageIO encodes a real PNG, including one half-transparent pixel and one fully
		// transparent pixel.
		java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		png.setRGB(0, 0, 3, 2, new int[] { RED, GREEN, BLUE, 0x80ffffff, 0, RED }, 0, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The three-byte prefix follows the tile cache record layout that FileRecordTest writes.
		out.write(new byte[] { 2, '-', '1' });
		ImageIO.write(png, "png", out);
		byte[] data = out.toByteArray();

		Image image = new Image();
		// Parsing starts past the prefix and covers the rest of the array.
		assertTrue(image.parse(data, 3, data.length - 3));
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		int[] pixels = new int[6];
		// The arguments ask for the whole 3 by 2 image at offset 0, with 3 values per row.
		image.getRGB(pixels, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(new int[] { RED, GREEN, BLUE, 0x80ffffff, 0, RED }, pixels);
		// From offset 0 the bytes begin with the prefix instead of a PNG signature, so parse
		// fails.
		assertFalse(new Image().parse(data, 0, data.length - 3));
	}

	@Test
	public void drawPlacesTheTopLeftCornerOrFillsTheBox() {
		Image image = Image.createRGBImage(new int[] { RED, GREEN, BLUE, RED }, 2, 2, true);
		Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// Drawn unscaled with its top-left corner at (5, 1); pixel (7, 1) lies outside and stays
		// transparent.
		image.draw(canvas, 5, 1, null);
		assertEquals(RED, screen.getPixel(5, 1));
		assertEquals(GREEN, screen.getPixel(6, 1));
		assertEquals(BLUE, screen.getPixel(5, 2));
		assertEquals(0, screen.getPixel(7, 1));
		// Scaled into a 4 by 4 box at (0, 4), so each source pixel covers 2 by 2. (3, 4) falls in
		// the green quarter, (0, 7) in the blue one, and (4, 4) is just past the box.
		image.draw(canvas, 0, 4, 4, 4, null);
		assertEquals(GREEN, screen.getPixel(3, 4));
		assertEquals(BLUE, screen.getPixel(0, 7));
		assertEquals(0, screen.getPixel(4, 4));
	}

	@Test
	public void svgImageRendersTheSymbolScaledTurnedAndRecoloured() throws Exception {
		// a 10 x 4 symbol: the left half black (the key colour), the right half blue
		File file = folder.newFile("arrow.svg");
		Files.write(file.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='4'>"
				+ "<rect x='0' y='0' width='5' height='4' fill='#000000'/>"
				+ "<rect x='5' y='0' width='5' height='4' fill='#0000ff'/></svg>").getBytes("UTF-8"));
		// Width 10 × 2 = 20 and height 4 × 1 = 4 show that the first two numbers scale x and y.
		// Black, the last argument, is drawn as red.
		SVGImage image = new SVGImage(file.getPath(), 2, 1, 0, RED, 0xff000000);
		assertEquals(20, image.getWidth());
		assertEquals(4, image.getHeight());
		// Pixel (2, 2) lies in the left half, and (17, 2) in the right half.
		assertEquals(RED, image.getBitmap().getPixel(2, 2));
		assertEquals(BLUE, image.getBitmap().getPixel(17, 2));

		// turned a quarter clockwise: the left half comes to the top
		image.transform(2, 1, 90);
		// After the quarter turn the width and height swap.
		assertEquals(4, image.getWidth());
		assertEquals(20, image.getHeight());
		assertEquals(RED, image.getBitmap().getPixel(2, 2));
		// The right half now sits at the bottom, so (2, 17) is blue.
		assertEquals(BLUE, image.getBitmap().getPixel(2, 17));
	}
}
