/*
 * Builds small .mcu packages on disk and calls FirmwareUpdateZipFile.getMcuVersionFromZipAsString
 * on them. It checks what the call returns and what it leaves in the Ref error out-parameter, once
 * for a zip with a .version entry and once for a file that is no zip.
 */
package za.co.tellalix.bacs.net.McuUtils.Version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import za.co.tellalix.tools.Ref;

public class FirmwareUpdateZipFileTest
{
    /** The version line of the package's .version entry gives the firmware revision. */
    @Test
    public void readsVersionEntryOfPackage() throws Exception
    {
        File mcu = File.createTempFile("firmware", ".mcu");
        mcu.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcu))) {
            // Entries besides the .version one, so the version has to come from that entry alone.
            zip.putNextEntry(new ZipEntry("ftp/index.htm"));
            zip.write("<html/>".getBytes("US-ASCII"));
            zip.putNextEntry(new ZipEntry("BW2011_K.bin"));
            zip.write(new byte[] { 1, 2, 3 });
            zip.putNextEntry(new ZipEntry("BW2011_K.version"));
            // The lines end in CRLF; the expected revision is the text after the bracketed field
            // on the second line.
            zip.write("Name\r\nMCU Firmware Revision[     0] 6.29K\r\n".getBytes("US-ASCII"));
        }
        // Starts null, and a successful read leaves it null.
        Ref<String> error = new Ref<String>(null);
        assertEquals("6.29K", FirmwareUpdateZipFile.getMcuVersionFromZipAsString(mcu.getPath(), error));
        assertNull(error.get());
    }

    /** A package that is no zip gives no version and fills the error out-parameter. */
    @Test
    public void reportsBrokenPackage() throws Exception
    {
        File mcu = File.createTempFile("broken", ".mcu");
        mcu.deleteOnExit();
        // Plain text under the .mcu name, so opening it as a zip fails.
        Files.write(mcu.toPath(), "not a zip".getBytes("US-ASCII"));
        Ref<String> error = new Ref<String>(null);
        assertNull(FirmwareUpdateZipFile.getMcuVersionFromZipAsString(mcu.getPath(), error));
        assertNotNull(error.get());
    }
}
