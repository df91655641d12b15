package com.pelviza.efx.update;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.efx.update.preferences.UpdatePreferencesManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Start and stop the update plugin
 */
public class UpdateActivator {

	public static final String PLUGIN_ID = "com.pelviza.efx.update";
	private static final String UPDATE_XP = PLUGIN_ID + ".eFXUpdate";
	private static final String ELMT_UPDATE = "update";
	private static final String ELMT_REPO = "repo";
	private static final String ATTR_CLASS = "manager_class";
	private static final String ATTR_AUTO_UPDATE = "default_auto_update";
	private static final String ATTR_URL = "url";

	private static final String PROPERTY_CLOSE_TIMEOUT = "org.eclipse.ecf.provider.filetransfer.retrieve.closeTimeout";
	private static final String PROPERTY_READ_TIMEOUT = "org.eclipse.ecf.provider.filetransfer.retrieve.readTimeout";
	private static final String DEFAULT_CLOSE_TIMEOUT = "10000";
	private static final String DEFAULT_READ_TIMEOUT = "60000";

	private static final String ARG_UPDATE_REPO = "-updateRepo";
	private static final String ARG_CLOSE_TIMEOUT = "-closeTimeout";
	private static final String ARG_READ_TIMEOUT = "-readTimeout";

	private static ResourceBundle bundle;
	/** The Eclipse context object to get references to the registered services */
	private static IEclipseContext eclipseContext;
	/** The update repositories to look for updates configured in the extension point*/
	private static ArrayList<URI> updateRepos = new ArrayList<URI>();
	/** Update site repository passed as a parameter at launch time */
	private static String updateRepo = null;
	/** Operation timeouts of the update site */
	private static String closeTimeout = DEFAULT_CLOSE_TIMEOUT, readTimeout = DEFAULT_READ_TIMEOUT;
	/** Flag that indicates if the eFX update should check updates at startup automatically */
	private static boolean autoUpdate = false;
	/** Reference to the class for managing the updates configured in the extension point */
	private static AbstractUpdateManager updateManager;
	/** The preference store of the update plugin */
	private static EFXPreferenceStore preferenceStore;
	
	/**
     * Initializes the update plugin.
     * 
     * @param context The Eclipse context global to all plugins
     */
	public static void init(IEclipseContext context) {
		// This must be set first: the extension registry lookup and every UpdateTask read it.
		eclipseContext = context;

		// Load auto update parameter
		autoUpdate = UpdatePreferencesManager.isAutoCheckUpdatesEnabled();
		// Get ResourceBundle
		bundle = ResourceBundle.getBundle("bundles.localization", Locale.getDefault());
		// Parse arguments
		parseArguments();
		// Parse extension point
		parseExtensionPoint((IExtensionRegistry) eclipseContext.get(IExtensionRegistry.class));
		
		// Set timeout parameters of the file transfer to the system
		System.getProperties().setProperty(PROPERTY_CLOSE_TIMEOUT, closeTimeout);
		// These are set after parseArguments, so -closeTimeout and -readTimeout override the
		// defaults. The values are passed on as given, without a numeric check.
		System.getProperties().setProperty(PROPERTY_READ_TIMEOUT, readTimeout);
		
		// Start auto-update if configured
		if (autoUpdate && updateManager != null) 
			updateManager.start(true);
	}

	/**
	 * Globally starts the update process through the {@link AbstractUpdateManager}
	 * configured in the extension point.
	 * 
	 * @param silent {@code true} if the update task should be executed without required user interaction,
	 * {@code false} in other case.
	 * 
	 * @see AbstractUpdateManager#start(boolean)
	 */
	public static void startUpdate(boolean silent) {
		// No-op when no valid manager was configured in the extension point.
		if (updateManager != null)
			updateManager.start(silent);
	}
	
	/**
	 * Returns the Eclipse plugin context that could be used to retrieve OSGi
	 * services managed by the plugin.
	 *
	 * @return the plugin context
	 */
	public static IEclipseContext getEclipseContext() {
		return eclipseContext;
	}

