/*
 * Routes a PrintStream through LoggingOutputStream into a Logger whose only handler collects
 * records in a list. It then checks that each println gives one record without the line end, that
 * text printed before a println joins that println's record, and that a println of nothing gives
 * no record.
 */
package za.co.tellalix.bacs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingOutputStreamTest
{
    /**
     * Wired as Main wires stdout: each println gives one record at STDOUT under the logger's
     * name, without the line end; a print without a line end waits for the next println.
     */
    @Test
    public void printlnBecomesOneLogLine()
    {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger("stdout");
        // Without parent handlers, records reach only the list and not the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() {}
            public void close() {}
        });
        // Autoflush true makes every println flush the stream.
        PrintStream out = new PrintStream(new LoggingOutputStream(logger, StdOutErrLevel.STDOUT), true);

        out.println("Connected to 127.0.0.1:5000");
        out.print("sync ");
        out.println("done");
        out.println();

        // Four println calls give two records: the empty println adds none.
        assertEquals(2, records.size());
        assertEquals("Connected to 127.0.0.1:5000", records.get(0).getMessage());
        assertEquals("sync done", records.get(1).getMessage());
        assertEquals(StdOutErrLevel.STDOUT, records.get(0).getLevel());
        assertEquals("stdout", records.get(0).getLoggerName());
        // The record carries no source class.
        assertNull(records.get(0).getSourceClassName());
    }
}
