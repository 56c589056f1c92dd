/*
 * Writes a temp zip with TI-TXT text in TCVER.txt and CODE.txt and checks the parser's type code,
 * versions and code blocks in order. It also checks that opening a zip or a plain TI-TXT file that
 * does not exist fails.
 */
package za.co.tellalix.bacs.net.mlm.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class TiTextParserTest
{
    /**
     * The node image is read from the zip's TCVER.txt (info on line 2) and CODE.txt; the other
     * entries may be missing.
     */
    @Test
    public void readsImageFromZipEntries() throws Exception
    {
        File zipFile = File.createTempFile("node", ".zip");
        zipFile.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry("TCVER.txt"));
            // The info line's bytes 1A 02 03 01 04 05 give type 0x1A, version "02.03" from the 2nd
            // and 3rd bytes and boot loader "04.05" from the 5th and 6th; the 4th byte is not
            // checked.
            zip.write("@1000\n1A 02 03 01 04 05\nq\n".getBytes("US-ASCII"));
            zip.putNextEntry(new ZipEntry("CODE.txt"));
            zip.write("@F000\n01 02 03\nq\n".getBytes("US-ASCII"));
        }
        TiTextParser parser = new TiTextParser(zipFile);
        assertEquals(0x1A, parser.getTypeCode());
        assertEquals("02.03", parser.getVersion());
        assertEquals("04.05", parser.getbootLoaderVersion());
        // TCVER's block at @1000 comes first, then CODE's block at @F000, then null once no blocks
        // remain.
        CodeBlock block = parser.getNextCodeBlock();
        assertEquals(0x1000, block.getAddress());
        block = parser.getNextCodeBlock();
        assertEquals(0xF000, block.getAddress());
        // get(2) is the block's third byte, 03.
        assertEquals(Byte.valueOf((byte) 3), block.get(2));
        assertNull(parser.getNextCodeBlock());
    }

    /** A zip that cannot be opened fails with the error the zip reader reported. */
    @Test
    public void failsOnMissingZip() throws Exception
    {
        try {
            new TiTextParser(new File("/nonexistent/node.zip"));
            // fail() throws AssertionError, which is an Error, so the catch below does not swallow
            // it.
            fail();
        } catch (Exception e) {
            // Only the message is checked, for the file name; the exception type is not.
            assertEquals(true, e.getMessage().contains("node.zip"));
        }
    }

    /** A plain TI-TXT file that cannot be opened fails too, instead of giving a parser with no code. */
    @Test(expected = FileNotFoundException.class)
    public void failsOnMissingPlainFile() throws Exception
    {
        new TiTextParser(new File("/nonexistent/node.txt"));
    }
}
