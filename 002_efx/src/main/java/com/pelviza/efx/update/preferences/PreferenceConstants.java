package com.pelviza.efx.update.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * The stored key; renaming it orphans values users already saved.
	 */
	public static final String PREF_UPDATE_AUTO_CHECK = "autoCheckUpdates"; //$NON-NLS-1$
	
	/**
	 * Checks stay on until a user clears the option.
	 */
	public static final boolean DEFAULT_UPDATE_AUTO_CHECK = true;
}
