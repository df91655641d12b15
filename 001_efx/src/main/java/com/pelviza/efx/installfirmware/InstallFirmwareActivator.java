package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.preferences.InstallFirmwarePreferencesManager;
import com.pelviza.efx.preferences.EFXPreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.Bundle;

/**
 * Default activator for the plugin
 * <p>
 * Provides access to various resources of the installFirmware plugin:
 * <ul>
 * <li>Provides access to the {@link IEclipseContext}</li>
 * <li>Provides access to the plugins {@link ResourceBundle}</li>
 * <li>Provides access to the plugins {@link EFXPreferenceStore}</li>
 * <li>Provides the plugins Id</li>
 * </ul>
 */
public class InstallFirmwareActivator {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.pelviza.efx.installfirmware";
	/**
	 * Bundle whose radio_firmwares folder holds the exclude files.
	 */
	public static final String DATA_PLUGIN_ID = "com.pelviza.xctung.data";
	
	/** 
	 * XBee Studio product ID, used to check if the application is running 
	 * as XBee Studio.
	 */
	private static final String XBEE_STUDIO_ID = "com.pelviza.xstudio.app.product";
	
	public static final String FOLDER_FIRMWARES = "radio_firmwares";
	
	private static final String INSTALL_FW_XP 			= "com.pelviza.efx.installfirmware.eFXInstallFirmware";
	private static final String ELMT_INSTALL_FW = "install-fw";
	private static final String ELMT_FW_FOLDER = "fw-folder-path";
	private static final String ELMT_BL_FOLDER = "bl-folder-path";
	private static final String ELMT_CELL_BL_FOLDER = "cell-bl-folder-path";
	private static final String ELMT_FORCE_UPDATES = "force-updates";
	private static final String ELMT_LOCAL_TABLE_FILE_NAME = "local-table-file-name";
	private static final String ELMT_REMOTE_TABLE_FILE_NAME = "remote-table-file-name";
	private static final String ELMT_ITEM_MIN_APP = "item-min-app";
	private static final String ATTR_CLASS = "manager_class";
	private static final String ATTR_AUTO_UPDATE = "default_auto_update";
	private static final String ATTR_PATH = "path";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_MIN_APP = "min_app";
	
