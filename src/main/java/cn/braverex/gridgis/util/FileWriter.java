package cn.braverex.gridgis.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes files without checked exceptions: after a failed open or write the writes do nothing.
 */
public class FileWriter {
	private OutputStream out;

	public FileWriter() {
	}

	/**
	 * Opens path for writing; truncate true starts the file anew, false appends to it.
	 */
	public void open(String path, boolean truncate) {
		close();
		try {
			out = new FileOutputStream(path, !truncate);
		} catch (IOException e) {
			out = null;
		}
	}

	/**
	 * Writes the low byte of b.
	 */
	public void write(int b) {
		write(new byte[] { (byte) b });
	}

	public void write(String s) {
		write(s.getBytes());
	}

	public void write(byte[] b) {
		try {
			if (out != null)
				out.write(b);
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
		out = null;
	}
}
