package com.pelviza.efx.installfirmware.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;

/**
 * Class to hold the software loaded from the file that contains it.
 *
 */
public class LoadedSoftware {

	
	private ArrayList<XBeeFirmware> loadedFirmware;

	
	private ArrayList<String> loadedBootloaders;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	/**
	 * Class constructor. Instantiates a new <code>LoadedSoftware</code> object with
	 * empty lists of firmware and bootloaders.
	 */
	public LoadedSoftware() {
		// Both lists start empty rather than null, so the getters are usable before any load fills
		// them.
		loadedFirmware = new ArrayList<XBeeFirmware>();
		loadedBootloaders = new ArrayList<String>();
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	/**
	 * Returns the loaded firmware.
	 * 
	 * @return Loaded firmware.
	 *
	 * @see ArrayList
	 * @see XBeeFirmware
	 */
	public ArrayList<XBeeFirmware> getLoadedFirmware() {
		// Returns the live list, not a copy, so changes made by callers change this object.
		return loadedFirmware;
	}
	
	/**
	 * Returns the loaded bootloaders.
	 * 
	 * @return Loaded bootloaders.
	 * 
	 * @see ArrayList
	 */
	public ArrayList<String> getLoadedBootloaders() {
		return loadedBootloaders;
	}
	
	/**
	 * Sets the given XBee firmware as the loaded XBee firmware of this object.
	 * 
	 * @param firmware XBee firmware to set as the loaded one.
	 * @see XBeeFirmware
	 */
	public void setLoadedFirmware(ArrayList<XBeeFirmware> firmware) {
		// Replaces the list reference. After a null argument, getLoadedFirmware returns null.
		loadedFirmware = firmware;
	}
	/**
	 * Sets the given list of bootloaders as the loaded ones.
	 * 
	 * @param bootloaders List of bootloaders to set.
	 * 
	 * @see ArrayList
	 */
	public void setLoadedBootloaders(ArrayList<String> bootloaders) {
		// Replaces the list reference. After a null argument, getLoadedBootloaders returns null.
		loadedBootloaders = bootloaders;
	}

}