	/**
	 * Holds downloaded firmware still waiting to be installed; init() checks it for leftovers.
	 */
	public static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "xbee_studio/temp");
	public static final File FORCE_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "xbee_studio/force_temp");
	
	public final static String FW_EXCLUDE_FILE = "fw.exclude";
	public final static String FW_EXCLUDE_LEGACY_FILE = "legacy-fw.exclude";

	
	/** Stores the resource bundle with translations */
	private static ResourceBundle bundle;
	
	/** Holds the {@link IEclipseContext} */
	private static IEclipseContext eclipseContext;
	
	/** The install firmware object. */
	private static AbstractInstallFirmwareManager installFwManager;
	
	/** The force updates object. */
	private static AbstractForceUpdatesManager forceUpdatesManager;
	
	/** Holds the {@link EFXPreferenceStore} */
	private static EFXPreferenceStore preferenceStore;
	
	/** Automatic download setting, obtained from default value automatic attribute in extension point + saved preference */
	private static boolean autoDownload = false;
	
	/** Firmware top level folder path */
	private static String fwFolderPath;
	
	/** Bootloader top level folder path */
	private static String blFolderPath;
	
	/** Cell bootloader top level folder path */
	private static String cellBlFolderPath;
	
	/** Name of the local firmwares table */
	private static String localTableFileName;
	
	/** Name of the remote firmwares table */
	private static String remoteTableFileName;
	
	/** Minimum XBee Studio version for firmware table items */
	private static String itemMinApp;
	
	/** Synchronize firmware update with force updates task. */
	private static Object lock = new Object();

	/**
	 * Initializes the Activator.
	 * <ul>
	 * <li>Saves the {@link IEclipseContext} in a field</li>
	 * <li>Initializes the resource bundle</li>
	 * <li>Parses the extension point and starts any pending installation</li>
	 * </ul>
	 * 
	 * @param context the {@link IEclipseContext}
	 */
	public static void init(IEclipseContext context) {
		eclipseContext = context;
		// This may be read again in parseExtensionPoint once default_auto_update sets the default.
		autoDownload = InstallFirmwarePreferencesManager.isAutoDownloadEnabled();
		bundle = ResourceBundle.getBundle("bundles.localization", Locale.getDefault());
		
		IExtensionRegistry registry = (IExtensionRegistry) context.get(IExtensionRegistry.class);
		parseExtensionPoint(registry);
		
		// With auto download on, the server is checked and force updates run as well. Otherwise,
		// only files already left in TEMP_DIR are installed, without force updates.
		if (autoDownload)
			startInstallation(true, true, false, true);
		else if (TEMP_DIR.isDirectory() && TEMP_DIR.list().length > 0)
			startInstallation(true, true, true, false);
	}
	
	public static void startInstallation(boolean now, boolean automatic, boolean onlyInstallAlreadyDownloaded, boolean forceUpdates) {
		// Nothing happens if no valid install-fw manager was configured.
		if (installFwManager == null)
			return;
		
		// The install manager gets the same lock as the force-updates task, so the two are
		// synchronized. It gets this lock even when no force-updates manager exists. With
		// forceUpdates false, its lock is cleared.
		if (forceUpdates) {
			InstallFirmwareActivator.startForceUpdates(now);
			installFwManager.setLock(lock);
		} else
			installFwManager.setLock(null);
		
		installFwManager.setAutomatic(automatic);
		installFwManager.setOnlyInstallAlreadyDownloaded(onlyInstallAlreadyDownloaded);
		installFwManager.start(now);
	}
	
	public static void startForceUpdates(boolean now) {
		if (forceUpdatesManager == null)
			return;
		
		forceUpdatesManager.setLock(lock);
		forceUpdatesManager.start(now);
	}
	
	/**
	 * Returns the {@link IEclipseContext} for this activator.
	 * 
	 * @return the {@link IEclipseContext}
	 */
	public static IEclipseContext getEclipseContext() {
		return eclipseContext;
	}
	
	/**
	 * Returns the active resource bundle for this activator
	 * 
	 * @return the active resource bundle
	 */
	public static ResourceBundle getBundle() {
		return bundle;
	}
	
	/**
	 * Returns the {@link EFXPreferenceStore} for this plugin.
	 * 
	 * @return the preference store
	 */
	public static EFXPreferenceStore getPreferenceStore() {
		if (preferenceStore == null)
			preferenceStore = new EFXPreferenceStore(PLUGIN_ID);
		
		return preferenceStore;
	}
	
	/**
	 * Returns the firmwares top level folder path.
	 * 
	 * @return the firmwares top level folder path.
	 */
	public static String getFwFolderPath() {
		return fwFolderPath;
	}
	
	/**
	 * Returns the bootloaders top level folder path.
	 * 
	 * @return the bootloaders top level folder path.
	 */
	public static String getBlFolderPath() {
		return blFolderPath;
	}
	
	/**
	 * Returns the cell bootloaders top level folder path.
	 * 
	 * @return the cell bootloaders top level folder path.
	 */
	public static String getCellBlFolderPath() {
		return cellBlFolderPath;
	}
	
	/**
	 * Returns the name of the local firmwares table.
	 * 
	 * @return The name of the local firmwares table.
	 */
	public static String getLocalTableFileName() {
		return localTableFileName;
	}
	
	/**
	 * Returns the name of the remote firmwares table.
	 * 
	 * @return The name of the remote firmwares table.
	 */
	public static String getRemoteTableFileName() {
		return remoteTableFileName;
	}
	
	/**
	 * Returns the minimum XBee Studio version for firmware table items.
	 * 
	 * @return The minimum XBee Studio version for firmware table items.
	 */
	public static String getItemMinApp() {
		return itemMinApp;
	}
	
	/**
	 * Returns the install firmware manager.
	 * 
	 * @return The install firmware manager.
	 */
	public static AbstractInstallFirmwareManager getInstallFwManager() {
		return installFwManager;
	}
	
	/**
	 * Returns the installation force firmwares updates manager.
	 * 
	 * @return The installation force firmwares updates manager.
	 */
	public static AbstractForceUpdatesManager getForceupdatesManager() {
		return forceUpdatesManager;
	}
	
	/**
	 * Parses the extension point.
	 * @param registry
	 */
	private static void parseExtensionPoint(IExtensionRegistry registry) {
		// Elements are handled in registry order. A later element of the same name overwrites an
		// earlier value, and unknown names are ignored.
		for (IConfigurationElement e: registry.getConfigurationElementsFor(INSTALL_FW_XP))
			switch (e.getName()) {
				case ELMT_INSTALL_FW:
					try {
						Object manager = e.createExecutableExtension(ATTR_CLASS);
						// This break leaves the switch, so default_auto_update is not applied when
						// the class has the wrong type or fails to load.
						if (!(manager instanceof AbstractInstallFirmwareManager))
							break;
						installFwManager = (AbstractInstallFirmwareManager) manager;
					} catch (CoreException ex) {
						ex.printStackTrace();
						break;
					}
					
					String defaultAutoUpdate = e.getAttribute(ATTR_AUTO_UPDATE);
					if (defaultAutoUpdate != null) {
						// Only "true", in any case, gives true. autoDownload is re-read so it
						// reflects the new default.
						getPreferenceStore().setDefault("autoDownloadFw", Boolean.valueOf(defaultAutoUpdate).booleanValue());
						autoDownload = InstallFirmwarePreferencesManager.isAutoDownloadEnabled();
					}
					
					break;
				case ELMT_FW_FOLDER:
					fwFolderPath = e.getAttribute(ATTR_PATH);
					break;
				case ELMT_BL_FOLDER:
					blFolderPath = e.getAttribute(ATTR_PATH);
					break;
				case ELMT_CELL_BL_FOLDER:
					cellBlFolderPath = e.getAttribute(ATTR_PATH);
					break;
				case ELMT_LOCAL_TABLE_FILE_NAME:
					localTableFileName = e.getAttribute(ATTR_NAME);
					break;
				case ELMT_REMOTE_TABLE_FILE_NAME:
					remoteTableFileName = e.getAttribute(ATTR_NAME);
					break;
				case ELMT_FORCE_UPDATES:
					try {
						Object manager = e.createExecutableExtension(ATTR_CLASS);
						if(manager instanceof AbstractForceUpdatesManager)
							forceUpdatesManager = (AbstractForceUpdatesManager) manager;
					} catch (CoreException ex) {
						ex.printStackTrace();
					}
					break;
				case ELMT_ITEM_MIN_APP:
					itemMinApp = e.getAttribute(ATTR_MIN_APP);
					break;
			}
	}

	/**
	 * Returns {@code true} if this product is running as XBee Studio, {@code false} 
	 * otherwise.
	 * 
	 * @return {@code true} if this product is running as XBee Studio, {@code false} 
	 * 			otherwise.
	 */
	public static boolean isXBeeStudioDerived() {
		IProduct product = Platform.getProduct();
		// getProduct() returns null when no product is defined, and the id must match exactly.
		if (product != null && product.getId().equals(XBEE_STUDIO_ID))
			return true;
		return false;
	}
	
	/**
	 * Returns the fw.exclude file inside firmware folder.
	 *    
	 * @return The fw.exclude file inside firmware folder.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File getExcludeFwFile() throws FileNotFoundException, IOException {
		Bundle dataPlugin = Platform.getBundle(DATA_PLUGIN_ID);
		if (dataPlugin == null)
			return null;		
		// This is resolved to a file: URL, which extracts the folder if the bundle is packaged as
		// a jar.
		URL url = FileLocator.find(dataPlugin, new Path(FOLDER_FIRMWARES), null);
		
		URL fileUrl = null;
		try {
			fileUrl = FileLocator.toFileURL(url);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers must handle null here as well as a returned file that does not exist.
			return null;
		}
		
		// The file's existence is not checked.
		return new File(fileUrl.getFile(), FW_EXCLUDE_FILE);
	}
	
	/**
	 * Returns the legacy-fw.exclude file inside firmware folder.
	 *    
	 * @return The legacy-fw.exclude file inside firmware folder.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File getExcludeLegacyFwFile() throws FileNotFoundException, IOException {
		Bundle dataPlugin = Platform.getBundle(DATA_PLUGIN_ID);
		if (dataPlugin == null)
			return null;		
		// Same lookup as getExcludeFwFile; only the file name differs.
		URL url = FileLocator.find(dataPlugin, new Path(FOLDER_FIRMWARES), null);
		
		URL fileUrl = null;
		try {
			fileUrl = FileLocator.toFileURL(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return new File(fileUrl.getFile(), FW_EXCLUDE_LEGACY_FILE);
	}
}
