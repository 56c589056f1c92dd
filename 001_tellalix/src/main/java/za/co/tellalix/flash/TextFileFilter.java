/*
 * Filters a file chooser to folders and firmware files; directories always pass so the user can
 * browse into them.
 */
package za.co.tellalix.flash;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and firmware files: TI-TXT text files (.txt) and zipped firmware (.zip).
 */
public class TextFileFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// Lowercased first, so "FW.TXT" also matches.
		String name = f.getName().toLowerCase();
		return name.endsWith(".txt") || name.endsWith(".zip");
	}

	public String getDescription() {
		return "Firmware files (*.txt, *.zip)";
	}
}
