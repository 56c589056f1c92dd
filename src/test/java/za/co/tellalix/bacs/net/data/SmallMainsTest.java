/*
 * Captures standard output while testbcd and LharFormatterTestApp run their main methods with no
 * arguments, then checks everything both printed, in order, as one text.
 */
package za.co.tellalix.bacs.net.data;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** L14: the two small mains print their results. */
public class SmallMainsTest
{
    @Test
    public void mainsPrintTheirResults() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            testbcd.main(new String[0]);
            LharFormatterTestApp.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Carriage returns are removed so the expected text also holds where println ends lines
        // with CRLF.
        assertEquals("1515151515151515\n12:12\n", out.toString("UTF-8").replace("\r", ""));
    }
}
