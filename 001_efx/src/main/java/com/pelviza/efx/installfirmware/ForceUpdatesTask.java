/*
 * Checks for and applies forced firmware updates as a background task. It connects to the firmware
 * FTPS server and downloads the remote updates table when its size or timestamp differs from the
 * local one, then merges the two. It turns wildcard entries into concrete entries by listing
 * server folders, adds up the download size, and then reinstalls or removes each pending firmware.
 * The local table is the shared state: each step reads or extends it, applied entries are marked
 * done, and it is saved after each step that changes it. The steps run in a fixed order because
 * each uses what the previous step left behind.
 */
package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.listeners.IForceUpdatesListener;
import com.pelviza.efx.installfirmware.models.ForceUpdate;
import com.pelviza.efx.installfirmware.models.ForceUpdatesTable;
import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.efx.installfirmware.utils.ForceUpdatesTableUtils;
import com.pelviza.logger.AppLogger;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.MXIFirmwareParser;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FTPTransferCallback;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.FTPUtils;
import com.pelviza.xctung.ftp.utils.FileUtils;
import com.pelviza.xctung.ftp.utils.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Task that executes XCTU force updates
 * 
 */
public class ForceUpdatesTask extends AbstractFirmwareTask {
	
	private final static String EHX_EXTENSION = ".ehx";
	private final static String ZIP_EXTENSION = ".zip";
	private final static String TXT_EXTENSION = ".txt";
	private final static String XML_EXTENSION = ".xml";
	private final static String JSON_EXTENSION = ".json";
	
	/**
	 * Resolved once when the class is initialized, so the activator must already be able to supply
	 * the firmware folder and the local table file name by then.
	 */
	private final static File LOCAL_FORCE_UPDATES_FILE = new File(InstallFirmwareActivator.getFwFolderPath(), InstallFirmwareActivator.getLocalTableFileName());
	
	/**
	 * Progress units reported after the wildcard step. With the download weight of 88 set in the
	 * constructor, the steps report 98 of the 100 units begun in call.
	 */
	private double SYNCHRONIZE_TABLES_WEIGHT = 10;

	/**
	 * Filled by calculateDownloadSize with the firmware paths of pending non-removal entries.
	 * getListOfDownloadableFiles reads it to size the download, and executeForceUpdates checks
	 * whether it is empty.
	 */
	private ArrayList<String> filePathsToDownload = new ArrayList<String>();
	/**
	 * Collects the firmware parsed from XML files that reInstallFirmware moved into place. It is
	 * used to reload templates and to publish the loaded software at the end of call.
	 */
	private ArrayList<XBeeFirmware> reInstalledFirmware = new ArrayList<XBeeFirmware>();
	
	/**
	 * Set only when the remote table is downloaded, just before it is merged into localTable.
	 */
	private ForceUpdatesTable remoteTable;
	/**
	 * The working table shared by every step. It is read from disk at the start of call, replaced
	 * by the merge, extended with wildcard entries and written back by saveLocalTable.
	 */
	private ForceUpdatesTable localTable;
	
	private IForceUpdatesListener listener;
	
	/**
	 * Set while a task is created and not done yet, so that a task waiting on the lock does not
	 * wait for a notification that was already sent.
	 */
	static volatile boolean inProgress = false;
	
	/**
	 * Creates a new task to fetch the updates list and perform the force updates.
	 * 
	 * @param listener      the listener for the force updates process algorithm events.
	 * @param lock          the synchronization object of the current task. If it's not {@code null},
	 *                      the object will be notified when task has ended, before sending
	 *                      the related listener event.
	 */
	public ForceUpdatesTask(final IForceUpdatesListener listener, Object lock) {
		// The first string is the main task message and the second is the error message, both from
		// the bundle.
		super(InstallFirmwareActivator.getBundle().getString("force_updates.get_updates"), InstallFirmwareActivator.getBundle().getString("force_updates.error_perform_force_updates"));
		this.listener = listener;
		this.lock = lock;
		
		// Gives the file transfers 88 of the monitor's 100 units.
		this.DOWNLOAD_WORK_WEIGHT = 88;
		inProgress = true;
	}