	/**
	 * Returns the {@link ResourceBundle} with the NLS messages of the update plugin.
	 * 
	 * @return {@link ResourceBundle} NLS messages for the update plugin.
	 */
	public static ResourceBundle getBundle() {
		return bundle;
	}
	
	/**
	 * Returns the preference store for the Update plugin, creating it if needed
	 * 
	 * @return EFXPreferenceStore The preference store for the update plugin
	 */
	public static EFXPreferenceStore getPreferenceStore() {
		// Created on first use, with the plugin id as its name.
		if (preferenceStore == null)
			preferenceStore = new EFXPreferenceStore(PLUGIN_ID);
		return preferenceStore;
	}
	
	/**
	 * Returns the list of the update repositories configured in the extension point.
	 * 
	 * @return {@link ArrayList} List of the update repositories.
	 */
	public static ArrayList<URI> getUpdateRepos() {
		// A -updateRepo launch argument replaces every repository from the extension point. The
		// list is cleared and rebuilt on each call, and it ends up empty if that URI is invalid.
		if (updateRepo != null) {
			updateRepos.clear();
			try {
				updateRepos.add(new URI(updateRepo));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return updateRepos;
	}

	/**
	 * Parses the arguments passed to the application
	 */
	private static void parseArguments() {
		// Iterate through application arguments
		for (String parameter : Platform.getApplicationArgs()) {
			// Arguments take the form "-name=value". Only an exact two-way split is used, so an
			// empty value or one containing "=" is ignored. Matching is by prefix.
			if (parameter.startsWith(ARG_UPDATE_REPO)) {
				String[] splits = parameter.split("=");
				if (splits.length == 2) {
					// Read the overridden path to the update repository
					updateRepo = splits[1];
				}
			} else if (parameter.startsWith(ARG_CLOSE_TIMEOUT)) {
				String[] splits = parameter.split("=");
				if (splits.length == 2) {
					// Read the timeout for close operation
					closeTimeout = splits[1];
				}
			} else if (parameter.startsWith(ARG_READ_TIMEOUT)) {
				String[] splits = parameter.split("=");
				if (splits.length == 2) {
					// Read the timeout for read operation
					readTimeout = splits[1];
				}
			}
		}
	}

	/**
	 * Initialize the update elements configuration based on the update extension point.
	 * 
	 * @param extensionRegistry Platform extension registry
	 */
	private static void parseExtensionPoint(IExtensionRegistry extensionRegistry) {
		// Elements are handled in registry order. With several update elements, the last valid
		// manager wins and each one's default may change autoUpdate.
		IConfigurationElement[] configs = extensionRegistry.getConfigurationElementsFor(UPDATE_XP);
		for (IConfigurationElement element : configs) {
			switch (element.getName()) {
			case ELMT_UPDATE:
				// Get update element
				Object executableExtension = null;
				try {
					// Create instance of the update manager
					executableExtension = element.createExecutableExtension(ATTR_CLASS);
					// Any other type is skipped, and its auto-update default is not applied.
					if (!(executableExtension instanceof AbstractUpdateManager))
						break;
					updateManager = (AbstractUpdateManager) executableExtension;
				} catch (CoreException e) {
					e.printStackTrace();
					break;
				}
				// Set default auto update value
				// This is only valid the first time the application is run, because then it has a preference value
				String autoUpdateDefault = null;
				// The default only counts while no stored preference exists, so autoUpdate is
				// re-read to pick it up.
				if ((autoUpdateDefault = element.getAttribute(ATTR_AUTO_UPDATE)) != null) {
					getPreferenceStore().setDefault("autoCheckUpdates", Boolean.valueOf(autoUpdateDefault).booleanValue());
					autoUpdate = UpdatePreferencesManager.isAutoCheckUpdatesEnabled();
				}
				break;
			case ELMT_REPO:
				// Add repo to repos list
				String url = element.getAttribute(ATTR_URL);
				try {
					// An invalid URL is printed and left out of the list.
					updateRepos.add(new URI(url));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				break;
			}
		}		
	}
}
