package za.co.tellalix.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time formatting.
 */
public class LharTime {

	/**
	 * e.g. "2024-03-01 14:05:09".
	 */
	public static String getTimeFrom(long timeMillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
	}

	/**
	 * The time of day now, e.g. "14:05:09.123".
	 */
	public static String getCurrentTimeOnlyAsString() {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * True when the two times lie less than seconds apart, in either order.
	 */
	public static boolean isSecondsDiffLessThan(long timeMillis1, long timeMillis2, double seconds) {
		return Math.abs(timeMillis1 - timeMillis2) / 1000.0 < seconds;
	}
}
