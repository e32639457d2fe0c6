package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads files without checked exceptions: a file that is missing or cannot be read gives null.
 */
public class FileReader {
	private RandomAccessFile file;

	public FileReader(String path) {
		open(path);
	}

	/**
	 * The whole file, or null.
	 */
	public static byte[] readAll(String path) {
		FileReader reader = new FileReader(path);
		try {
			return reader.file == null ? null : reader.read((int) reader.file.length());
		} catch (IOException e) {
			return null;
		} finally {
			reader.close();
		}
	}

	/**
	 * (Re)opens path at its start.
	 */
	public void open(String path) {
		close();
		try {
			file = new RandomAccessFile(path, "r");
		} catch (IOException e) {
			file = null;
		}
	}

	/**
	 * Moves n bytes on from the current position.
	 */
	public void skip(int n) {
		try {
			if (file != null)
				file.seek(file.getFilePointer() + n);
		} catch (IOException e) {
			close();
		}
	}

	/**
	 * The next n bytes, or null when fewer are left.
	 */
	public byte[] read(int n) {
		if (file == null)
			return null;
		byte[] bytes = new byte[n];
		try {
			file.readFully(bytes);
			return bytes;
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
		file = null;
	}
}
