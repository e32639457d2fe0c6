package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A line reader that answers the empty string constant "" at the end of the stream, which a
 * reading loop can test with ==; an empty line in the text is a different "" object.
 */
public class BufferedReader extends java.io.BufferedReader {
	public BufferedReader(Reader in) {
		super(in);
	}

	@Override
	public String readLine() throws IOException {
		String line = super.readLine();
		return line == null ? "" : line;
	}
}
