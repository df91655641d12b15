/*
 * Registers the default for the automatic firmware download preference, so reading it from the
 * activator's preference store yields true until a value is saved.
 */
package com.pelviza.efx.installfirmware.preferences;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Class used to initialize default preference values.
 *
 * @see AbstractPreferenceInitializer
 */
public class InstallFirmwarePreferencesInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		// This sets only the default layer, so a saved user value still wins, and
		// getDefaultAutoDownloadEnabled returns this same default.
		InstallFirmwareActivator.getPreferenceStore().setDefault(PreferenceConstants.PREF_AUTO_DOWNLOAD_FW, PreferenceConstants.DEFAULT_AUTO_DOWNLOAD_FW);
	}

}
