/*
 * Stand-in for the host product's FTP tools (com.pelviza.xctung.ftp), which are not served here.
 * Listings and downloads go through commons-net's FTPSClient.
 */
package com.pelviza.xctung.ftp.utils;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPUtils {

	private static final String SEPARATOR = "/";

	/**
	 * Joins a remote folder and a path below it with one separator. Trailing separators are
	 * dropped, and an empty path gives the folder.
	 */
	public static String generateFTPPath(String folder, String path) {
		String joined = path == null || path.isEmpty() ? folder
				: folder.replaceAll("/+$", "") + SEPARATOR + path.replaceAll("^/+", "");
		return joined.length() > 1 ? joined.replaceAll("/+$", "") : joined;
	}

	/**
	 * Returns the name without its last extension.
	 */
	public static String getNameWithoutExtension(String name) {
		int i = name.lastIndexOf('.');
		return i > -1 ? name.substring(0, i) : name;
	}

	/**
	 * Lists the entries of a remote folder, keyed by their full remote path. A missing folder
	 * gives an empty map.
	 *
	 * @param recursive Whether the entries of the sub-folders are listed too.
	 */
	public static Map<String, FTPFile> listDirectory(FTPSClient ftps, String path, boolean recursive) throws IOException {
		Map<String, FTPFile> entries = new HashMap<String, FTPFile>();
		for (FTPFile file : ftps.mlistDir(path)) {
			if (file.getName().equals(".") || file.getName().equals(".."))
				continue;
			String filePath = generateFTPPath(path, file.getName());
			entries.put(filePath, file);
			if (recursive && file.isDirectory())
				entries.putAll(listDirectory(ftps, filePath, true));
		}
		return entries;
	}

	/**
	 * Downloads a remote file to the given local path, creating its folder.
	 *
	 * @return The local file.
	 * @throws IOException If the server refuses the file or the transfer fails.
	 */
	public static File downloadFile(FTPSClient ftps, String remotePath, String localPath) throws IOException {
		File file = new File(localPath);
		file.getParentFile().mkdirs();
		boolean retrieved;
		try (OutputStream out = new FileOutputStream(file)) {
			retrieved = ftps.retrieveFile(remotePath, out);
		}
		if (!retrieved) {
			file.delete();
			throw new IOException(remotePath + ": " + ftps.getReplyString().trim());
		}
		return file;
	}

	/**
	 * Downloads a remote file to the given local path, reporting the progress to the callback.
	 */
	public static File downloadFile(FTPSClient ftps, String remotePath, String localPath, FTPTransferCallback callback) throws IOException {
		callback.transferStarted(new File(remotePath).getName());
		try {
			return downloadFile(ftps, remotePath, localPath);
		} finally {
			callback.transferEnded();
		}
	}

	/**
	 * Downloads the files of the map that lie under the given remote folder and whose name,
	 * without extension and in lower case, is not excluded.
	 *
	 * @param keepPath {@code true} to keep the remote path from the remote folder on, the folder's
	 *        own name included; {@code false} to place each file in the local folder by its name.
	 * @return Each file tried, with {@code null} or the message of its failure.
	 */
	public static Map<File, String> downloadFiles(FTPSClient ftps, String remoteFolder, String localFolder, Map<String, FTPFile> files,
			ArrayList<String> excluded, boolean keepPath, FTPTransferCallback callback) throws IOException {
		Map<File, String> results = new HashMap<File, String>();
		String prefix = generateFTPPath(remoteFolder, "") + SEPARATOR;
		String folderName = new File(remoteFolder).getName();
		for (Map.Entry<String, FTPFile> entry : files.entrySet()) {
			FTPFile file = entry.getValue();
			if (!entry.getKey().startsWith(prefix) || !file.isFile()
					|| (excluded != null && excluded.contains(getNameWithoutExtension(file.getName()).toLowerCase())))
				continue;
			File local = keepPath ? new File(new File(localFolder, folderName), entry.getKey().substring(prefix.length()))
					: new File(localFolder, file.getName());
			try {
				downloadFile(ftps, entry.getKey(), local.getPath(), callback);
				results.put(local, null);
			} catch (IOException e) {
				results.put(local, e.getMessage());
			}
		}
		return results;
	}
}
