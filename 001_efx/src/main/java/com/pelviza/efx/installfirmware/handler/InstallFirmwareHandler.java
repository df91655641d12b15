package com.pelviza.efx.installfirmware.handler;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler to the Install XBee firmware command.
 * 
 *
 */
public class InstallFirmwareHandler {

	/**
	 * Invoked by the e4 framework when the Install XBee firmware command runs.
	 */
	@Execute
	public void execute() {
		InstallFirmwareActivator.startInstallation(false, false, false, false);
	}
}
