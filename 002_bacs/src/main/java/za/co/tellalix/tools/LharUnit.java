package za.co.tellalix.tools;

/**
 * Rounding of measured values.
 */
public class LharUnit {

	/**
	 * To the nearest 0.5, e.g. 71.3 gives 71.5.
	 */
	public static double roundFahrenheit0_5(double value) {
		return Math.round(value * 2) / 2.0;
	}

	public static double round0Point1(double value) {
		return Math.round(value * 10) / 10.0;
	}

	public static double round0Point01(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
