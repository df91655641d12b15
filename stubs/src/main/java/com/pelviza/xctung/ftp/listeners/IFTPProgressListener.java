/*
 * Stand-in for the host product's FTP progress listener (com.pelviza.xctung.ftp), which is not
 * served here.
 */
package com.pelviza.xctung.ftp.listeners;

public interface IFTPProgressListener {

	void worked(int work);

	void subTask(String name);

	boolean isCanceled();
}
