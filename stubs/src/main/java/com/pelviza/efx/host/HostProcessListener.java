/*
 * Host stand-in: how the product's firmware managers report a process, to the host's status line
 * and log.
 */
package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.listeners.IGeneralProcessListener;

interface HostProcessListener extends IGeneralProcessListener {

	/**
	 * @return The name of the process, as the status line shows it.
	 */
	String processName();

	@Override
	default void processStarted() {
		Host.status(processName() + " started.");
	}

	@Override
	default void updateProgress(int work) {
		Host.status(processName() + ": " + work + "%");
	}

	@Override
	default void updateTitle(String title) {
		Host.status(title);
	}

	@Override
	default void updateMessage(String message) {
		Host.status(message);
	}

	@Override
	default void processFinished() {
		Host.status(processName() + " finished.");
	}

	@Override
	default void updateError(String title, String message) {
		Host.error(title, message);
	}
}
