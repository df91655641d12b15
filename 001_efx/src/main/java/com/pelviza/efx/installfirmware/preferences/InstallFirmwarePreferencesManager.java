package com.pelviza.efx.installfirmware.preferences;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;

/**
 * Class used to check and set preference values.
 * 
 *
 */
public class InstallFirmwarePreferencesManager {

	/**
	 * Obtains whether the automatic download must be enabled.
	 * 
	 * @return {@code True} if auto download is enabled, {@code false} otherwise.
	 */
	public static boolean isAutoDownloadEnabled() {
		// Returns the stored value, or the default registered by the initializer when no value has
		// been set.
		return InstallFirmwareActivator.getPreferenceStore().getBoolean(PreferenceConstants.PREF_AUTO_DOWNLOAD_FW);
	}
	
	/**
	 * Change auto download preference value.
	 * 
	 * @param enable {@code True} to enable the auto download, {@code false} otherwise.
	 */
	public static void enableAutoDownload(boolean enable) {
		InstallFirmwareActivator.getPreferenceStore().setBoolean(PreferenceConstants.PREF_AUTO_DOWNLOAD_FW, enable);
	}
	
	/**
	 * Obtains the default auto download preference value.
	 * 
	 * @return The default auto download preference value.
	 */
	public static boolean getDefaultAutoDownloadEnabled() {
		// Reads only the registered default and ignores any value the user has set.
		return InstallFirmwareActivator.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_AUTO_DOWNLOAD_FW);
	}
}
