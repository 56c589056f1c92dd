/*
 * Two custom levels that let redirected standard output and standard error be told apart in the
 * log.
 */
package za.co.tellalix.bacs.util;

import java.util.logging.Level;

/**
 * Log levels for the lines written to System.out and System.err once they are sent to the log.
 * Both rank just above INFO, so they pass wherever INFO does.
 */
public class StdOutErrLevel extends Level {
	private static final long serialVersionUID = 1L;

	/**
	 * With INFO at 800 these are 853 and 854, still below WARNING at 900, so a WARNING threshold
	 * drops them. STDERR ranks one above STDOUT.
	 */
	public static final Level STDOUT = new StdOutErrLevel("STDOUT", Level.INFO.intValue() + 53);
	public static final Level STDERR = new StdOutErrLevel("STDERR", Level.INFO.intValue() + 54);

	private StdOutErrLevel(String name, int value) {
		super(name, value);
	}
}
