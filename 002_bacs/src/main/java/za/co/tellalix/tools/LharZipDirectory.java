package za.co.tellalix.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only view of a zip file as a folder tree. Entry names use "/" between folders.
 */
public class LharZipDirectory {
	private static LharLogger logger = new LharLogger(LharZipDirectory.class);
	private ZipFile zipFile;

	public LharZipDirectory(String zipFileName) throws IOException {
		zipFile = new ZipFile(zipFileName);
	}

	/**
	 * With throwOnError false, a zip that cannot be opened is reported in errors instead of by an
	 * exception, and the view stays empty.
	 */
	public LharZipDirectory(String zipFileName, boolean throwOnError, Ref<String> errors) throws IOException {
		try {
			zipFile = new ZipFile(zipFileName);
		} catch (IOException e) {
			if (throwOnError)
				throw e;
			errors.set(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * All files under folder ("/" or "" is the root, "ftp/" a folder), at any depth, as paths
	 * relative to that folder, in zip order. Folder entries are not listed.
	 */
	public ArrayList<Path> getFilesInPath(String folder) {
		ArrayList<Path> files = new ArrayList<>();
		String prefix = folder.startsWith("/") ? folder.substring(1) : folder;
		if (!prefix.isEmpty() && !prefix.endsWith("/"))
			prefix += "/";
		if (zipFile != null) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory() && entry.getName().startsWith(prefix))
					files.add(Paths.get(entry.getName().substring(prefix.length())));
			}
		}
		return files;
	}

	/**
	 * The stream of the file fileName (path from the root), or null when there is no such file.
	 */
	public InputStream getFilesInputStream(String fileName) {
		if (zipFile == null)
			return null;
		String name = fileName.startsWith("/") ? fileName.substring(1) : fileName;
		ZipEntry entry = zipFile.getEntry(name);
		if (entry == null || entry.isDirectory())
			return null;
		try {
			return zipFile.getInputStream(entry);
		} catch (IOException e) {
			logger.writeWarningInSingleLine("Cannot read " + name, e);
			return null;
		}
	}

	/**
	 * Extracts every entry below the folder folderName, creating folders as needed. An entry that
	 * cannot be written sets copied to false; the others are still copied.
	 */
	public void copyAllTo(String folderName, Ref<Boolean> copied) throws IOException {
		if (zipFile == null)
			return;
		Path base = new File(folderName).getCanonicalFile().toPath();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			Path target = base.resolve(entry.getName()).normalize();
			// an entry such as "../x" would land outside the folder
			if (!target.startsWith(base)) {
				copied.set(false);
				continue;
			}
			try {
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (InputStream in = zipFile.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				logger.writeWarningInSingleLine("Cannot copy " + entry.getName(), e);
				copied.set(false);
			}
		}
	}

	public void close() throws IOException {
		if (zipFile != null)
			zipFile.close();
	}
}
