package za.co.tellalix.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class LharFile {

	/**
	 * The text after the last '.' of the file name, e.g. "mcu" for "fw.mcu"; "" when there is
	 * none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
