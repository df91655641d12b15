/*
 * Base for firmware background tasks that talk to a server over FTPS and report progress to an
 * Eclipse progress monitor. Subclasses assign ftps before calling connect. connect sets timeouts,
 * connects, checks the reply, switches to passive mode, logs in and selects binary transfers. Each
 * failure comes back as an ERROR status rather than a thrown exception, with errorMainTaskMessage
 * formatted around the reply or exception text. Connecting always counts CONNECTION_WORK_WEIGHT
 * units of work, and round trims computed values to a fixed number of decimals.
 */
package com.pelviza.efx.installfirmware;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javafx.concurrent.Task;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class for automatic and manual check for firmware updates task.
 */
public abstract class AbstractFirmwareTask extends Task<Void> {

	protected String root = null;
	
	protected FTPSClient ftps = null;
	
	protected FTPTransferCallback ftpTransferCallBack = null;
	
	protected static final String RELEASE_NOTES_NAME_PATTERN = "93"; 

	protected static double CONNECTION_WORK_WEIGHT = 2;
	protected static double DOWNLOAD_WORK_WEIGHT = 94;
	
	protected String mainTaskMessage;
	private String errorMainTaskMessage;
	
	/**
	 * Resolved once at class initialisation, so the firmware folder path must already be parsed
	 * from the extension point by then; a null path makes new File throw NullPointerException.
	 */
	protected static final File FIRMWARES_DIR = new File(InstallFirmwareActivator.getFwFolderPath());
	
	protected Object lock;
	
	public AbstractFirmwareTask(String mainTaskMessage, String errorMainTaskMessage) {
		this.mainTaskMessage = mainTaskMessage;
		this.errorMainTaskMessage = errorMainTaskMessage;
	}
	
	/**
	 * Connects to the server with provided connect and read timeout.
	 * 
	 * @param server
	 * @param port
	 * @param user
	 * @param password
	 * @param connectionTimeout
	 * @param readTimeout
	 * @param monitor 
	 * @throws UnknownHostException
	 * @throws SocketTimeoutException 
	 * @throws IOException
	 */
	protected IStatus connect(String server, int port, String user, String password, int connectionTimeout, int readTimeout, IProgressMonitor monitor) throws UnknownHostException, SocketTimeoutException, IOException {
		// Requires ftps to be non-null; timeouts are set before connect so they govern this
		// attempt.
		try {
			/*
			 * Configure the FTPS client timeouts and connect.
			 */
			ftps.setConnectTimeout(connectionTimeout);
			ftps.setDataTimeout(readTimeout);
			ftps.connect(server, port);
			
			int reply = ftps.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				String error = ftps.getReplyString();
				if (error == null || error.length() == 0)
					error = InstallFirmwareActivator.getBundle().getString("firmware_task.error.connect");
				ftps.disconnect();
				return new Status(IStatus.ERROR, InstallFirmwareActivator.PLUGIN_ID,  MessageFormat.format(errorMainTaskMessage, error));
			}
			
			ftps.enterLocalPassiveMode();
			
			if (!ftps.login(user, password)) {
				String error = ftps.getReplyString();
				if (error == null || error.length() == 0)
					error = InstallFirmwareActivator.getBundle().getString("firmware_task.error.log_in");
				return new Status(IStatus.ERROR, InstallFirmwareActivator.PLUGIN_ID, MessageFormat.format(errorMainTaskMessage, 
								MessageFormat.format(InstallFirmwareActivator.getBundle().getString("firmware_task.error.could_not_log_in"), error)));
			}
				
			// Binary mode keeps firmware bytes unaltered by line-ending conversion.
			ftps.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is caught ahead of IOException, its superclass, so timeouts
			// get the tuning hint.
			return new Status(IStatus.ERROR, InstallFirmwareActivator.PLUGIN_ID, MessageFormat.format(errorMainTaskMessage, 
					"Timeout while connecting to the server.\n" +
					"The following system properties can be used to adjust the connect and read timeouts (in ms):\n" +
					"   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n" +
					"   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		}catch (IOException e) {
			return new Status(IStatus.ERROR, InstallFirmwareActivator.PLUGIN_ID, MessageFormat.format(errorMainTaskMessage, e.getMessage()));
		} finally {
			// Runs on success, error return or thrown exception, so progress always advances by 2
			// units.
			monitor.worked((int)CONNECTION_WORK_WEIGHT);
		}

		return Status.OK_STATUS;
	}

	protected static double round(double value, int decimals) {
		// Going through Double.toString keeps the decimal form: round(2.675, 2) gives 2.68, while
		// the raw binary double 2.674999... would round to 2.67.
		BigDecimal bd = new BigDecimal(Double.toString(value));
		bd = bd.setScale(decimals, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
}
