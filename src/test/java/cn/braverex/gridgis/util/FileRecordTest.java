/*
 * Checks the util I/O helpers. FileWriter's open(path, true) leaves only the newly written bytes,
 * even after a longer earlier record. FileReader reads a whole file or skips relative to its
 * position. BufferedReader.readLine ends with the literal empty string, and Queue keeps a fixed
 * capacity, dropping its oldest entry when full.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRecordTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aTileCacheRecordReadsBack() throws Exception {
		String path = new File(folder.getRoot(), "7.dat").getPath();
		FileWriter writer = new FileWriter();
		writer.open(path, true);
		writer.write("an older, longer record");
		writer.close();
		// the layout the tile layers write: length byte, lastModified digits, image bytes
		writer.open(path, true);
		// write with an int writes one byte, here the length 2.
		writer.write("-1".length());
		// write with a String writes its characters with no length prefix, as the bytes read back
		// show.
		writer.write("-1");
		writer.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		writer.close();

		byte[] data = FileReader.readAll(path);
		assertArrayEquals(new byte[] { 2, '-', '1', (byte) 0x89, 'P', 'N', 'G' }, data);
		// A missing file yields null instead of an exception.
		assertNull(FileReader.readAll(new File(folder.getRoot(), "missing.dat").getPath()));
	}

	@Test
	public void readerSkipsRelativelyAndReopensAtTheStart() throws Exception {
		File file = folder.newFile("grid.pkg");
		java.nio.file.Files.write(file.toPath(), new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		FileReader reader = new FileReader(file.getPath());
		reader.skip(2);
		// The skip counts from the current position, so skipping 2 and reading 2 gives bytes 2 and
		// 3.
		assertArrayEquals(new byte[] { 2, 3 }, reader.read(2));
		reader.skip(1);
		assertArrayEquals(new byte[] { 5, 6, 7 }, reader.read(3));
		// Only bytes 8 and 9 remain, so asking for 4 returns null rather than a short array.
		assertNull(reader.read(4));
		reader.close();
		// Reopening starts again at byte 0, so skip(8) lands on byte 8.
		reader.open(file.getPath());
		reader.skip(8);
		assertArrayEquals(new byte[] { 8, 9 }, reader.read(2));
		reader.close();
	}

	@Test
	public void bufferedReaderEndsWithTheEmptyStringConstant() throws Exception {
		// WMSLayer reads lines until readLine() == "": an empty line in the text is skipped as
		// having no '=', the end of the text stops the loop.
		BufferedReader br = new BufferedReader(new StringReader("a=1\n\nb=2\n"));
		assertEquals("a=1", br.readLine());
		String empty = br.readLine();
		assertEquals("", empty);
		// A blank line gives an equal but distinct empty string, while the end of text gives the
		// literal itself, and that difference is what stops the loop.
		assertNotSame("", empty);
		assertEquals("b=2", br.readLine());
		assertSame("", br.readLine());
	}

	@Test
	public void queueGivesTheOldestFirstAndDropsItWhenFull() {
		// Capacity 2, so inserting "c" drops "a".
		Queue queue = new Queue(2);
		queue.insert("a");
		queue.insert("b");
		queue.insert("c");
		assertEquals("b", queue.remove());
		queue.insert("d");
		assertEquals("c", queue.remove());
		assertEquals("d", queue.remove());
		// An empty queue returns null.
		assertNull(queue.remove());
	}
}
