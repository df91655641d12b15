package com.pelviza.efx.preferences;

import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Preference store of a plug-in.
 * <p>
 * Values are kept across runs in the user preferences node named by the plug-in id; defaults are
 * kept in memory, set by the plug-in's preference initializer or extension point.
 */
public class EFXPreferenceStore {

	private final Preferences node;
	private final HashMap<String, Boolean> defaults = new HashMap<String, Boolean>();

	/**
	 * Creates the preference store of the given plug-in.
	 * 
	 * @param pluginId The plug-in id.
	 */
	public EFXPreferenceStore(String pluginId) {
		node = Preferences.userRoot().node(pluginId);
	}

	/**
	 * Sets the default value of the given preference.
	 */
	public void setDefault(String key, boolean value) {
		defaults.put(key, value);
	}

	/**
	 * Returns the stored value of the given preference, or its default if none was stored.
	 */
	public boolean getBoolean(String key) {
		return node.getBoolean(key, getDefaultBoolean(key));
	}

	/**
	 * Stores the value of the given preference.
	 */
	public void setBoolean(String key, boolean value) {
		node.putBoolean(key, value);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the default value of the given preference, {@code false} if it has none.
	 */
	public boolean getDefaultBoolean(String key) {
		return defaults.getOrDefault(key, false);
	}
}
