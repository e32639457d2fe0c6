package cn.braverex.ucmap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.braverex.gridgis.geometry.Point;

/**
 * A package of two degree squares, lon 120 at lat 30 and 31, 4 x 4 control points each, which
 * shift the lattice point (i, j) (i = 4 * (lon - 120), j = 4 * (lat - 30)) by (100 + 10i + j,
 * 200 + 2i + 20j): a linear shift, which the bilinear interpolation gives exactly.
 */
public class TileIndexTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void coordToPointInterpolatesTheControlPoints() throws Exception {
		ByteBuffer pkg = ByteBuffer.allocate(2 * 64).order(ByteOrder.LITTLE_ENDIAN);
		for (int lat = 0; lat < 2; lat++)
			for (int i = 0; i < 4; i++)
				for (int j = 4 * lat; j < 4 * lat + 4; j++)
					pkg.putShort((short) (100 + 10 * i + j)).putShort((short) (200 + 2 * i + 20 * j));
		// gridSize 4, then lat, lon and the block's offset for each square
		ByteBuffer index = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		index.put((byte) 4).put((byte) 30).put((byte) 120).putInt(0).put((byte) 31).put((byte) 120).putInt(64);
		File pkgFile = write("map.pkg", pkg.array()), indexFile = write("map.idx", index.array());
		TileIndex tileIndex = new TileIndex(null, indexFile.getPath());

		// i = 1.2, j = 2.4 inside the first square
		assertPoint(100 + 12 + 2.4, -(200 + 2.4 + 48), tileIndex.coordToPoint(120.3, 30.6, pkgFile.getPath()));
		// j = 3.6 lies between the first square's last row and the second square's first
		assertPoint(100 + 12 + 3.6, -(200 + 2.4 + 72), tileIndex.coordToPoint(120.3, 30.9, pkgFile.getPath()));
		// again, now from the points read before
		assertPoint(100 + 12 + 2.4, -(200 + 2.4 + 48), tileIndex.coordToPoint(120.3, 30.6, pkgFile.getPath()));
		// no square for lon 121
		assertPoint(0, 0, tileIndex.coordToPoint(121.5, 30.6, pkgFile.getPath()));
	}

	private File write(String name, byte[] bytes) throws Exception {
		File file = dir.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	private static void assertPoint(double x, double y, Point p) {
		assertEquals(x, p.getX(), 1e-3);
		assertEquals(y, p.getY(), 1e-3);
	}
}
