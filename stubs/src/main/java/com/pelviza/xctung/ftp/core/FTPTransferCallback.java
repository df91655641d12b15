/*
 * Stand-in for the host product's FTP transfer progress (com.pelviza.xctung.ftp), which is not
 * served here. While a file is transferred it listens to the client's byte counts and reports
 * 'worked' in proportion to its weight: transferring the total size reports the whole weight.
 */
package com.pelviza.xctung.ftp.core;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPTransferCallback extends CopyStreamAdapter {

	private final FTPSClient ftps;
	private final double weight;
	private final IFTPProgressListener listener;

	private long totalSize;
	private long transferred;
	private int reported;
	private String fileName;

	public FTPTransferCallback(FTPSClient ftps, double weight, IFTPProgressListener listener) {
		this.ftps = ftps;
		this.weight = weight;
		this.listener = listener;
	}

	/**
	 * Sets the number of bytes that all the transfers add up to, and restarts the count.
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		transferred = 0;
		reported = 0;
	}

	/**
	 * Starts counting the transfer of the given file on the client.
	 */
	public void transferStarted(String fileName) {
		this.fileName = fileName;
		ftps.setCopyStreamListener(this);
	}

	/**
	 * Stops counting on the client.
	 */
	public void transferEnded() {
		ftps.setCopyStreamListener(null);
	}

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		transferred += bytesTransferred;
		if (totalSize <= 0)
			return;
		int done = (int) (weight * Math.min(transferred, totalSize) / totalSize);
		if (done > reported) {
			listener.worked(done - reported);
			listener.subTask(String.format("%s (%d%%)", fileName, transferred * 100 / totalSize));
			reported = done;
		}
	}
}
