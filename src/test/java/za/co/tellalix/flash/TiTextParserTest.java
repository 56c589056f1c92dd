package za.co.tellalix.flash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class TiTextParserTest {

	/** C26: a node zip that lacks one of its entries (here CONST.txt) is refused, not flashed without that code. */
	@Test(expected = IOException.class)
	public void failsOnMissingZipEntry() throws Exception {
		File zipFile = File.createTempFile("node", ".zip");
		zipFile.deleteOnExit();
		String[] entries = { "CHECKSUM.txt", "@0C000\n01 02\nq\n", "TCVER.txt", "@0C002\n0A 01 05 03 01 02\nq\n",
				"CODES.txt", "@0C008\n03\nq\n", "CODE.txt", "@0C009\n04\nq\n" };
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.US_ASCII));
			}
		}
		new TiTextParser(zipFile);
	}
}