	/**
	 * Runs the steps in order: connect, synchronize the tables, expand wildcards, size the
	 * download, then execute. After each step a failed status reports an error to the listener and
	 * returns early. The finally block still closes the connection, signals the lock and deletes
	 * the temporary folder. The table is saved after every step that can change it, so entries
	 * marked done are kept even if a later step fails.
	 */
	@Override
	protected Void call() throws Exception {
		
		// Read before connecting so that synchronizeTables can compare its stored size and
		// timestamp with the remote file. The null checks later in the method cover the case where
		// no table was read.
		localTable = ForceUpdatesTableUtils.readXMLTable(LOCAL_FORCE_UPDATES_FILE);
		
		long t1 = System.currentTimeMillis();
		listener.processStarted();
		AppLogger.logInfo("Start checking for force updates.", getClass());

		// Bridges progress to two sinks, the task's own message and progress and the listener's
		// title, message and percentage.
		final IProgressMonitor monitor = new IProgressMonitor() {
			
			private int totalWork = 0;
			private int work = 0;
			
			@Override
			public void beginTask(String name, int totalWork) {
				this.totalWork = totalWork;
				ForceUpdatesTask.this.updateMessage(name);
				ForceUpdatesTask.this.updateProgress(this.work, this.totalWork);
				ForceUpdatesTask.this.listener.updateTitle(name);
				AppLogger.logDebug(String.format("Begin force updates task: %s.", name), getClass());
			}

			@Override
			public void done() {
				// Called from the finally block of call, so a waiting thread is woken on every
				// exit path. inProgress is cleared under the same lock so a waiter that checks it
				// before waiting does not miss this notify.
				if (lock != null) {
					synchronized (lock) {
						inProgress = false;
						lock.notify();
					}
				}
			}

			@Override
			public void internalWorked(double work) {
			}

			@Override
			public boolean isCanceled() {
				// Cancellation is not tracked here, so this always returns false and the
				// isCanceled branches in this class do not run with this monitor.
				return false;
			}

			@Override
			public void setCanceled(boolean value) {
			}

			@Override
			public void setTaskName(String name) {
			}

			@Override
			public void subTask(String name) {
				ForceUpdatesTask.this.updateMessage(name);
				ForceUpdatesTask.this.listener.updateMessage(name);
				AppLogger.logDebug(String.format("Begin force updates subtask: %s.", name), getClass());
			}

			@Override
			public void worked(int work) {
				// Work accumulates and the listener gets an integer percentage. For example, after
				// the wildcard step adds 10 units out of 100, it gets 10 * 100 / 100 = 10.
				this.work += work;
				ForceUpdatesTask.this.updateProgress(this.work, this.totalWork);
				ForceUpdatesTask.this.listener.updateProgress((this.work * 100) / this.totalWork);
			}
		};
		
		// The 100 units here are what the weights for the wildcard step and the downloads are
		// measured against.
		monitor.beginTask(InstallFirmwareActivator.getBundle().getString("force_updates.look_for_updates"), 100);
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("force_updates.connect"));
		
