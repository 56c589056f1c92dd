package za.co.tellalix.tools;

/**
 * IP address checks.
 */
public class LharIp {

	/**
	 * True for a dotted IPv4 address: four numbers 0..255, e.g. "192.168.0.140".
	 */
	public static boolean validIP(String ip) {
		if (ip == null)
			return false;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !LharFormatChecker.isNumeric(part, part.length())
					|| Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
