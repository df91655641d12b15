/*
 * Host stand-in: the product's update manager, contributed by the host's plugin.xml. Progress,
 * messages and errors go to the host's status line and log; questions are alerts.
 */
package com.pelviza.efx.host;

import com.pelviza.efx.update.AbstractUpdateManager;

public class HostUpdateManager extends AbstractUpdateManager {

	@Override
	public void checkUpdatesStarted() {
		Host.status("Checking for updates...");
	}

	@Override
	public void updatesAvailable(boolean available, String version) {
		Host.status(available ? "Version " + version + " is available." : "No updates available.");
	}

	@Override
	public boolean shouldUpdate(String title, String message) {
		return Host.ask(title, message);
	}

	@Override
	public void updateStarted() {
		Host.status("Installing the update...");
	}

	@Override
	public void updateProgress(int progress) {
		Host.status("Installing the update: " + progress + "%");
	}

	@Override
	public boolean shouldRestart(String title, String message) {
		return Host.ask(title, message);
	}

	@Override
	public void updateFinished() {
		Host.status("Update check finished.");
	}

	@Override
	public void updateError(String title, String message) {
		Host.error(title, message);
	}
}
