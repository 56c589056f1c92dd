package za.co.tellalix.tools;

/**
 * Fits number strings to display masks.
 */
public class LharMask {

	/**
	 * Pads number on the left with the digit padDigit up to the count of '#' and '0' places in
	 * format, e.g. ("123", "##.##", 0) gives "0123". A longer number is returned as it is.
	 */
	public static String padNumberString(String number, String format, int padDigit) {
		int places = 0;
		for (char c : format.toCharArray()) {
			if (c == '#' || c == '0')
				places++;
		}
		StringBuilder padded = new StringBuilder();
		for (int i = number.length(); i < places; i++)
			padded.append((char) ('0' + padDigit));
		return padded.append(number).toString();
	}
}
