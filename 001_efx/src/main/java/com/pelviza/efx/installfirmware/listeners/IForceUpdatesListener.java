package com.pelviza.efx.installfirmware.listeners;

import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;

/**
 * Listener for force updates process.
 * 
 *
 */
public interface IForceUpdatesListener extends IGeneralProcessListener {

	/**
	 * Return the product version in string format.
	 * 
	 * @return The product version.
	 */
	public String getProductVersion();

	/**
	 * Display a message to the user.
	 * 
	 * @param title The message title.
	 * @param message The message to display to the user.
	 */
	public void showInfo(String title, String message);

	/**
	 * Remove XBee firmware from the list of loaded firmware.
	 * 
	 * @param fw The XBee firmware to remove.
	 */
	public void removeXBeeFirmwareTemplate(XBeeFirmware fw);

	/**
	 * Add the provided XBee firmware to the loaded firmware (if not already loaded).
	 * 
	 * @param notLoaded The XBee firmware to add.
	 */
	public void addXBeeFirmwareTemplate(XBeeFirmware notLoaded);

	/**
	 * Check if the provided firmware path is already installed in local disk.
	 * 
	 * @param firmwarePath The path to locate firmware.
	 * @return {@code true} if the firmware is already installed, {@code false} otherwise.
	 */
	public boolean isFirmwareInstalled(String firmwarePath);

	/**
	 * Load and return the array list of XBee firmware.
	 * 
	 * @return The array list of XBee firmware.
	 * 
	 * @see ArrayList
	 * @see XBeeFirmware
	 */
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates();

	/**
	 * Compare two specified versions.
	 * 
	 * @param appVersion Current version.
	 * @param version2 Version to compare with the current one.
	 * @return If returns 1, then the provided version is greater than the current
	 *         version. If returns 0, then both versions are equal.
	 */
	public int compareVersions(String appVersion, String version2);
}
