package za.co.tellalix.bacs.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;


import za.co.tellalix.tools.LharLogger;

/**
 * Formats java.util.logging records on one line: the level in braces, the date and time, the
 * source class or logger name, an optional method name, then the message, followed by the stack
 * trace of any attached throwable. The Date, the argument array and the MessageFormat are shared
 * fields reused on every call. For that reason format is synchronized, so concurrent records
 * cannot overwrite each other's timestamp.
 */
public class BacsFormatter extends Formatter {
	/**
	 * Used only to report a failure while rendering a throwable's stack trace.
	 */
	private static LharLogger logger = new LharLogger(BacsFormatter.class);
	Date dat = new Date();
    private final static String format = "{0,date} {0,time}";
    private MessageFormat formatter;
    private Object args[] = new Object[1];
 
    // Line separator string.  This is the value of the line.separator
    // property at the moment that this formatter was created.
    private String lineSeparator = System.lineSeparator();

    /**
     * Format the given LogRecord.
     * @param record the log record to be formatted.
     * @return a formatted log record
     */
    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();
        // Reuses one Date instance and resets it to the record's timestamp, instead of allocating
        // a new one per record.
        dat.setTime(record.getMillis());
        args[0] = dat;
        
        StringBuffer text = new StringBuffer();
        
        sb.append("{");
        sb.append(record.getLevel().getLocalizedName());
        sb.append("} ");
        
        // The MessageFormat is built on the first call and kept for all later records.
        if (formatter == null) {
            formatter = new MessageFormat(format);
        }
        // The pattern renders args[0] as a date, then a space, then a time, using the default
        // locale's medium styles.
        formatter.format(args, text, null);
        sb.append(text);
        sb.append(" ");
        if (record.getSourceClassName() != null) {
            sb.append(record.getSourceClassName());
        } else {
            sb.append(record.getLoggerName());
        }
        if (record.getSourceMethodName() != null) {
           sb.append(" ");
           sb.append(record.getSourceMethodName());
        }

        // formatMessage, inherited from Formatter, localizes the message and substitutes the
        // record's parameters into it. A full line looks like "{INFO} <date> <time> pkg.Cls run:
        // started".
        String message = formatMessage(record);
        
        sb.append(": ");
        sb.append(message);
        sb.append(lineSeparator);
        // The trace is appended after the line separator, so it starts on its own line below the
        // message.
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
            	logger.writeSevere(ex);
            }
        }
        return sb.toString();
    }

}
