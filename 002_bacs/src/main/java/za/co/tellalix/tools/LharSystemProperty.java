package za.co.tellalix.tools;

import java.io.File;

/**
 * Facts about the operating system and the user's folders.
 */
public class LharSystemProperty {

	public static String getSep() {
		return File.separator;
	}

	/**
	 * "lin" for Linux; every other system reports "win".
	 */
	public static String getOS() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.startsWith("linux") ? "lin" : "win";
	}

	/**
	 * The user's documents folder: "My Documents" or "Documents" in the home folder when it
	 * exists, else the home folder itself. No separator at the end.
	 */
	public static String getUsersMyDocumentsFolder() {
		String home = System.getProperty("user.home");
		for (String name : new String[] { "My Documents", "Documents" }) {
			File folder = new File(home, name);
			if (folder.isDirectory())
				return folder.getPath();
		}
		return home;
	}
}
