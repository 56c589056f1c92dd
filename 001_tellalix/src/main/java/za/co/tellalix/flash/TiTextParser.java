/*
 * Parses TI-TXT style flash text into CodeSection entries: an "@" line starts a section at a hex
 * address, the following lines hold space-separated hex bytes, and "q" ends the data. It reads
 * either five named entries from a zip or a single reader, and also takes type code, version,
 * function code and bootloader version from a fixed header line. Any read failure sets readFailed,
 * which the constructor turns into an IOException.
 */
package za.co.tellalix.flash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import za.co.tellalix.bacs.ProjectFrame;

public class TiTextParser extends FileParser {

	private int typeCode;
	private String version;
	private String bootLoaderVersion;
	private int functionCode;

	private int dataparse; // expected address of the next section, carried across zip entries
	private int lasthex; // last address from hex file
	private boolean readFailed; // set by the parse methods, which run inside super(file)

	public TiTextParser(File file) throws IOException {
		super(file);
		// readFailed has no field initializer, so the value set while super(file) was parsing
		// survives; an "= false" initializer would run after super returns and clear it.
		if (readFailed) {
			throw new IOException("Not able to read " + file.getName());
		}
	}

	public void parseFile(File zipFile, String file) {
		String tempfile = ProjectFrame.getFileInZip(zipFile.getAbsolutePath(), file);
		try (BufferedReader br = new BufferedReader(new FileReader(tempfile))) {
			int lineNo = 0;
			int address = 0;
			List<Byte> data = new ArrayList<Byte>();
			
			String line = br.readLine();
			lineNo += 1;

			while (line != null) {

				// The header is fixed-width, for example "AA 01.02 03 04.05" gives type 0xAA,
				// version "01.02", function 3 and bootloader "04.05". A function code of 0 means
				// no bootloader and is stored as 2.
				if (lineNo == 2 && file.equals("TCVER.txt")) {
					this.typeCode = Integer.parseInt(line.substring(0, 2), 16);
					this.version = line.substring(3, 5) + "." + line.substring(6, 8);
					this.functionCode = Integer.parseInt(line.substring(9, 11), 16);
					if (this.functionCode == 0) {
						this.bootLoaderVersion = "NA";
						this.functionCode = 2;
					} else {
						this.bootLoaderVersion = line.substring(12, 14) + "." + line.substring(15, 17);
					}
				}

				if (line.startsWith("@") || line.startsWith("q")) {
					// Pending bytes are flushed on every marker, and their count advances
					// dataparse to predict where the next section should start.
					if (data.size() > 0) {
						dataparse += data.size();
						CodeSection codeSection = new CodeSection(address, data);
						this.getCodesections().add(codeSection);
						data.clear();
					}
					if (line.startsWith("@")) {
						// Before any bytes are counted, the first section is expected at 0xC000;
						// after a 0x100-byte section there, the next "@" should read C100.
						if (dataparse == 0) dataparse = 0xC000;
						lasthex = Integer.parseInt(line.substring(1, 6), 16);
						// A mismatch only shows a dialog and logs; parsing continues.
						if (dataparse != lasthex) {
							JOptionPane.showMessageDialog(null,
									file + " does not match: " + Integer.toHexString(dataparse) + " != " + Integer.toHexString(lasthex),
									"Flash file corrupt", JOptionPane.ERROR_MESSAGE);
							System.out.println(Integer.toHexString(dataparse) + " != " + Integer.toHexString(lasthex));
						}
					}
					if (line.startsWith("q")) {
						break;
					}
					// Unlike lasthex, the section address uses every character after the marker.
					address = Integer.parseInt(line.substring(1), 16);
				} else {
					String[] split = line.split(" ");
					for (int i = 0; i < split.length; i++) {
						// A token that is not hex throws NumberFormatException, which is not
						// caught here.
						int j = Integer.parseInt(split[i], 16);
						data.add((byte)j);
					}
				}
				line = br.readLine();
				lineNo += 1;
			}


		} catch (FileNotFoundException e) {
			readFailed = true; // no such entry in the zip, or it could not be extracted
			e.printStackTrace();
		} catch (IOException e) {
			readFailed = true;
			e.printStackTrace();
		}
		// The extracted temporary copy is removed whether or not parsing succeeded.
		File fdelete = new File(tempfile);
		fdelete.delete();

	}

	@Override
	public void parseZipFile(File zfile) {
		// The address chain restarts per zip and carries across entries in this order, so
		// reordering the calls changes which addresses are expected.
		dataparse = 0;
		parseFile(zfile, "CHECKSUM.txt");
		parseFile(zfile, "TCVER.txt");
		parseFile(zfile, "CODES.txt");
		parseFile(zfile, "CODE.txt");
		parseFile(zfile, "CONST.txt");
	}

	@Override
	public void parseFile(BufferedReader br) {

		int address = 0;
		List<Byte> data = new ArrayList<Byte>();
		int lineNo = 0;
		try {
			String line = br.readLine();
			lineNo += 1;
			while (line != null) {

				if (lineNo == 3) {
					this.typeCode = Integer.parseInt(line.substring(0, 2), 16);
					this.version = line.substring(3, 5) + "." + line.substring(6, 8);
					this.functionCode = Integer.parseInt(line.substring(9, 11), 16);
					if (this.functionCode == 0) {
						this.bootLoaderVersion = "NA";
						this.functionCode = 2;
					} else {
						this.bootLoaderVersion = line.substring(12, 14) + "." + line.substring(15, 17);
					}
				}

				if (line.startsWith("@") || line.startsWith("q")) {
					if (data.size() > 0) {
						CodeSection codeSection = new CodeSection(address, data);
						this.getCodesections().add(codeSection);
						data.clear();
					}
					if (line.startsWith("q")) {
						break;
					}
					address = Integer.parseInt(line.substring(1), 16);
				} else {
					String[] split = line.split(" ");
					for (int i = 0; i < split.length; i++) {
						int j = Integer.parseInt(split[i], 16);
						data.add((byte)j);
					}
				}
				line = br.readLine();
				lineNo += 1;
			}

		} catch (IOException e) {
			readFailed = true;
			e.printStackTrace();
		}

	}

	@Override
	public int getTypeCode() {
		return this.typeCode;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public int getFunctionCode() {
		return this.functionCode;
	}

	@Override
	public String getbootLoaderVersion() {
		return this.bootLoaderVersion;
	}

}
