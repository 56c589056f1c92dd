package za.co.tellalix.tools;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Per-class logger over java.util.logging. Each record names displayLogClassName as its source
 * class and the calling method as its source method. The forms without a message log only the
 * calling method.
 */
public class LharLogger {
	private final Logger logger;
	/**
	 * The class name shown in each record.
	 */
	public String displayLogClassName;

	public LharLogger(Class<?> cls) {
		this(cls.getName());
	}

	public LharLogger(String name) {
		logger = Logger.getLogger(name);
		displayLogClassName = name;
	}

	/**
	 * Replaces all handlers of the root logger. Records at level and above go to the file
	 * logFilePath (rotating, 1,000,000 bytes, 5 files, appended) when it is given, and to the
	 * console unless consoleOff. A null formatter keeps each handler's default.
	 */
	public static void setup(Level level, String logFilePath, Formatter formatter, boolean consoleOff) {
		LogManager.getLogManager().reset();
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		if (logFilePath != null) {
			try {
				FileHandler fileHandler = new FileHandler(logFilePath, 1000000, 5, true);
				fileHandler.setLevel(level);
				if (formatter != null)
					fileHandler.setFormatter(formatter);
				root.addHandler(fileHandler);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!consoleOff) {
			ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(level);
			if (formatter != null)
				consoleHandler.setFormatter(formatter);
			root.addHandler(consoleHandler);
		}
	}

	public void writeInfo() {
		write(Level.INFO, "", null, false);
	}

	public void writeInfo(Object msg) {
		write(Level.INFO, msg, null, false);
	}

	public void writeFine() {
		write(Level.FINE, "", null, false);
	}

	public void writeFine(Object msg) {
		write(Level.FINE, msg, null, false);
	}

	public void writeWarning() {
		write(Level.WARNING, "", null, false);
	}

	public void writeWarning(Object msg) {
		write(Level.WARNING, msg, null, false);
	}

	public void writeWarning(String msg, Throwable thrown) {
		write(Level.WARNING, msg, thrown, false);
	}

	public void writeWarning(String format, Object... args) {
		if (logger.isLoggable(Level.WARNING))
			write(Level.WARNING, String.format(format, args), null, false);
	}

	/**
	 * The throwable is written on the message line, without its stack trace.
	 */
	public void writeWarningInSingleLine(Object msg) {
		write(Level.WARNING, msg, null, true);
	}

	public void writeWarningInSingleLine(String msg, Throwable thrown) {
		write(Level.WARNING, msg, thrown, true);
	}

	public void writeSevere(Object msg) {
		write(Level.SEVERE, msg, null, false);
	}

	public void writeSevere(String msg, Throwable thrown) {
		write(Level.SEVERE, msg, thrown, false);
	}

	/**
	 * A Throwable given as the message is logged as the thrown object of the record.
	 */
	private void write(Level level, Object msg, Throwable thrown, boolean singleLine) {
		if (!logger.isLoggable(level))
			return;
		String text;
		if (thrown == null && msg instanceof Throwable) {
			thrown = (Throwable) msg;
			text = "";
		} else {
			text = String.valueOf(msg);
		}
		if (singleLine && thrown != null) {
			text = text.isEmpty() ? thrown.toString() : text + ": " + thrown;
			thrown = null;
		}
		LogRecord record = new LogRecord(level, text);
		record.setLoggerName(logger.getName());
		record.setSourceClassName(displayLogClassName);
		record.setSourceMethodName(callerMethod());
		record.setThrown(thrown);
		logger.log(record);
	}

	private static String callerMethod() {
		return StackWalker.getInstance()
				.walk(frames -> frames.dropWhile(f -> f.getClassName().equals(LharLogger.class.getName()))
						.findFirst().map(StackWalker.StackFrame::getMethodName).orElse(null));
	}
}
