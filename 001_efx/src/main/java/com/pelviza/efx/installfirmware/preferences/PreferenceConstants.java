package com.pelviza.efx.installfirmware.preferences;

/**
 * Class used for define some preference constants.
 */
public class PreferenceConstants {

	/** Preference constant for auto download firmware */
	public static final String PREF_AUTO_DOWNLOAD_FW = "autoDownloadFw";

	/** By default, always download firmware automatically */
	public static final boolean DEFAULT_AUTO_DOWNLOAD_FW = true;
}
