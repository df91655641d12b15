/*
 * Stand-in for the host product's file tools (com.pelviza.xctung.ftp), which are not served here.
 */
package com.pelviza.xctung.ftp.utils;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

	/**
	 * Lists the files under the given folder, sub-folders included.
	 *
	 * @param folder The folder to list; a missing folder gives an empty list.
	 * @param extension The ending the file names must have, or {@code null} for all files.
	 * @return The files found.
	 */
	public static ArrayList<File> listFiles(File folder, String extension) {
		ArrayList<File> files = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children == null)
			return files;
		for (File child : children) {
			if (child.isDirectory())
				files.addAll(listFiles(child, extension));
			else if (extension == null || child.getName().toLowerCase().endsWith(extension.toLowerCase()))
				files.add(child);
		}
		return files;
	}

	/**
	 * Deletes the given file or folder with all its contents.
	 *
	 * @return {@code true} if nothing is left of it.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete() || !file.exists();
	}
}
