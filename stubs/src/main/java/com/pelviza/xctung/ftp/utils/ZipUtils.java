/*
 * Stand-in for the host product's zip tools (com.pelviza.xctung.ftp), which are not served here.
 */
package com.pelviza.xctung.ftp.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Extracts the given zip file into the given folder.
	 *
	 * @param zipFile The zip file.
	 * @param folder The folder to extract into.
	 * @return The extracted files, in the order of the archive, or {@code null} if the file could
	 *         not be extracted.
	 */
	public static ArrayList<File> unZip(File zipFile, File folder) {
		ArrayList<File> files = new ArrayList<File>();
		// ZipFile, unlike ZipInputStream, refuses a file that is not a zip archive.
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				files.add(file);
			}
		} catch (IOException e) {
			return null;
		}
		return files;
	}
}
