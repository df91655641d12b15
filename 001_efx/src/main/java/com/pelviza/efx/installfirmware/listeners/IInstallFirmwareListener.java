package com.pelviza.efx.installfirmware.listeners;

import com.pelviza.efx.installfirmware.models.LoadedSoftware;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.util.ArrayList;

import javafx.stage.Stage;

/**
 * Listener for installing firmware process.
 * 
 *
 */
public interface IInstallFirmwareListener extends IGeneralProcessListener {
	
	/**
	 * Download the available remote server firmware.
	 */
	public void downloadFirmware();
	
	/**
	 * Check whether the remote server has started.
	 */
	public void checkRemoteServerStarted();
	
	/**
	 * Loads the software that was specified.
	 * 
	 * @param filePath Path of the loaded firmware.
	 * @param loadFromServer Whether is it loaded from server or locally.
	 * @return The loaded XBee firmware. 
	 */
	public ArrayList<XBeeFirmware> loadXBeeFirmware(String filePath, boolean loadFromServer);
	
	/**
	 * Notifies that the flash has started.
	 */
	public void installStarted();
	
	/**
	 * Gets whether regulatory firmware should be loaded.
	 * 
	 * @return <code>True</code> if regulatory saved in preferences, <code>false</code> otherwise.
	 */
	public boolean getUseRegulatoryFirmwarePreference();
	
	/**
	 * Used when the load firmware task has completed.
	 * 
	 * @param lsw The loaded software.
	 */
	public void setLoadedSoftware(LoadedSoftware lsw);
	
	/**
	 * Display a message to the user.
	 * 
	 * @param title The message title.
	 * @param message The message to display to the user.
	 */
	public void showInfo(String title, String message);
	
	/**
	 * Display a question to the user, providing 'Yes' or 'No' options.
	 * 
	 * @param title The question title.
	 * @param question The question to display to the user.
	 * @return <code>true</code> if the user pressed the 'Yes' button,
	 * <code>false</code> if the user pressed the 'No' button.
	 */
	public boolean showQuestion(String title, String question);
	
	/**
	 * Add the provided XBee firmware to the loaded firmware (if not already loaded).
	 * 
	 * @param notLoaded The XBee firmware to add.
	 */
	public void addXBeeFirmwareTemplate(XBeeFirmware notLoaded);
	
	/**
	 * Gets the handle of the owner window.
	 * 
	 * @return The handle or null if it is not possible to provide it.
	 */
	public Stage getOwnerStage();
}
