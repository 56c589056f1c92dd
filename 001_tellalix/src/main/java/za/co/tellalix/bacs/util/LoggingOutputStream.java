/*
 * Turns stream output into log records. The inherited write methods only buffer bytes, and flush
 * does all the logging.
 */
package za.co.tellalix.bacs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * An output stream that collects what is written to it and, on each flush, writes every complete
 * line collected so far to its logger at its level, one record per line and without the line end.
 * Text after the last line end waits for a later flush. Wrapped in a PrintStream with autoflush,
 * each println becomes one log line.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
	private Logger logger;
	private Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	/**
	 * Empty lines are not logged.
	 */
	@Override
	public void flush() throws IOException {
		String text;
		// This is the same lock the synchronized write methods use, so no bytes arrive while the
		// buffer is cut. Logging itself happens after the lock is released.
		synchronized (this) {
			int end = count - 1;
			// E.g. with buffer "ab\ncd" (count 5), end stops at 2, "ab\n" is taken, "cd" moves to
			// the front and count becomes 2.
			while (end >= 0 && buf[end] != '\n') {
				end--;
			}
			if (end < 0) {
				return;
			}
			// Decoded with the platform default charset.
			text = new String(buf, 0, end + 1);
			System.arraycopy(buf, end + 1, buf, 0, count - end - 1);
			count -= end + 1;
		}
		// Handles both \n and \r\n line ends.
		for (String line : text.split("\r?\n")) {
			if (line.length() == 0) {
				continue;
			}
			LogRecord record = new LogRecord(level, line);
			record.setLoggerName(logger.getName());
			// No source class or method: the line is shown under the logger's name (stdout, stderr).
			record.setSourceClassName(null);
			record.setSourceMethodName(null);
			logger.log(record);
		}
	}
}
