package com.pelviza.efx.update.handler;

import com.pelviza.efx.update.UpdateActivator;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that starts an update check for the application.
 */
public class CheckUpdatesHandler {

	/**
	 * Runs whenever the command bound to this handler is invoked.
	 */
	@Execute
	public void execute() {
		// The false argument is passed as it stands; the startup check elsewhere may differ.
		UpdateActivator.startUpdate(false);
	}
}
