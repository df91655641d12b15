package com.pelviza.efx.update.preferences;

import com.pelviza.efx.update.UpdateActivator;

/**
 * Class to manage update preferences.
 */
public class UpdatePreferencesManager {

	/**
	 * Returns whether or not automatic checking for application updates is enabled on application startup.
	 * 
	 * @return {@code true} if the automatic checking for updates is enabled, {@code false} otherwise.
	 */
	public static boolean isAutoCheckUpdatesEnabled() {
		// Returns the saved value, or the registered default when none was saved.
		return UpdateActivator.getPreferenceStore().getBoolean(PreferenceConstants.PREF_UPDATE_AUTO_CHECK);
	}

	/**
	 * Sets the automatic checking for application updates on application startup. Setting {@code true} will enable the
	 * automatic checking while {@code false} will disable it.
	 * 
	 * @param enable {@code true} to enable the automatic checking for updates, {@code false} to disable it.
	 */
	public static void enableAutoCheckUpdates(boolean enable) {
		// Takes effect only on the next read; nothing here triggers a check.
		UpdateActivator.getPreferenceStore().setBoolean(PreferenceConstants.PREF_UPDATE_AUTO_CHECK, enable);
	}
	
	/**
	 * Returns the default automatic check for updates configuration property for the application.
	 * 
	 * @return {@code true} if the default value for the automatic checking for updates is enabled, {@code false}
	 *         otherwise.
	 */
	public static boolean getDefaultAutoCheckUpdatesEnabled() {
		// Ignores the user's saved value, so the defaults button can show it without overwriting
		// the saved setting.
		return UpdateActivator.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_UPDATE_AUTO_CHECK);
	}

}
