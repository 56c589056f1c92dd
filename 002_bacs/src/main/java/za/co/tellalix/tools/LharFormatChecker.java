package za.co.tellalix.tools;

/**
 * Format checks on strings.
 */
public class LharFormatChecker {

	/**
	 * True when text is exactly length decimal digits, e.g. ("12345678", 8).
	 */
	public static boolean isNumeric(String text, int length) {
		if (text == null || text.length() != length)
			return false;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9')
				return false;
		}
		return true;
	}
}
