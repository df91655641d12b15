/*
 * Supplies the default for the startup update-check preference, which the preferences runtime
 * requests through initializeDefaultPreferences.
 */
package com.pelviza.efx.update.preferences;

import com.pelviza.efx.update.UpdateActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Class used to initialize default preference values.
 */
public class UpdatePreferencesInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Only the default layer is set, so a value the user has stored still takes precedence
		// over it.
		UpdateActivator.getPreferenceStore().setDefault(PreferenceConstants.PREF_UPDATE_AUTO_CHECK, PreferenceConstants.DEFAULT_UPDATE_AUTO_CHECK);
	}
}
