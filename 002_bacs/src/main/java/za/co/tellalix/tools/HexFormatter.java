/*
 * Formats bytes as upper-case hex pairs separated by spaces.
 */
package za.co.tellalix.tools;

/**
 * Hex dumps of bytes.
 */
public class HexFormatter {

	/**
	 * e.g. "01 50 0A" for the bytes 0x01 0x50 0x0A.
	 */
	public static String getHexByteStr(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				text.append(' ');
			// The & 0xFF mask stops sign extension, so byte -1 prints "FF"; an empty array gives
			// "".
			text.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return text.toString();
	}
}
