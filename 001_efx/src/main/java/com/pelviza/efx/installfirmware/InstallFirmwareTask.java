package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.listeners.IInstallFirmwareListener;
import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.efx.installfirmware.view.UpdateFwLibraryDialogController;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Task that downloads the latest firmware and bootloader updates available
 * and installs them afterwards.
 * 
 * @see AbstractFirmwareTask
 */
public class InstallFirmwareTask extends AbstractFirmwareTask {

	private static final String EHX_EXTENSION = ".ehx";
	
	private double UNZIP_WORK_WEIGHT = 1;
	private double LOAD_FW_WORK_WEIGHT = 1;
	
	private boolean onlyInstallAlreadyDownloaded = false;
	private boolean automatic = true;
	
	private IInstallFirmwareListener listener;
	
	/**
	 * List of firmwares, bootloaders and pdf notes to exclude from downloading, because they are already in the local file system.
	 */
	private ArrayList<String> excludedFirmwares = null;
	
	/**
	 * List of firmwares to download.
	 */
	private Map<String, FTPFile> filesToDownload = null;
	
	/**
	 * Release notes file names to download, mapped to the name of their directory.
	 */
	private HashMap<String, String> releaseNotesToDownload = new HashMap<String, String>();
	
	/**
	 * Path to the local repository file.
	 */
	private File localRepoFile = null;
	
	private String bootloadersPath;
	private String pdfNotesPath;
	private String regPDFNotesPath;
	private String regFirmwarePath;
	
	private UpdateFwLibraryDialogController updateFwLibraryDialog;
	
	/**
	 * Download and install firmware task constructor.
	 * 
	 * @param automatic Flag to indicate whether the process was launched manually through the UI
	 * 		 	  or automatically.
	 * @param onlyInstallAlreadyDownloaded Flag to indicate whether only the already downloaded firmware releases 
	 * 				should be installed or not.
	 * @param listener The listener to call when firmware is downloaded or installed.
	 * @param lock The lock to wait for before starting, or {@code null}.
	 */
	public InstallFirmwareTask(boolean automatic, boolean onlyInstallAlreadyDownloaded, IInstallFirmwareListener listener, Object lock) {
		super(InstallFirmwareActivator.getBundle().getString("install_fw.load_lib"), InstallFirmwareActivator.getBundle().getString("install_fw.error.load_lib"));
		
		this.onlyInstallAlreadyDownloaded = onlyInstallAlreadyDownloaded;
		this.automatic = automatic;
		
		this.listener = listener;
		
		this.lock = lock;
		
		if (this.onlyInstallAlreadyDownloaded) {
			UNZIP_WORK_WEIGHT = 70;
			LOAD_FW_WORK_WEIGHT = 30;
		}
		
		updateFwLibraryDialog = new UpdateFwLibraryDialogController(listener.getOwnerStage());
	}
	
