package za.co.tellalix.bacs.net.McuUtils.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import za.co.tellalix.tools.LharFile;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharZipDirectory;
import za.co.tellalix.tools.Ref;

public class FirmwareUpdateZipFile {

	private static LharLogger logger = new LharLogger(FirmwareUpdateZipFile.class);
 
  /**
   * This function searches the ".mcu" firmware package for a file with the extension '.version' and
   * reads the firmware revision from the first one found.
   * 
   * @param firmwarePackageFilePathName
   * @param errorLine
   * @return the firmware revision, or null if it could not be read
   */
	public static String getMcuVersionFromZipAsString(String firmwarePackageFilePathName, Ref<String> errorLine) {
		String ver = null;
		if (firmwarePackageFilePathName != null) {

			File firmwarePackageFile = new File(firmwarePackageFilePathName);
			if (firmwarePackageFile.exists()) {
				String mcuExt = "mcu";
				String extension = LharFile.getExtension(firmwarePackageFile);

				// The comparison is case-sensitive against "mcu".
				if (extension.equals(mcuExt)) {

					LharZipDirectory zipDir = null;

					try {
						// open the package as a zip directory
						zipDir = new LharZipDirectory(firmwarePackageFilePathName);

						List<Path> paths = zipDir.getFilesInPath("/");

						// Only the first ".version" entry is read. With none, the result is null
						// and errorLine is left unchanged.
						for (Path fileInZip : paths) {
							if (fileInZip.toString().endsWith(".version")) {
								String fileName = fileInZip.getFileName().toString();
								InputStream iStream = zipDir.getFilesInputStream(fileName);
								ver = getMcuFwRevisionFromInputStream(iStream);
								break;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						// Falls back to toString() because some exceptions carry no message.
						errorLine.set(e.getMessage() != null ? e.getMessage() : e.toString());
					}
					finally {
						// A failure on close also writes errorLine and overwrites any earlier
						// message.
						try {
					  	if (zipDir != null) {
		          	zipDir.close();
					  	}
						} catch (Exception e) {
							e.printStackTrace();
							errorLine.set(e.getMessage() != null ? e.getMessage() : e.toString());
						}
					}
									

				} else  {
					errorLine.set(String.format("Please specify a '.mcu' file.", firmwarePackageFilePathName));
				}

			} else  {
				errorLine.set(String.format("Not able to locate file '%s'", firmwarePackageFilePathName));
			}

		} else  {
			errorLine.set("Please specify a zip file");
		}

		return ver;
	}

		
	public static String getMcuFwRevisionFromInputStream(InputStream iStream) {

		// e.g. MCU Firmware Revision[     0] 2.32S-ATM 
		
		BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
		String line;
		String ver = null;
		try {
			// The search text must match exactly, with five spaces before the 0.
			String search = "[     0]";
			while((line = br.readLine()) != null ) {
			    if (line.indexOf(search) > -1) {
			    	// For "MCU Firmware Revision[     0] 2.32S-ATM", indexOf(']') + 2 skips "] "
			    	// and starts at "2.32S-ATM".
			    	ver = line.substring(line.indexOf(']') + 2); // + 2 lines up with first character in string above
			    	break;

			    }
			}
		} catch (IOException e) {
				// A read error is only printed. The result is whatever was found before it,
				// usually null.
				e.printStackTrace();
		}

		// Removes one extra leading space when the line has two spaces after ']'.
		if (ver != null && ver.startsWith(" ")) {
			ver = ver.replaceFirst(" ", "");
		}
		
		return ver;
	}
	
	public static String getMcuFwRevisionFromFileOldStyle(File fLtmpMcuFile) {
		
	    // Unlike the newer reader, this returns "Not found" when there is no ".version" entry, and
	    // null on an IOException.
	    String result = "Not found";
		try {
			ZipFile zipArchive = new ZipFile(fLtmpMcuFile.getAbsolutePath());

			// get the entries in the zip archive
			Enumeration<?> entries = zipArchive.entries();

			// iterate entries until the first ".version" file
			for (; entries.hasMoreElements();) {
				
				ZipEntry entry = (ZipEntry) entries.nextElement();
				
				// A stream is opened for every entry and closed whether or not it matched.
				InputStream iStream = zipArchive.getInputStream(entry);
				
				if (entry.getName().endsWith(".version")) {
					result = getMcuFwRevisionFromInputStream(iStream);
					iStream.close();
					break;
				}
				else {
					iStream.close();
				}

			}

			// close the file
			zipArchive.close();

		} catch (IOException e) {
			logger.writeSevere("TFTP Server: FAIL", e);
			return null;
		}

		return result;
	}

}