		// Backslashes are turned into forward slashes because every later server path is built
		// from root.
		root = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD,
				DownloadFwMessages.DIR_NAME_TO_DOWNLOAD).replace("\\", "/");
		
		ftps = new FTPSClient();
		// Commons Net's remote verification checks that data connections come from the same host
		// as the control connection; it is turned off for this client.
		ftps.setRemoteVerificationEnabled(false);
		// The callback receives the 88-unit download weight and forwards its progress and subtask
		// messages to the same monitor. This lets reInstallFirmware downloads move the shared
		// progress bar.
		ftpTransferCallBack = new FTPTransferCallback(ftps, DOWNLOAD_WORK_WEIGHT, new IFTPProgressListener() {
			
			@Override
			public void worked(int work) {
				monitor.worked(work);
			}
			
			@Override
			public void subTask(String name) {
				monitor.subTask(name);
			}

			@Override
			public boolean isCanceled() {
				return monitor.isCanceled();
			}
		});
		
		IStatus status = Status.OK_STATUS;
		try {
			int port;
			String server;
			
			try {
				// If the configured port string is not a number, the standard FTP port 21 is used.
				port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
			} catch (NumberFormatException e) {
				port = 21;
			}
			
			// A custom server configured through the add-on takes precedence over the default, but
			// only when it is non-null and non-empty.
			if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				server = FTPAddon.getCustomFirmwareFTPServer();
			else
				server = DownloadFwMessages.FTP_SERVER;
			
			// connect is inherited. A non-OK status ends the task here, and the finally block
			// still logs out and disconnects.
			IStatus retStat = connect(server, 
					port, DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD,
					FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout(), monitor);
			if (!retStat.isOK()) {
				listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), retStat.getMessage());
				AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", retStat.getMessage()), getClass());
				return null;
			}
			
			if (monitor.isCanceled()) {
				listener.processFinished();
				AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.cancel"), retStat.getMessage()), getClass());
				return null;
			}
			
			// The table is saved right after synchronizing so the merged content, including the
			// remote size and timestamp, is kept for the next run's comparison.
			IStatus result = synchronizeTables(monitor);
			saveLocalTable();
			// localTable can still be null here if no local file existed and the server had no
			// remote table. The later steps iterate it, so this is treated as an error.
			if (!result.isOK() || localTable == null) {
				listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), result.getMessage());
				AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", result.getMessage()), getClass());
				return null;
			}
			
			if (monitor.isCanceled()) {
				listener.processFinished();
				AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.cancel"), result.getMessage()), getClass());
				return null;
			}
			
			// Wildcard expansion only adds entries to the table. That is why it is saved again
			// before the download list is built from it.
			result = synchronizeForceUpdatesFromWildcards(monitor);
			saveLocalTable();
			if (!result.isOK()) {
				listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), result.getMessage());
				AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", result.getMessage()), getClass());
				return null;
			}
			
			if (monitor.isCanceled()) {
				listener.processFinished();
				AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.cancel"), result.getMessage()), getClass());
				return null;
			}
			
			// This step fills filePathsToDownload, which executeForceUpdates later uses to decide
			// whether to add the download weight itself.
			result = calculateDownloadSize(monitor);
			
			if (!result.isOK()) {
				listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), result.getMessage());
				AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", result.getMessage()), getClass());
				return null;
			}
			
			if (monitor.isCanceled()) {
				listener.processFinished();
				AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.cancel"), result.getMessage()), getClass());
				return null;
			}
			
			// Of the step results, only this one is also assigned to status. The earlier failures
			// return directly, so status stays OK unless this step or an exception sets it.
			status = result = executeForceUpdates(monitor);
			// Saving here keeps the done flags set by removeFirmware and reInstallFirmware.
			saveLocalTable();
			if (!result.isOK()) {
				listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), result.getMessage());
				AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", result.getMessage()), getClass());
				return null;
			}
			
			if (monitor.isCanceled()) {
				listener.processFinished();
				AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.cancel"), result.getMessage()), getClass());
				return null;
			}
			
			// Published only when at least one firmware was reinstalled, so an empty run leaves
			// the manager's loaded software untouched.
			if (this.reInstalledFirmware.size() > 0) {
				LoadedSoftware loadedSoftware = new LoadedSoftware();
				loadedSoftware.setLoadedFirmware(reInstalledFirmware);

				InstallFirmwareActivator.getInstallFwManager().setLoadedSoftware(loadedSoftware);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			status = new Status(IStatus.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_perform_force_updates"), e.getMessage()));
		} catch (SocketTimeoutException e) {
			// Timeouts get a message that lists the system properties for connect and read
			// timeouts. The other IOExceptions only show the exception message.
			e.printStackTrace();
			status = new Status(IStatus.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_perform_force_updates"),
					"Timeout while connecting to the server.\n" +
					"The following system properties can be used to adjust the connect and read timeouts (in ms):\n" +
					"   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n" +
					"   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			e.printStackTrace();
			status = new Status(IStatus.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_perform_force_updates"), e.getMessage()));
		} finally {
			// Close errors are only printed, so they cannot mask the status computed above.
			try {
				ftps.logout();
				ftps.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This is where the optional lock is notified. It happens before the listener gets
			// processFinished or updateError further down.
			monitor.done();
			
			double duration = (System.currentTimeMillis() - t1) / 1000.0F;
			AppLogger.logDebug(round(duration, 3) + " seconds elapsed.", getClass());
			
			// The temporary folder holds downloaded tables and unzipped firmware. It is cleared on
			// every exit path.
			FileUtils.delete(InstallFirmwareActivator.FORCE_TEMP_DIR);
		}
		
		// Error statuses from executeForceUpdates or the caught exceptions are reported here,
		// after the finally block has run.
		if (!status.isOK()) {
			listener.updateError(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"), status.getMessage());
			AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote") + ": %s.", status.getMessage()), getClass());
			return null;
		}
		
		listener.processFinished();
		AppLogger.logInfo("Force updates process finished.", getClass());
		
		return null;
	}
	
	/**
	 * Download the remote table and merge its contents with the local one.
	 */
	private IStatus synchronizeTables(final IProgressMonitor monitor) {
		
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("force_updates.synchronize_tables"));
		AppLogger.logDebug("Synchronizing force updates tables...", getClass());
		
		// The remote table sits directly under root. For example, with root "/fw" and table name
		// "t.xml" the path is "/fw/t.xml".
		String remoteTablePath = root + "/" + InstallFirmwareActivator.getRemoteTableFileName();
		FTPFile ftpFile = null;
		
		try {
			// mlistFile reads the file's size and timestamp without downloading it, which is all
			// the comparison below needs.
			ftpFile = ftps.mlistFile(remoteTablePath);
		} catch (IOException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), getClass());
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.pelviza.efx.installfirmware", 
					MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_list"), e.getMessage()));
		}
		
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;

		// A missing remote table is logged but returns OK, so the local table, if any, is used
		// unchanged.
		if (ftpFile == null) {
			AppLogger.logError(MessageFormat.format(
					InstallFirmwareActivator.getBundle().getString("general.error_message"),
					InstallFirmwareActivator.getBundle().getString("force_updates.error_no_remote_table")), getClass());
			return Status.OK_STATUS;
		}
		
		final long remoteSize = ftpFile.getSize();
		final long remoteDate = ftpFile.getTimestamp().getTimeInMillis();
		
		// Any difference in byte size or modification time triggers a full download. Equal values
		// skip the download and the merge.
		if (localTable == null ||		// There's no local table
				localTable.getSize() != remoteSize || localTable.getTimestamp() != remoteDate) {		// Local table is different from the remote one
			AppLogger.logDebug(" - Remote table needs to be downloaded", getClass());
			monitor.subTask(InstallFirmwareActivator.getBundle().getString("force_updates.download_remote"));
			File remoteTableFile = null;

			try {
				// Downloaded into the temporary folder, which call deletes when it finishes.
				remoteTableFile = FTPUtils.downloadFile(ftps, remoteTablePath, new File(InstallFirmwareActivator.FORCE_TEMP_DIR.getAbsolutePath(), ftpFile.getName()).getPath());
			} catch (IOException e) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), getClass());
				e.printStackTrace();
				return new Status(IStatus.ERROR, "com.pelviza.efx.installfirmware", 
						MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_download"), e.getMessage()));
			}
			
			// The remote date and size are stored in the generated table. After merging, the saved
			// local table carries them, and the next run compares against them.
			remoteTable = ForceUpdatesTableUtils.generateRemoteTable(remoteDate, remoteSize, remoteTableFile);
			
			// Merge tables
			localTable = ForceUpdatesTableUtils.mergeTables(localTable, remoteTable);
		}
		
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Save the local table in the table file.
	 */
	private void saveLocalTable() {
		// With no table to save, the file on disk is left as it was.
		if (localTable != null)
			ForceUpdatesTableUtils.writeXMLTable(localTable, LOCAL_FORCE_UPDATES_FILE);
	}
	
	/**
	 * Check all the wildcard force updates and add new force updates for all the
	 * related firmware that have been added to XCTU server.
	 */
	private IStatus synchronizeForceUpdatesFromWildcards(final IProgressMonitor monitor) {
		
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("force_updates.get_new_force_updates"));
		AppLogger.logDebug("Checking if new force updates from wildcards need to be added...", getClass());
		
		// Only wildcard entries are expanded. Each one lists its server folder and adds a
		// generated entry for every matching zip file that is not already in the table.
		for (ForceUpdate wildcardForceUpdate : localTable.getWildcards()) {
			// Check if it is a wildcard of the form: firmwarename* (e.g. routerat9*)
			Pattern pattern = Pattern.compile("^(.*\\/)(.*)\\*$");
			// Form "folder/name*". For "xb24/routerat9*", group 1 is "xb24/" and group 2 is
			// "routerat9", so any file whose name starts with "routerat9" qualifies.
			Matcher matcher = pattern.matcher(wildcardForceUpdate.getFirmwarePath());
			
			// Check if it is a wildcard of the form: firmwarename<optional seperator>XYZW+ (e.g. routerat9508+ or coordinator220A+)
			// This is useful when indicating a firmware and all versions higher than XYZW.
			Pattern pattern0 = Pattern.compile("^(.*\\/)(.+-|.+_|[^-_]*[^-_0-9a-fA-F])?([0-9a-fA-F]{3,5})\\+$");
			// Form "folder/name[-|_]HEX+" with 3 to 5 hex digits. For "xb24/routerat9508+", the
			// name group must end in a non-hex character, so it is "routerat" and the version is
			// "9508". For "xb24/coordinator220A+", the name is "coordinator" and the version is
			// "220A".
			Matcher matcher0 = pattern0.matcher(wildcardForceUpdate.getFirmwarePath());
			String path = "";
			String name = "";
			String hex = null;
			// The "*" form is tried first, so a path ending in "*" never reaches the version form.
			if (matcher.matches()) {
				if (matcher.group(1) != null)
					path = matcher.group(1);
				name = matcher.group(2);
			}
			else if (matcher0.matches()) {
				if (matcher0.group(1) != null)
					path = matcher0.group(1);
				if (matcher0.group(2) != null)
					name = matcher0.group(2);
				hex = matcher0.group(3);
			}
			
			Map<String, FTPFile> files = null;
			
			// The folder is resolved against root, so wildcard paths are relative to the firmware
			// root on the server.
			String fullSearchPath = FTPUtils.generateFTPPath(root, path);
			try {
				monitor.subTask(mainTaskMessage);
				// A listing failure is only logged. files stays null and this wildcard is skipped
				// without failing the step.
				files = FTPUtils.listDirectory(ftps, fullSearchPath, true);
			} catch (IOException e) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), getClass());
				e.printStackTrace();
			}
			
			// The directory could not be listed
			if (files == null)
				continue;
			
			// Names are compared without regard to case. Names starting with "93" are left out
			// even when they match the prefix.
			for (String zipFileKey: files.keySet()) {
				FTPFile zipFile = files.get(zipFileKey);
				// Filter the files that are not directories, that start by the firmware name *and* that don't start by '93'
				// (we want to exclude the possible remote firmware '9XXX' updates).
				if (!zipFile.isDirectory() && 
						zipFile.getName().toLowerCase().startsWith(name.toLowerCase()) && !zipFile.getName().startsWith("93")) {

					// If version is specified, only take files with a version number equal or superior.
					if (hex != null && hex.length() > 0) {
						// Matched against the listing key, which must contain a slash for this
						// pattern to match. Keys that do not match are skipped when a minimum
						// version is set.
						Pattern versionPattern = Pattern.compile("^(.*\\/)(.+-|.+_|[^-_]*[^-_0-9a-fA-F])?([0-9a-fA-F]{3,5})(_.*|-.*)?\\.zip$", Pattern.CASE_INSENSITIVE);
						Matcher versionMatcher = versionPattern.matcher(zipFileKey);
						if (versionMatcher.matches()) {
							String curVersion = versionMatcher.group(3);
							int forceUpdateVersion, curFileVersion;
							
							// Check if the file version is higher or equal than the wildcard version.
							try {
								// Versions are compared as hex numbers. For "9508+", 0x9508 =
								// 38152. A file "…routerat9510_x.zip" gives 0x9510 = 38160 and is
								// kept, while 9505 gives 38149 and is skipped.
								forceUpdateVersion = Integer.parseInt(hex, 16);
								curFileVersion = Integer.parseInt(curVersion, 16);
							} catch (NumberFormatException e) {
								continue;
							}
							if (curFileVersion < forceUpdateVersion)
								continue;
						}
						else
							continue;
					}

					// The generated entry copies the wildcard's app version, action and message.
					// Its path is the folder part plus the listed file name.
					ForceUpdate forceUpdate = new ForceUpdate(path + zipFile.getName(), wildcardForceUpdate.getAppVersion(), wildcardForceUpdate.getAction(), wildcardForceUpdate.getMessage());
					forceUpdate.setGeneratedFromWildcard(true);
					// Check if we already have this force update in the table
					boolean alreadyExistInTable = false;
					// Only generated entries are compared, so an entry listed explicitly for the
					// same firmware does not stop a generated one from being added. Running again
					// does not add duplicates of generated entries.
					for (ForceUpdate currentForceUpdate: localTable.getForceUpdates()) {
						if (currentForceUpdate.isGeneratedFromWildcard() && currentForceUpdate.equals(forceUpdate)) {
							alreadyExistInTable = true;
							break;
						}
					}
					
					// If not, add it to the table
					if (!alreadyExistInTable) {
						AppLogger.logDebug(" - Adding new force update from wildcard to the table...", getClass());
						AppLogger.logDebug(String.format("   - Firmware: %s", forceUpdate.getFirmwarePath()), getClass());
						AppLogger.logDebug(String.format("   - XCTU version: %s", forceUpdate.getAppVersion()), getClass());
						AppLogger.logDebug(String.format("   - Action: %s", forceUpdate.getAction().name()), getClass());
						AppLogger.logDebug(String.format("   - Message: %s", forceUpdate.getMessage()), getClass());
						localTable.addForceUpdate(forceUpdate);
					}
				}
			}
		}
		
		// This single worked call is the progress for the whole wildcard step, however many
		// wildcards were processed.
		monitor.worked((int)SYNCHRONIZE_TABLES_WEIGHT);
		return Status.OK_STATUS;
	}
	
	/**
	 * Builds filePathsToDownload from pending entries that pass the version test and are not
	 * removals. It then gives the total remote byte size of those files to the transfer callback
	 * so download progress can be scaled. Entries that executeForceUpdates later drops through
	 * canExecuteForceUpdate are still counted here.
	 */
	private IStatus calculateDownloadSize(final IProgressMonitor monitor) {
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("force_updates.list_files"));
		AppLogger.logDebug("Calculating the total bytes to download...", getClass());
		
		for (ForceUpdate forceUpdate : localTable.getForceUpdates()) {
			// If it is already done, skip it
			if (forceUpdate.isDone())
				continue;
			
			// Check if force update applies for this XCTU version. If it applies,
			// perform or register the corresponding action.
			if (listener.compareVersions(forceUpdate.getAppVersion(), listener.getProductVersion()) == 1)
				continue;
			
			// REMOVE entries need nothing from the server. Every other action downloads the
			// firmware path.
			switch (forceUpdate.getAction()) {
			case REMOVE:
				break;
				
			default:
				filePathsToDownload.add(forceUpdate.getFirmwarePath());
				break;
			}
		}
		
		// Get how many files are available and their sizes
		Map<String, FTPFile> files = getListOfDownloadableFiles();
		
		// Only files that mlistFile found contribute. Paths listed twice are counted once because
		// the map is keyed by server path.
		long totalSize = 0;
		for (FTPFile singleFile: files.values()) 
			totalSize += singleFile.getSize();
		
		// The total must be set before any download, because the callback measures progress
		// against it.
		ftpTransferCallBack.setTotalSize(totalSize);
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Looks up each path in filePathsToDownload under root and maps the server path to its
	 * listing. Paths that fail to list or do not exist are left out rather than failing the
	 * caller.
	 */
	private Map<String, FTPFile> getListOfDownloadableFiles() {
		Map<String, FTPFile> files = new HashMap<>();
		
		for (String filePath: filePathsToDownload) {
			String fileFTPPath = FTPUtils.generateFTPPath(root, filePath);

			FTPFile ftpFile = null;
			
			try {
				ftpFile = ftps.mlistFile(fileFTPPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (ftpFile != null)
				files.put(fileFTPPath, ftpFile);
		}
		
		return files;
	}
	
	/**
	 * Executes force updates that apply to the current XCTU version.
	 */
	private IStatus executeForceUpdates(final IProgressMonitor monitor) {
		
		monitor.setTaskName(InstallFirmwareActivator.getBundle().getString("force_updates.download_and_reinstall"));
		AppLogger.logDebug("Executing force updates...", getClass());

		// If there are no files to download, skip this step
		if (filePathsToDownload.size() == 0)
			monitor.worked((int)DOWNLOAD_WORK_WEIGHT);
		
		// When the list is empty, the 88 download units are added at once above so the progress
		// still reaches the same end point.
		for (ForceUpdate forceUpdate: localTable.getForceUpdates()) {
			// Returns OK on cancellation, so call's own cancel check handles it.
			if (monitor.isCanceled())
				return Status.OK_STATUS;
			
			// If it is already done, skip it
			if (forceUpdate.isDone())
				continue;
			
			// Check if force update applies for this XCTU version. If it applies,
			// perform or register the corresponding action.
			if (listener.compareVersions(forceUpdate.getAppVersion(), listener.getProductVersion()) == 1)
				continue;
			
			// Check if we actually have the firmware in our system before executing it.
			if (!canExecuteForceUpdate(forceUpdate))
				continue;
			
			AppLogger.logDebug("", getClass());
			AppLogger.logDebug("---------------------------------------------------------------------", getClass());
			// Each action marks its entry done only on success. An entry that fails part-way stays
			// pending and is tried again on the next run.
			switch (forceUpdate.getAction()) {
			case REMOVE:
				removeFirmware(forceUpdate, monitor);
				break;

			default:
				reInstallFirmware(forceUpdate, monitor);
				break;
			}
			AppLogger.logDebug("---------------------------------------------------------------------", getClass());
		}
		
		// Reload XBee templates
		for (XBeeFirmware xbeeFw: reInstalledFirmware) {
			// The template is removed and then added back, so the library holds the freshly parsed
			// definition in place of the old one.
			listener.removeXBeeFirmwareTemplate(xbeeFw);
			listener.addXBeeFirmwareTemplate(xbeeFw);
		}
		
		return Status.OK_STATUS;
	}
	
	private boolean canExecuteForceUpdate(ForceUpdate forceUpdate) {
		// Applies an entry only if the listener reports that firmware as already installed. For
		// example, "xb24/routerat9508.zip" is checked as "xb24/routerat9508.xml". The ".zip" test
		// ignores case.
		String firmwarePath = forceUpdate.getFirmwarePath();
		// Replace the zip extension by xml, because the template is always based on an XML file.
		if (firmwarePath.toLowerCase().endsWith(ZIP_EXTENSION))
			firmwarePath = firmwarePath.substring(0, firmwarePath.length() - ZIP_EXTENSION.length()) + 
					XML_EXTENSION;
		return listener.isFirmwareInstalled(firmwarePath);
	}
	
	/**
	 * Reinstalls the file specified in the given force update.<p>
	 * 
	 * Downloads the zip file, extracts its contents and copies them to the firmwares directory.
	 * 
	 * @param forceUpdate
	 * @param monitor
	 */
	private void reInstallFirmware(ForceUpdate forceUpdate, IProgressMonitor monitor) {
		// Cleared first so files unzipped for an earlier entry are not moved again in the loop
		// below.
		FileUtils.delete(InstallFirmwareActivator.FORCE_TEMP_DIR);
		monitor.subTask(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.reinstall_fw"), forceUpdate.getFirmwarePath()));
		AppLogger.logDebug(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.reinstall_fw"), forceUpdate.getFirmwarePath()), getClass());
		
		// For "xb24/routerat9508.zip" the name becomes "routerat9508.zip" and is used for the
		// local download target.
		String filename = forceUpdate.getFirmwarePath();
		// If contains a slash, take just the filename
		if (filename.contains("/"))
			filename = filename.substring(filename.lastIndexOf("/") + 1);

		// Download file
		String ftpDirectory = FTPUtils.generateFTPPath(root, forceUpdate.getFirmwarePath()); 
		// Cuts the joined server path at the file name to get its folder, then joins them again.
		// For example, "/fw/xb24/routerat9508.zip" becomes "/fw/xb24/" plus "routerat9508.zip".
		if (ftpDirectory.contains(filename))
			ftpDirectory = ftpDirectory.substring(0, ftpDirectory.indexOf(filename));
		String ftpFilePath = FTPUtils.generateFTPPath(ftpDirectory, filename);

		AppLogger.logDebug(String.format("Downloading file '%s' in '%s' directory...", ftpFilePath, InstallFirmwareActivator.FORCE_TEMP_DIR), getClass());
		
		File zipFile = null;
		try {
			zipFile = FTPUtils.downloadFile(ftps, ftpFilePath, new File(InstallFirmwareActivator.FORCE_TEMP_DIR.getAbsolutePath(), filename).getPath(),
					ftpTransferCallBack);
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_download"), ftpFilePath), getClass());
			return;
		}
		
		// Uncompress file
		AppLogger.logDebug(String.format("Unzipping file '%s' in '%s' directory...", zipFile.getPath(), InstallFirmwareActivator.FORCE_TEMP_DIR), getClass());
		// Unzips next to the zip inside the temporary folder, which is the folder that the checks
		// and the move loop below scan.
		ArrayList<File> files = ZipUtils.unZip(zipFile, zipFile.getParentFile());
		if (files == null) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_decompress"), zipFile.getAbsolutePath()), getClass());
			return;
		}
		
		// MXI files present means the XML definitions have to be generated from them before
		// anything is moved.
		boolean mxis = false; 
		for (File file : FileUtils.listFiles(InstallFirmwareActivator.FORCE_TEMP_DIR, null))
			if (file.isFile() && file.getName().endsWith(".mxi")) {
				mxis = true;
				break;
			}
		
		if (mxis) {
			AppLogger.logDebug(String.format("Parsing directory '%s' to generate XML files...", InstallFirmwareActivator.FORCE_TEMP_DIR), getClass());
			try {
				MXIFirmwareParser.generateXMLFiles(InstallFirmwareActivator.FORCE_TEMP_DIR.getPath(), false);
			} catch (ParsingException e) {
				e.printStackTrace();
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_install_fw"), InstallFirmwareActivator.FORCE_TEMP_DIR.getAbsolutePath()), getClass());
				return;
			}
		}
		
		AppLogger.logDebug("Moving files...", getClass());
		for (File file : FileUtils.listFiles(InstallFirmwareActivator.FORCE_TEMP_DIR, null)) {
			// The two exclusion lists are never moved into the firmware folder.
			if (file.isFile() && !file.getName().equals("fw.exclude") && !file.getName().equals("legacy-fw.exclude")) {
				// Skip MXI, EHX, ZIP, TXT and JSON files, they are not moved to the firmwares folder
				int dotPos = file.getName().lastIndexOf('.');
				// The zip itself is in the same folder and is skipped here by its extension,
				// together with the MXI, EHX, text and JSON files.
				if (dotPos > -1) {
					String extension = file.getName().substring(dotPos);
					if (extension.equalsIgnoreCase(".mxi") ||
							extension.equalsIgnoreCase(EHX_EXTENSION) ||
							extension.equalsIgnoreCase(ZIP_EXTENSION) || 
							extension.equalsIgnoreCase(TXT_EXTENSION) || 
							extension.equalsIgnoreCase(JSON_EXTENSION))
						continue;
				}
				
				// Move file to the firmwares folder
				String newFirmwareFilePath = file.getAbsolutePath().substring(InstallFirmwareActivator.FORCE_TEMP_DIR.getAbsolutePath().length());
				// The relative part after the temporary folder prefix starts with a separator. It
				// keeps the unzipped sub-folder layout under FIRMWARES_DIR.
				File newFirmwareFile = new File(FIRMWARES_DIR, newFirmwareFilePath);
				newFirmwareFile.getParentFile().mkdirs();
				try {
					// Replaces any existing file. A failed move returns before setDone, so the
					// entry stays pending, although files moved earlier in this loop remain in
					// place.
					Files.move(file.toPath(), newFirmwareFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
					AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_install_fw"), file.getPath()), getClass());
					return;
				}
				
				// Add its firmware template in the library
				if (file.getName().toLowerCase().endsWith(XML_EXTENSION.toLowerCase())) {
					
					AppLogger.logDebug(String.format("Loading firmware '%s'...", newFirmwareFile.getPath()), getClass());
					
					try {
						// Only XML definitions are parsed. Their templates are reloaded at the end
						// of executeForceUpdates.
						reInstalledFirmware.addAll(XMLFirmwareParser.parseFile(newFirmwareFile, false));
					} catch (ParsingException e) {
						e.printStackTrace();
						AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_install_fw"), newFirmwareFile.getPath()), getClass());
						return;
					}
				}
			}
		} 
		
		// Mark the force update as done in the table
		forceUpdate.setDone(true);
	}
	
	/**
	 * Removes the firmware specified in the given force update.<p>
	 * 
	 * Adds it to the exclusions file, removes it from the firmware library and publicates a message
	 * to the user if the force update has one.
	 * 
	 * @param forceUpdate
	 * @param monitor
	 */
	private void removeFirmware(ForceUpdate forceUpdate, IProgressMonitor monitor) {
		
		// Removal works in three steps: add the base name to the exclusions file, delete matching
		// files from the firmware folder, then drop the cached template. Only the first step can
		// abort before the entry is marked done.
		monitor.subTask(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.remove_fw"), forceUpdate.getFirmwarePath()));
		AppLogger.logDebug(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.remove_fw"), forceUpdate.getFirmwarePath()));
		
		// For "xb24/routerat9508.zip" this yields "routerat9508", the form written to the
		// exclusions file.
		String filename = forceUpdate.getFirmwarePath();

		// If contains a slash, take just the filename
		if (filename.contains("/"))
			filename = filename.substring(filename.lastIndexOf("/") + 1);
		// If it has an extension, take the filename without it
		if (filename.contains("."))
			filename = filename.substring(0, filename.lastIndexOf("."));
		
		// Add to excluded file
		AppLogger.logDebug("Adding firmware to excludes file...", getClass());
		FileWriter writer = null;
		try {
			File excludedFile = InstallFirmwareActivator.getExcludeFwFile();
			// There is no exclude file without the data bundle.
			if (excludedFile != null) {
				// Opened in append mode so earlier exclusions are kept. Each name goes on its own
				// CRLF-terminated line.
				writer = new FileWriter(excludedFile, true);
				writer.append(filename + "\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.error_remove_fw"), forceUpdate.getFirmwarePath()), getClass());
			return;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e2) {
				}
			}
		}
		
		// Removed file (and it should unload its firmware template from the library)
		AppLogger.logDebug("Removing firmware from fw library...", getClass());
		// Keeps the folder and drops the extension. For example, "xb24/routerat9508.zip" becomes
		// "xb24/routerat9508", which matches that firmware's files with any extension.
		String filepathToRemove = forceUpdate.getFirmwarePath();
		if (filepathToRemove.contains("."))
			filepathToRemove = filepathToRemove.substring(0, filepathToRemove.lastIndexOf("."));
		for (File file: FileUtils.listFiles(FIRMWARES_DIR, null)) {
			// Strips FIRMWARES_DIR and its separator and uses forward slashes, so Windows paths
			// compare in the same form as table paths.
			String currentFilepath = file.getAbsolutePath().substring(FIRMWARES_DIR.getAbsolutePath().length() + 1);
			currentFilepath = currentFilepath.replace("\\", "/");
			if (currentFilepath.contains("."))
				currentFilepath = currentFilepath.substring(0, currentFilepath.lastIndexOf("."));
			// The comparison ignores case, and every file with the same base path is deleted, not
			// just the first.
			if (currentFilepath.equalsIgnoreCase(filepathToRemove)) {
				file.delete();
			}
		}
		
		// Remove the XBeeFirmware template
		AppLogger.logDebug("Removing cached firmware template...", getClass());
		// Rebuilt with forward slashes to match the definition location stored in the templates.
		// Only the first matching template is removed.
		String xmlFilePath = FIRMWARES_DIR.getAbsolutePath() + "/" +
				filepathToRemove + XML_EXTENSION;
		xmlFilePath = xmlFilePath.replace("\\", "/");
		for (XBeeFirmware firmware: listener.getXBeeFirmwareTemplates()) {
			if (firmware.getDefinitionFileLocation().equalsIgnoreCase(xmlFilePath)) {
				listener.removeXBeeFirmwareTemplate(firmware);
				break;
			}
		}
		
		// Publish info message
		if (forceUpdate.getMessage() != null && forceUpdate.getMessage().length() > 0) {
			// The user is told only when the entry has a non-empty message, which is shown
			// together with the removed firmware's base name.
			listener.showInfo(InstallFirmwareActivator.getBundle().getString("force_updates.fw_removed.title"), 
					MessageFormat.format(InstallFirmwareActivator.getBundle().getString("force_updates.fw_removed.description"), 
							filename, 
							forceUpdate.getMessage()));
		}
		
		// Mark the force update as done in the table
		forceUpdate.setDone(true);
	}
	
}
