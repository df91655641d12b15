package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.listeners.IInstallFirmwareListener;
import com.pelviza.efx.installfirmware.models.LoadedSoftware;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public abstract class AbstractInstallFirmwareManager extends AbstractManager implements IInstallFirmwareListener {

	protected boolean automatic;
	protected boolean onlyInstallAlreadyDownloaded;
	
	protected LoadedSoftware loadedSoftware = new LoadedSoftware();
	
	protected AbstractInstallFirmwareManager() {
		super();
		
		service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				// Runs on every restart and reads automatic, onlyInstallAlreadyDownloaded and lock
				// at that point. Set them before start() for them to take effect.
				return new InstallFirmwareTask(automatic, onlyInstallAlreadyDownloaded, AbstractInstallFirmwareManager.this, lock);
			}
		};
	}
		
	
	/**
	 * Returns the value of the automatic attribute.
	 * 
	 * @return {@code true} if this is an automatic check, {@code false} 
	 * 			otherwise.
	 * 
	 */
	public boolean getAutomatic() {
		return automatic;
	}
	
	/**
	 * Sets the automatic value.
	 * 
	 * @param automatic Must be {@code true} if this is an automatic download process.
	 * 
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}
	
	/**
	 * Returns the value of the onlyInstallAlreadyDownloaded attribute.
	 * 
	 * @return {@code true} if this process should download and install 
	 * 			pending local files, {@code false} if it should check the 
	 * 			server for new updates.
	 * 
	 */
	public boolean getOnlyInstallAlreadyDownloaded() {
		return onlyInstallAlreadyDownloaded;
	}
	
	/**
	 * Sets the onlyInstallAlreadyDownloaded value.
	 * 
	 * @param onlyInstallAlreadyDownloaded Must be {@code true} if this 
	 * 			process should download and install pending local files, {@code false} 
	 * 			if it should check the server for new updates.
	 * 
	 */
	public void setOnlyInstallAlreadyDownloaded(boolean onlyInstallAlreadyDownloaded) {
		this.onlyInstallAlreadyDownloaded = onlyInstallAlreadyDownloaded;
	}

	public LoadedSoftware getLoadedSoftware() {
		return loadedSoftware;
	}

	/**
	 * A null or empty argument replaces the current value, which is how it gets cleared. Otherwise
	 * its firmware and bootloaders are appended to the current lists. Earlier entries are kept and
	 * duplicates are not removed.
	 */
	@Override
	public void setLoadedSoftware(LoadedSoftware loadedSoftware) {
		// First check new loaded software.
		if (loadedSoftware == null || (loadedSoftware.getLoadedBootloaders().isEmpty() && loadedSoftware.getLoadedFirmware().isEmpty())) {
			this.loadedSoftware = loadedSoftware;
		} else {
			this.loadedSoftware.getLoadedFirmware().addAll(loadedSoftware.getLoadedFirmware());
			this.loadedSoftware.getLoadedBootloaders().addAll(loadedSoftware.getLoadedBootloaders());
		}
	}
	
}
