package com.pelviza.efx.installfirmware.handler;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler to the Install XBee firmware Force Updates command.
 * 
 *
 */
public class ForceUpdatesHandler {

	/**
	 * Invoked by the e4 framework when the Force Updates command runs.
	 */
	@Execute
	public void execute() {
		InstallFirmwareActivator.startForceUpdates(false);
	}
}