	/* (non-Javadoc)
	 * @see javafx.concurrent.Task#call()
	 */
	@Override
	protected Void call() throws Exception {
		if (lock != null) {
			synchronized (lock) {
				try {
					while (ForceUpdatesTask.inProgress) lock.wait();
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
		}
		
		localRepoFile = null;
		if (!automatic) {
			// When launched manually, ask the user whether to update from remote repository or to use a local file.
			if (!showLocalRemoteDialog())
				return null;
		}
		
		if (localRepoFile != null) {
			UNZIP_WORK_WEIGHT = 70;
			LOAD_FW_WORK_WEIGHT = 30;
		}
		
		long t1 = System.currentTimeMillis();
		
		// Notify that the application started to install firmware.
		listener.processStarted();
		
		// Write initial log information.
		AppLogger.logInfo("Start checking for firmware library updates.", this.getClass());
		
		final IProgressMonitor monitor = new IProgressMonitor() {
			private int totalWork = 0;
			private int work = 0;
			@Override public boolean isCanceled() { return false; }
			@Override public void setCanceled(boolean value) { }
			@Override public void setTaskName(String name) { }
			@Override public void done() {
				if (lock != null) {
					synchronized (lock) {
						lock.notify();
					}
				}
			}

			@Override public void beginTask(String name, int totalWork) {
				this.totalWork = totalWork;
				updateMessage(name);
				updateProgress(work, totalWork);
				listener.updateTitle(name);
				AppLogger.logDebug(String.format("Begin firmware download and install task: %s.", name), this.getClass());
			}

			@Override
			public void internalWorked(double work) {
			}

			@Override
			public void subTask(String name) {
				updateMessage(name);
				listener.updateMessage(name);
				// Messages containing a percentage are only traced.
				String message = String.format("Begin firmware install subtask: %s.", name);
				if (name.contains("%")) {
					AppLogger.logTrace(message, this.getClass());
				} else {
					AppLogger.logDebug(message, this.getClass());
				}
			}

			@Override
			public void worked(int work) {
				this.work += work;
				updateProgress(this.work, totalWork);
				listener.updateProgress((int)(this.work * 100) / totalWork);
			}
		};
		
		monitor.beginTask(InstallFirmwareActivator.getBundle().getString("install_fw.check_for_updates"), 100);
		
		// Connect to the FTP.
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("firmware_task.connect"));
		
		// Get the FTP root path dir to use based on whether if it is running in XTCU or XSTUDIO.
		root = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_TO_DOWNLOAD);
				
		ftps = new FTPSClient();
		ftps.setRemoteVerificationEnabled(true);
		ftpTransferCallBack = new FTPTransferCallback(ftps, DOWNLOAD_WORK_WEIGHT, new IFTPProgressListener() {
			@Override public void worked(int work) { monitor.worked(work); }
			@Override public void subTask(String name) { monitor.subTask(name); }
			@Override public boolean isCanceled() { return monitor.isCanceled(); }
		});
		IStatus status = Status.OK_STATUS;
		try {
			
			// Load Firmware templates and bootloaders located in the local firmware repo.
			listener.loadXBeeFirmware(FIRMWARES_DIR.getAbsolutePath(), false);
			if (localRepoFile != null) {
				// Copy the local repository file to the temp folder so it is installed as a downloaded file.
				if (!InstallFirmwareActivator.TEMP_DIR.isDirectory())
					InstallFirmwareActivator.TEMP_DIR.mkdirs();
				try {
					Files.copy(localRepoFile.toPath(), new File(InstallFirmwareActivator.TEMP_DIR, localRepoFile.getName().toLowerCase()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
					e.printStackTrace();
					status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.install_lib"), e.getMessage()));
				}
			}
			LoadedSoftware loadedSoftware = installAlreadyDownloadedFiles(monitor);
			if (onlyInstallAlreadyDownloaded) {
				// Remote repo has not been checked.
				listener.processFinished();
				AppLogger.logInfo("Stop download process since only the already downloaded firmware should be installed.", this.getClass());
				return null;
			}
			
			if (localRepoFile == null) {
			
				listener.checkRemoteServerStarted();
				
				int port = 21;
				try {
					port = Integer.parseInt(DownloadFwMessages.FTP_PORT);
				} catch (NumberFormatException e) {
					// Do nothing
				}
				
				// Connect to the FTP server.
				String ftpServer = DownloadFwMessages.FTP_SERVER;
				if (FTPAddon.getCustomFirmwareFTPServer() != null && FTPAddon.getCustomFirmwareFTPServer().length() > 0)
					ftpServer = FTPAddon.getCustomFirmwareFTPServer();
				
				status = connect(ftpServer, port, DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD, FTPAddon.getFTPFwConnectionTimeout(), FTPAddon.getFTPFwReadTimeout(), monitor);
				if (!status.isOK()) {
					listener.updateError(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib"), status.getMessage());
					AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib") + ": %s.", status.getMessage()), this.getClass());
					return null;
				}
				if (monitor.isCanceled()) {
					listener.processFinished();
					AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.cancel"), status.getMessage()), this.getClass());
					return null;
				}
				
				// List remote file.
				monitor.subTask(mainTaskMessage);
				status = listFirmwares(monitor);
				if (!status.isOK()) {
					listener.updateError(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib"), status.getMessage());
					AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib") + ": %s.", status.getMessage()), this.getClass());
					return null;
				}
				if ((filesToDownload == null || filesToDownload.size() == 0) && (releaseNotesToDownload == null || releaseNotesToDownload.size() == 0)) {
					listener.processFinished();
					if (!automatic)
						listener.showInfo(InstallFirmwareActivator.getBundle().getString("install_fw.no_new_fw.title"), InstallFirmwareActivator.getBundle().getString("install_fw.no_new_fw.description"));
					AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.cancel"), status.getMessage()), this.getClass());
					return null;
				}
				if (!status.isOK()) {
					listener.updateError(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib"), status.getMessage());
					AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib") + ": %s.", status.getMessage()), this.getClass());
					return null;
				}
				
				status = downloadFirmwares(new SubProgressMonitor(monitor, (int) DOWNLOAD_WORK_WEIGHT));
				if (!status.isOK()) {
					listener.updateError(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib"), status.getMessage());
					AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib") + ": %s.", status.getMessage()), this.getClass());
					return null;
				}
				if (monitor.isCanceled()) {
					listener.processFinished();
					AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.cancel"), status.getMessage()), this.getClass());
					return null;
				}
				
				// Installing downloaded files.
				LoadedSoftware downloadedFilesLoadedSoftware = installAlreadyDownloadedFiles(new SubProgressMonitor(monitor, (int) (UNZIP_WORK_WEIGHT + LOAD_FW_WORK_WEIGHT)));
				loadedSoftware.getLoadedFirmware().addAll(downloadedFilesLoadedSoftware.getLoadedFirmware());
				loadedSoftware.getLoadedBootloaders().addAll(downloadedFilesLoadedSoftware.getLoadedBootloaders());
				if (monitor.isCanceled()) {
					listener.processFinished();
					AppLogger.logInfo(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.cancel"), status.getMessage()), this.getClass());
					return null;
				}
			
				if (loadedSoftware.getLoadedFirmware().size() == 0 && loadedSoftware.getLoadedBootloaders().size() == 0) {
					listener.processFinished();
					if (!automatic) {
						// If no firmware or bootloaders exists, show a message saying the firmware library is up to date.
						listener.showInfo(InstallFirmwareActivator.getBundle().getString("install_fw.no_new_fw.title"), InstallFirmwareActivator.getBundle().getString("install_fw.no_new_fw.description"));
					}
					AppLogger.logInfo("No new firmware found.", this.getClass());
					return null;
				}
			}
			
			InstallFirmwareActivator.getInstallFwManager().setLoadedSoftware(loadedSoftware);
			listener.setLoadedSoftware(loadedSoftware);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.install_lib"), e.getMessage()));
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.install_lib"), "Timeout while connecting to the server.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
					+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
					+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.install_lib"), e.getMessage()));
		} catch (ParsingException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.install_lib"), FIRMWARES_DIR.getAbsolutePath()), this.getClass());
			e.printStackTrace();
			listener.processFinished();
			return null;
		} finally {
			try {
				if (ftps.isConnected()) {
					ftps.logout();
					ftps.disconnect();
				}
			} catch (IOException uhe) {
				uhe.printStackTrace();
			}
			monitor.done();
			double elapsedSeconds = (System.currentTimeMillis()- t1)/1000.0f;
			AppLogger.logDebug(round(elapsedSeconds, 3) + " seconds elapsed.", this.getClass());
		}
		if (!status.isOK()) {
			listener.updateError(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib"), status.getMessage());
			AppLogger.logError(String.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.fw_lib") + ": %s.", status.getMessage()), this.getClass());
		} else {
			listener.processFinished();
			AppLogger.logInfo("Radio firmware library update process finished.", this.getClass());
		}

		return null;
	}
	
	private LoadedSoftware installAlreadyDownloadedFiles(IProgressMonitor monitor) throws ParsingException {
		listener.installStarted();
		LoadedSoftware loadedSoftware = new LoadedSoftware();
		if (InstallFirmwareActivator.TEMP_DIR.isDirectory() && InstallFirmwareActivator.TEMP_DIR.list().length != 0) {
			
			// Install the downloaded pdf notes directly to avoid looping over them again when moving files.
			installDownloadedReleaseNotes();
			
			// Installing .mxi files.
			ArrayList<File> filesToUnZip = FileUtils.listFiles(InstallFirmwareActivator.TEMP_DIR, ".zip");
			HashMap<File, String> errorDownloadMessages = new HashMap<File, String>(0);
			for (File fileToUnZip : filesToUnZip) {
				if (!fileToUnZip.getName().startsWith("93"))
					errorDownloadMessages.put(fileToUnZip, null);
			}
			// Unzip downloaded files.
			unZipDownloadedFiles(errorDownloadMessages, monitor);
			try {
				return loadFirmwares(null, monitor);
			} finally {
				// Move the exclude files properties.
				File tmpExcludedFwFile = new File(InstallFirmwareActivator.TEMP_DIR, "fw.exclude");
				if (tmpExcludedFwFile != null && tmpExcludedFwFile.exists() && tmpExcludedFwFile.isFile()) {
					try {
						File currentExcludedFwFile = InstallFirmwareActivator.getExcludeFwFile();
						if (currentExcludedFwFile != null)
							Files.move(tmpExcludedFwFile.toPath(), currentExcludedFwFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
						e.printStackTrace();
					}
				}
				tmpExcludedFwFile = new File(InstallFirmwareActivator.TEMP_DIR, "legacy-fw.exclude");
				if (tmpExcludedFwFile != null && tmpExcludedFwFile.exists() && tmpExcludedFwFile.isFile()) {
					try {
						File currentExcludedLegacyFwFile = InstallFirmwareActivator.getExcludeLegacyFwFile();
						if (currentExcludedLegacyFwFile != null)
							Files.move(tmpExcludedFwFile.toPath(), currentExcludedLegacyFwFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
						e.printStackTrace();
					}
				}
				FileUtils.delete(InstallFirmwareActivator.TEMP_DIR);
			}
		}
		monitor.worked((int) (UNZIP_WORK_WEIGHT + LOAD_FW_WORK_WEIGHT));
		
		return loadedSoftware;
	}
	
	private void installDownloadedReleaseNotes() {
		File releaseNotesDirectory = new File(InstallFirmwareActivator.TEMP_DIR, DownloadFwMessages.DIR_NAME_RELEASE_NOTES);
		if (!releaseNotesDirectory.exists())
			return;
		// Loop over the downloaded pdf notes files.
		ArrayList<File> downloadedPdfNotes = FileUtils.listFiles(releaseNotesDirectory, "pdf");
		for (File downloadedPdfNote : downloadedPdfNotes) {
			// Remove the temp folder path and the downloaded file name to get the relative path.
			String relativePath = downloadedPdfNote.getPath().replace(releaseNotesDirectory.getPath(), "");
			if (relativePath.startsWith(File.separator))
				relativePath = relativePath.substring(1);
			relativePath = relativePath.replace(downloadedPdfNote.getName(), "");
			if (relativePath.endsWith(File.pathSeparator))
				relativePath = relativePath.substring(0, relativePath.length() - 1);
			// Create the directory and the local folder for the target pdf notes.
			File destinationDirectory = new File(InstallFirmwareActivator.getFwFolderPath(), relativePath);
			if (!destinationDirectory.exists()) {
				destinationDirectory.mkdirs();
			}
			// Delete the pdf notes releases in the local repository associated
			// with the PDF notes we need to move.
			ArrayList<File> localPdfNotes = FileUtils.listFiles(destinationDirectory, "pdf");
			for (File localPdfNote : localPdfNotes) {
				if (localPdfNote.getName().startsWith("93"))
					localPdfNote.delete();
			}
			try {
				// Move the downloaded pdf notes to the destination directory.
				Files.move(downloadedPdfNote.toPath(), new File(destinationDirectory, downloadedPdfNote.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Decompresses the given compressed files at the specified folder.
	 * 
	 * @param filesToUnZip The collection of files to unzip and their error downloading message associated.
	 * 
	 * @return The collection of unziped files. Could found firmware files and release notes.
	 */
	private ArrayList<File> unZipDownloadedFiles(HashMap<File, String> filesToUnZip, IProgressMonitor monitor) {
		if (filesToUnZip == null)
			return null;
		
		ArrayList<File> uncompressedFiles = new ArrayList<File>();
		Set<File> filesToUnZipSet = filesToUnZip.keySet();
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("install_fw.decompress_lib"));
		double currentWork = 0;
		for (File fileToUnZip : filesToUnZipSet) {
			String errorDownloadMessage = filesToUnZip.get(fileToUnZip);
			if (errorDownloadMessage != null && errorDownloadMessage.length() > 0) {
				AppLogger.logError(errorDownloadMessage, this.getClass());
			} else {
				monitor.subTask(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.decompress_file"), fileToUnZip.getName()));
				// Uncompress.
				File destinationDir = new File(fileToUnZip.getParentFile(), fileToUnZip.getName().substring(0, fileToUnZip.getName().lastIndexOf(".")));
				destinationDir.mkdir();
				ArrayList<File> fileList = ZipUtils.unZip(fileToUnZip, destinationDir);
				if (fileList == null) {
					AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.decompress_lib"), fileToUnZip.getAbsolutePath()), this.getClass());
				} else {
					uncompressedFiles.addAll(fileList);
				}
			}
			fileToUnZip.delete();
			
			// Advance the progress monitor.
			currentWork += 1;
			double work = currentWork * (double) UNZIP_WORK_WEIGHT / (double) filesToUnZipSet.size();
			if ((int) work > 0) {
				monitor.worked((int) work);
				currentWork = (work - (int) work) * (double) filesToUnZipSet.size() / UNZIP_WORK_WEIGHT;
			}
		}
		return uncompressedFiles;
	}
	
	/**
	 * Loads firmwares in the application.
	 * 
	 * @param filesToLoad The uncompressed downloaded files.
	 * 
	 * @return The loaded software.
	 * 
	 * @throws ParsingException
	 */
	private LoadedSoftware loadFirmwares(ArrayList<File> filesToLoad, IProgressMonitor monitor) throws ParsingException {
		monitor.subTask(InstallFirmwareActivator.getBundle().getString("install_fw.load_lib"));
		LoadedSoftware loadedSoftware = new LoadedSoftware();
		
		ArrayList<File> movedFilesToFirmwareFolder = new ArrayList<File>(0);
		boolean mxiFilesExist = false;
		if (filesToLoad == null || filesToLoad.size() == 0) {
			filesToLoad = FileUtils.listFiles(InstallFirmwareActivator.TEMP_DIR, null);
		}
		for (File fileToLoad : filesToLoad) {
			if (fileToLoad.isFile() && fileToLoad.getName().endsWith(".mxi")) {
				mxiFilesExist = true;
				break;
			}
		}
		try {
			if (mxiFilesExist) {
				// Parse each MXI files and create the corresponding .xml files.
				AppLogger.logDebug("---------------------------------------------------------------------", this.getClass());
				AppLogger.logDebug("Parsing directory '"+ FIRMWARES_DIR.getAbsolutePath() + "' to generate XML files...", this.getClass());
				MXIFirmwareParser.generateXMLFiles(InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), false);
			}
			
			// Advance the progress monitor.
			monitor.worked((int) LOAD_FW_WORK_WEIGHT / 3);
			
			// Move the rest of the files to corresponding directories.
			AppLogger.logDebug("Moving files...", this.getClass());
			ArrayList<File> filesList = FileUtils.listFiles(InstallFirmwareActivator.TEMP_DIR, null);
			for (File file : filesList) {
				if (file.getName().equals("fw.exclude") 
						|| file.getName().equals("legacy-fw.exclude") )
					continue;

				int i = file.getName().lastIndexOf('.');
				if (i > -1 ) {
					String extension = file.getName().substring(i);
					if (extension.equalsIgnoreCase(".mxi") || extension.equalsIgnoreCase(EHX_EXTENSION))
						continue;
				}
				
				// Check if the file is a release notes file.
				boolean releaseNotesFile = false;
				for (String releaseNotesName : releaseNotesToDownload.keySet()) {
					if (file.getName().toLowerCase().equals(releaseNotesName.toLowerCase())) {
						// Release notes file found.
						releaseNotesFile = true;
						String destinationDirectoryName = releaseNotesToDownload.get(file.getName());
						File destinationDirectory = new File(FIRMWARES_DIR, destinationDirectoryName);
						ArrayList<File> fileList = ZipUtils.unZip(file, file.getParentFile());
						if (fileList != null) {
							File txtFile = fileList.get(0);
							
							destinationDirectory.mkdirs();
							// Turn the directory name into the name of the txt file.
							File txtFileInFirmwareFolder = new File(destinationDirectory, destinationDirectoryName + ".txt");
							// Only update the local .txt notes if they do not exist or have a different size.
							if (!txtFileInFirmwareFolder.exists() || txtFile.length() != txtFileInFirmwareFolder.length()) {
								try {
									Files.move(txtFile.toPath(), txtFileInFirmwareFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
									movedFilesToFirmwareFolder.add(txtFileInFirmwareFolder);
									// Keep the original release notes file next to the txt notes.
									File pdfFileInFirmwareFolder = new File(destinationDirectory, file.getName());
									Files.move(file.toPath(), pdfFileInFirmwareFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException e) {
									AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
									e.printStackTrace();
								}
							}
						}
						break;
					}
				}
				if (releaseNotesFile)
					continue;

				// Move the file to the firmware final directory preserving the original temporal directories structure.
				String relativePath = file.getAbsolutePath().substring(InstallFirmwareActivator.TEMP_DIR.getAbsolutePath().length());
				if (relativePath.startsWith(File.separator))
					relativePath = relativePath.substring(1);
				int separatorIndex = relativePath.indexOf(File.separator);
				if (separatorIndex != -1)
					relativePath = relativePath.substring(separatorIndex);
				File destinationPath = new File(FIRMWARES_DIR, relativePath);
				destinationPath.getParentFile().mkdirs();
				try {
					Files.move(file.toPath(), destinationPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
					movedFilesToFirmwareFolder.add(destinationPath);
				} catch (IOException e) {
					AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
					e.printStackTrace();
				}
			}
			
			// Advance the progress monitor.
			monitor.worked((int) LOAD_FW_WORK_WEIGHT / 3);
			
			// Load all parsed firmwares in the application.
			AppLogger.logDebug("Loading firmwares in directory '"+ FIRMWARES_DIR.getAbsolutePath() + "'...", this.getClass());
			ArrayList<XBeeFirmware> firmwares = new ArrayList<XBeeFirmware>();
			ArrayList<String> bootloaders = new ArrayList<String>();
			if (localRepoFile != null) {
				// Load bootloader files and firmware template only for the downloaded file.
				for (File file : movedFilesToFirmwareFolder) {
					if (file.getName().endsWith(".xml"))
						firmwares.addAll(XMLFirmwareParser.parseFile(file, false));
					else if (file.getName().toLowerCase().contains("xb3-boot") && file.getName().toLowerCase().endsWith(".gbl"))
						bootloaders.add(file.getName());
				}
				for (XBeeFirmware fwTemplate : firmwares) {
					listener.addXBeeFirmwareTemplate(fwTemplate);
				}
			} else {
				// Load all bootloaders files and firmware templates.
				firmwares = listener.loadXBeeFirmware(FIRMWARES_DIR.getAbsolutePath(), false);
				for (File file : movedFilesToFirmwareFolder) {
					if (file.getName().toLowerCase().contains("xb3-boot") && file.getName().toLowerCase().endsWith(".gbl"))
						bootloaders.add(file.getName());
				}
			}
			loadedSoftware.setLoadedFirmware(firmwares);
			loadedSoftware.setLoadedBootloaders(bootloaders);
			return loadedSoftware;
		} finally {
			// Advance the progress monitor.
			monitor.worked((int) LOAD_FW_WORK_WEIGHT / 3);
			AppLogger.logDebug("---------------------------------------------------------------------", this.getClass());
		}
	}
	
	/**
	 * Lists all the firmwares and bootloaders in the remote server.
	 */
	private IStatus listFirmwares(IProgressMonitor monitor) {
		
		// Get the already downloaded firmwares, bootloaders and release notes to not resend them.
		excludedFirmwares = getExcludeFwFiles();
		excludedFirmwares.addAll(getListOfLocalFirmwares());
		excludedFirmwares.addAll(getListOfLocalBootloaders());
		excludedFirmwares.addAll(getListOfLocalPDFNotes());
		
		// Add bootloaders.
		String dirName = DownloadFwMessages.DIR_NAME_BOOTLOADERS;
		Map<String, FTPFile> blFiles = null;
		Map<String, FTPFile> firmwareFiles = null;
		try {
			firmwareFiles = FTPUtils.listDirectory(ftps, root, true);
		} catch (SocketTimeoutException ste) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), ste.getMessage()), this.getClass());
			ste.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_fw_lib"), 
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_fw_lib"), e.getMessage()));
		}
		if (monitor.isCanceled())
			return Status.OK_STATUS;
		// Get bootloaders.
		bootloadersPath = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, dirName);
		try {
			blFiles = FTPUtils.listDirectory(ftps, bootloadersPath, true);
		} catch (SocketTimeoutException ste) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), ste.getMessage()), this.getClass());
			ste.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_bl_lib"), 
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_bl_lib"), e.getMessage()));
		}
		if (monitor.isCanceled())
			return Status.OK_STATUS;
		
		// Add release notes.
		Map<String, FTPFile> pdfNotesFiles = null;
		dirName = DownloadFwMessages.DIR_NAME_RELEASE_NOTES;
		// Get the PDF notes.
		pdfNotesPath = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, dirName);
		try {
			pdfNotesFiles = FTPUtils.listDirectory(ftps, pdfNotesPath, true);
		} catch (SocketTimeoutException ste) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), ste.getMessage()), this.getClass());
			ste.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_release_notes"), 
					"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
							+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
							+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_release_notes"), e.getMessage()));
		}
		if (monitor.isCanceled())
			return Status.OK_STATUS;
		
		// Regulatory firmware and release notes are only listed if the preference is enabled.
		Map<String, FTPFile> regFWFiles = null;
		Map<String, FTPFile> regPDFNotesFiles = null;
		if (listener.getUseRegulatoryFirmwarePreference()) {
			// Get the regulatory firmware.
			regFirmwarePath = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_REG_FIRMWARE);
			try {
				regFWFiles = FTPUtils.listDirectory(ftps, regFirmwarePath, true);
			} catch (SocketTimeoutException ste) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), ste.getMessage()), this.getClass());
				ste.printStackTrace();
				return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_regulatory_fw"), 
						"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
								+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
								+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			} catch (IOException e) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
				e.printStackTrace();
				return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_regulatory_fw"), e.getMessage()));
			}
			if (monitor.isCanceled())
				return Status.OK_STATUS;
			// Get the regulatory PDF notes.
			regPDFNotesPath = FTPUtils.generateFTPPath(InstallFirmwareActivator.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO : DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_REG_RELEASE_NOTES);
			try {
				regPDFNotesFiles = FTPUtils.listDirectory(ftps, regPDFNotesPath, true);
			} catch (SocketTimeoutException ste) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), ste.getMessage()), this.getClass());
				ste.printStackTrace();
				return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_regulatory_release_notes"), 
						"Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
								+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
								+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
			} catch (IOException e) {
				AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
				e.printStackTrace();
				return new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.list_regulatory_release_notes"), e.getMessage()));
			}
			if (monitor.isCanceled())
				return Status.OK_STATUS;
		}

		// Exclude already downloaded firmwares and bootloaders to not send them to the client again.
		filesToDownload = getListOfDownloadableFiles(firmwareFiles, excludedFirmwares);
		filesToDownload.putAll(getListOfDownloadableFiles(blFiles, excludedFirmwares));
		filesToDownload.putAll(getListOfDownloadableFiles(pdfNotesFiles, excludedFirmwares));
		if (listener.getUseRegulatoryFirmwarePreference()) {
			// If the user has the regulatory firmware preference enabled add to the list of files to download
			// the regulatory firmware and PDF notes found.
			filesToDownload.putAll(getListOfDownloadableFiles(regFWFiles, excludedFirmwares));
			filesToDownload.putAll(getListOfDownloadableFiles(regPDFNotesFiles, excludedFirmwares));
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Downloads firmwares and bootloaders from the remote server.
	 * 
	 * @return The download firmware status.
	 */
	private IStatus downloadFirmwares(IProgressMonitor monitor) {
		listener.downloadFirmware();
		
		// Download the firmwares and bootloaders.
		monitor.beginTask(InstallFirmwareActivator.getBundle().getString("install_fw.download_fw"), 100);
		IStatus status = Status.OK_STATUS;
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		long totalSize = 0;
		Collection<FTPFile> filesToDownloadCollection = filesToDownload.values();
		for (FTPFile fileToDownload : filesToDownloadCollection)
			totalSize += fileToDownload.getSize();
		ftpTransferCallBack.setTotalSize(totalSize);
		try {
			Map<File, String> errorDownloadMessages = FTPUtils.downloadFiles(ftps, root, InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), filesToDownload, excludedFirmwares, false, ftpTransferCallBack);
			if (bootloadersPath != null)
				errorDownloadMessages.putAll(FTPUtils.downloadFiles(ftps, bootloadersPath, InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), 
						filesToDownload, excludedFirmwares, true, ftpTransferCallBack));
			if (pdfNotesPath != null)
				errorDownloadMessages.putAll(FTPUtils.downloadFiles(ftps, pdfNotesPath, InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), filesToDownload, excludedFirmwares, true,
						ftpTransferCallBack));
			
			if (regFirmwarePath != null)
				errorDownloadMessages.putAll(FTPUtils.downloadFiles(ftps, regFirmwarePath, InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), filesToDownload, excludedFirmwares, false,
						ftpTransferCallBack));
			if (regPDFNotesPath != null)
				errorDownloadMessages.putAll(FTPUtils.downloadFiles(ftps, regPDFNotesPath, InstallFirmwareActivator.TEMP_DIR.getAbsolutePath(), filesToDownload, excludedFirmwares, true,
						ftpTransferCallBack));
			
			String errorMessage = "";
			for (File downloadedFile : errorDownloadMessages.keySet()) {
				String message = errorDownloadMessages.get(downloadedFile);
				if (message != null)
					errorMessage += message + "\n";
			}
			if (errorMessage.length() > 0)
				status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.download_lib"), "\n" + errorMessage));
		} catch (UnknownHostException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.download_lib"), e.getMessage()));
		} catch (SocketTimeoutException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.download_lib"), "Timeout while reading.\nThe following system properties can be used to adjust the connect and read timeouts (in ms):\n"
					+ "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n"
					+ "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n"));
		} catch (IOException e) {
			AppLogger.logError(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("general.error_message"), e.getMessage()), this.getClass());
			e.printStackTrace();
			status = new Status(Status.ERROR, "com.pelviza.efx.installfirmware", MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.error.download_lib"), e.getMessage()));
		} finally {
			try {
				ftps.logout();
				ftps.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	
	/**
	 * Returns the list of excluded firmware files.
	 * 
	 * @return The list of excluded firmware files.
	 */
	private ArrayList<String> getExcludeFwFiles() {
		ArrayList<String> excludeFwFiles = new ArrayList<String>();
		try {
			excludeFwFiles.addAll(readFwExcludeFile(InstallFirmwareActivator.getExcludeFwFile()));
			excludeFwFiles.addAll(readFwExcludeFile(InstallFirmwareActivator.getExcludeLegacyFwFile()));
		} catch (FileNotFoundException e) {
			// Do nothing.
		} catch (IOException e) {
			// Do nothing.
		}
		return excludeFwFiles;
	}

	/**
	 * Returns the list of excluded firmware files contained in the
	 * given file.
	 * 
	 * @param f The exclude firmware file
	 * @return The list of excluded firmware files.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private ArrayList<String> readFwExcludeFile(File f) throws FileNotFoundException, IOException {
		ArrayList<String> excludeFwFiles = new ArrayList<String>();
		if (f != null && f.isFile()) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			try {
				fileReader = new FileReader(f);
				reader = new BufferedReader(fileReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Skip empty lines and comments.
					if (line.isEmpty() || line.trim().startsWith("#"))
						continue;
					excludeFwFiles.add(line.toLowerCase());

				}
			} finally {
				if (fileReader != null)
					fileReader.close();
				if (reader != null)
					reader.close();
			}
		}
		return excludeFwFiles;
	}
	
	/**
	 * Returns the name of the given file without the extension.
	 * 
	 * @param file The file to parse.
	 * 
	 * @return The file name without the extension.
	 */
	private String getFileName(File file) {
		if (file == null)
			return null;
		String fileName = file.getName();
		int i = fileName.lastIndexOf('.');
		if (i > -1) {
			fileName = fileName.substring(0, i);
		}
		return fileName;
	}
	
	/**
	 * Returns the list of mxi and xml firmware files in the firmware directory.
	 * 
	 * @return The list of local firmware files.
	 */
	private ArrayList<String> getListOfLocalFirmwares() {
		ArrayList<File> fileList = FileUtils.listFiles(new File(InstallFirmwareActivator.getFwFolderPath()), null);
		ArrayList<String> localFWList = new ArrayList<String>();
		for (File file : fileList) {
			String name = file.getName();
			if ((name.endsWith(".mxi") || name.endsWith(".xml"))) {
				String filename = getFileName(file).toLowerCase();
				if (!localFWList.contains(filename))
					localFWList.add(filename);
			}
		}
		return localFWList;
	}
	
	/**
	 * Returns the list of local bootloader files in the bootloader directories.
	 * 
	 * @return The list of local bootloader files.
	 */
	private ArrayList<String> getListOfLocalBootloaders() {
		File bootloadersDir = new File(InstallFirmwareActivator.getBlFolderPath());
		File cellBootloadersDir = new File(InstallFirmwareActivator.getCellBlFolderPath());
		ArrayList<String> localFBLList = new ArrayList<String>();
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.addAll(FileUtils.listFiles(bootloadersDir, null));
		fileList.addAll(FileUtils.listFiles(cellBootloadersDir, null));
		for (File file : fileList) {
			String name = file.getName();
			if (name.endsWith(".gbl")) {
				String filename = getFileName(file).toLowerCase();
				if (!localFBLList.contains(filename))
					localFBLList.add(filename);
			}
		}
		return localFBLList;
	}
	
	/**
	 * Returns the list of local pdf notes files in the firmware directory.
	 * 
	 * @return The list of local pdf notes files.
	 */
	private ArrayList<String> getListOfLocalPDFNotes() {
		File firmwareDir = new File(InstallFirmwareActivator.getFwFolderPath());
		
		ArrayList<String> localPDFNotesList = new ArrayList<String>();
		// Loop over the local pdf notes files.
		ArrayList<File> localPdfNotes = FileUtils.listFiles(firmwareDir, "pdf");
		for (File localPdfNote : localPdfNotes) {
			String filename = getFileName(localPdfNote).toLowerCase();
			if (filename.startsWith("93")) {
				if (!localPDFNotesList.contains(filename))
					localPDFNotesList.add(filename);
			}
		}
		return localPDFNotesList;
	}
	
	/**
	 * Returns a list containing only the files which are not already installed.
	 * 
	 * @param files The list of files we are trying to install.
	 * @param fileNames The file names of the local files.
	 * 
	 * @return The list of files which are not already installed.
	 */
	private Map<String, FTPFile> getListOfDownloadableFiles(Map<String, FTPFile> files, ArrayList<String> fileNames) {
		Map<String, FTPFile> downloadableList = new HashMap<String, FTPFile>();
		if (files == null)
			return downloadableList; 
		Set<String> downloadableFilesSet = files.keySet();
		for (String remoteFilePath : downloadableFilesSet) {
			FTPFile remoteFile = files.get(remoteFilePath);
			if (remoteFile.isDirectory()) {
				// Check if the directory contains the newest release notes file.
				FTPFile releaseNotes = checkLegacyReleaseNotesForDirectory(remoteFilePath, remoteFile, files);
				if (releaseNotes != null) {
					releaseNotesToDownload.put(releaseNotes.getName(), remoteFile.getName());
					downloadableList.put(FTPUtils.generateFTPPath(remoteFilePath, releaseNotes.getName()), releaseNotes);
				}
				continue;
			}
			
			if (remoteFile.getName().startsWith("93")) {
				if (!remoteFile.getName().toLowerCase().endsWith("pdf"))
					continue;
				String remoteFilename = FTPUtils.getNameWithoutExtension(remoteFile.getName()).toLowerCase();
				if (fileNames == null || !fileNames.contains(remoteFilename))
					downloadableList.put(remoteFilePath, remoteFile);
			} else {
				if (remoteFile.getName().equalsIgnoreCase(InstallFirmwareActivator.getRemoteTableFileName()))
					continue;
				String remoteFilename = FTPUtils.getNameWithoutExtension(remoteFile.getName()).toLowerCase();
				if (fileNames == null || !fileNames.contains(remoteFilename))
					downloadableList.put(remoteFilePath, remoteFile);
			}
		}
		return downloadableList;
	}
	
	/**
	 * Checks if the given remote directory contains release notes files.
	 * 
	 * <p>This method also updates the exclude pdf notes files to force the program
	 * to exclude the files when it tries to download it again if they already exist 
	 * locally and have the same size they have remote.</p>
	 * 
	 * @param remoteFilePath The path of the remote directory.
	 * @param remoteDirectory The remote directory to check.
	 * @param files The listed remote files.
	 * 
	 * @return The newest release notes file which are not present in the local repository, or {@code null}.
	 * 			if there is not release notes from this directory to download, either because there are
	 * 			no release notes at all or because the local repository contains it.
	 */
	private FTPFile checkLegacyReleaseNotesForDirectory(String remoteFilePath, FTPFile remoteDirectory, Map<String, FTPFile> files) {
		if (releaseNotesToDownload.containsValue(remoteDirectory.getName()))
			return null;
		if (!remoteDirectory.isDirectory())
			return null;
		
		FTPFile newestReleaseNotes = null;
		// Look for release notes inside the directory depending on the product type.
		List<FTPFile> releaseNotes = new ArrayList<FTPFile>();

		// First get all release notes files directly within the directory.
		for(String filePath : files.keySet()) {
			FTPFile file = files.get(filePath);
			if (file.isFile() && filePath.startsWith(remoteFilePath) && filePath.replace(remoteFilePath, "").substring(1).equals(file.getName()) && file.getName().startsWith("93") && !file.getName().toLowerCase().endsWith("pdf")) {
				releaseNotes.add(file);
			}
		}
		
		// Look for the newest pdf notes file and compare with the local firmware elements
		// if they are not already in the local repository. 
		if (releaseNotes.size() > 0) {
			newestReleaseNotes = releaseNotes.get(0);
			for (FTPFile releaseNote : releaseNotes) {
				if (releaseNote.getTimestamp().getTimeInMillis() > newestReleaseNotes.getTimestamp().getTimeInMillis())
					newestReleaseNotes = releaseNote;
			}
		}
		if (newestReleaseNotes == null)
			return null;
		
		// Check if the release notes which we are about to download are already in the local repository.
		File newestReleaseNotesLocalFile = new File(new File(InstallFirmwareTask.FIRMWARES_DIR, remoteDirectory.getName()), newestReleaseNotes.getName());
		if (newestReleaseNotesLocalFile.exists() && newestReleaseNotesLocalFile.length() == newestReleaseNotes.getSize()) {
			// The file already exists locally, we don't need to get it from the remote server.
			// Add the list of release notes which by default are older to the exclude firmware template file.
			addReleaseNotesToExclude(releaseNotes, null);
			return null;
		}
		// Exclude the other release notes and download only the newest one.
		addReleaseNotesToExclude(releaseNotes, newestReleaseNotes);
		
		return newestReleaseNotes;
	}
	
	/**
	 * Adds the given list of release notes to the excluded firmwares, except for the 'newestReleaseNotes'.
	 * 
	 * @param releaseNotes The list of release notes.
	 * @param newestReleaseNotes The newest release notes that must not be excluded, or {@code null}.
	 */
	private void addReleaseNotesToExclude(List<FTPFile> releaseNotes, FTPFile newestReleaseNotes) {
		for(FTPFile rn : releaseNotes) {
			// Assure we do not exclude the newest release notes file
			if(newestReleaseNotes == null || (!rn.getName().equalsIgnoreCase(newestReleaseNotes.getName()))) {
				String excludeName = FTPUtils.getNameWithoutExtension(rn.getName()).toLowerCase();
				excludedFirmwares.add(excludeName);
			}
		}
	}
	
	/**
	 * Shows the UpdateFwLibraryDialog and wait for the user to select whether to install
	 * firmware from the remote repository or from a local file.
	 * 
	 * @return {@code true} if the dialog was successfully completed, {@code false} if the user cancelled the dialog. 
	 */
	private boolean showLocalRemoteDialog() {
		Semaphore waitForDialog = new Semaphore(0);
		AtomicBoolean cancelDialog = new AtomicBoolean(false);
		Platform.runLater(() -> {
			cancelDialog.set(!updateFwLibraryDialog.show());
			waitForDialog.release();
		});
		try {
			waitForDialog.acquire();
		} catch (InterruptedException e) {
			// Do nothing.
		}
		if (!cancelDialog.get() && !updateFwLibraryDialog.isRemoteLocationSelected()) {
			localRepoFile = new File(updateFwLibraryDialog.getLocalFilePath());
			String fileName = getFileName(localRepoFile).toLowerCase();
			// If the firmware is already installed, ask the user whether to install it again.
			cancelDialog.set(getListOfLocalFirmwares().contains(fileName) && !listener.showQuestion(InstallFirmwareActivator.getBundle().getString("install_fw.already_installed.title"), MessageFormat.format(InstallFirmwareActivator.getBundle().getString("install_fw.already_installed.question"), fileName)));
			if (cancelDialog.get()) {
				localRepoFile = null;
			}
		} else if (!cancelDialog.get() && updateFwLibraryDialog.isRemoteLocationSelected()) {
			// Check updates from remote server.
			Platform.runLater(() -> {
				// Start the forced updates.
				InstallFirmwareActivator.startForceUpdates(true);
				waitForDialog.release();
			});
			try {
				waitForDialog.acquire();
			} catch (InterruptedException e) {
				// Do nothing.
			}
			lock = InstallFirmwareActivator.getForceupdatesManager().getLock();
			// Wait for the forceupdates task to finish.
			if (lock != null) {
				synchronized (lock) {
					try {
						while (ForceUpdatesTask.inProgress) lock.wait();
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}
			}
			lock = null;
		}
		return !cancelDialog.get();
	}
}
