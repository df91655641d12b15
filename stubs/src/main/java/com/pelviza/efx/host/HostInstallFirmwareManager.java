/*
 * Host stand-in: the product's install-firmware manager, contributed by the host's plugin.xml.
 * Progress, messages and errors go to the host's status line and log (HostProcessListener);
 * questions and information are alerts; the templates are the host's firmware library.
 */
package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.AbstractInstallFirmwareManager;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.util.ArrayList;

import javafx.stage.Stage;

public class HostInstallFirmwareManager extends AbstractInstallFirmwareManager implements HostProcessListener {

	@Override
	public String processName() {
		return "Firmware library update";
	}

	@Override
	public void downloadFirmware() {
		Host.status("Downloading firmware...");
	}

	@Override
	public void checkRemoteServerStarted() {
		Host.status("Checking the firmware server...");
	}

	@Override
	public ArrayList<XBeeFirmware> loadXBeeFirmware(String filePath, boolean loadFromServer) {
		ArrayList<XBeeFirmware> loaded = Host.loadTemplates(new File(filePath));
		synchronized (Host.getTemplates()) {
			Host.getTemplates().clear();
			Host.getTemplates().addAll(loaded);
		}
		return loaded;
	}

	@Override
	public void installStarted() {
		Host.status("Installing firmware...");
	}

	@Override
	public boolean getUseRegulatoryFirmwarePreference() {
		return Boolean.getBoolean(Host.PROPERTY_REGULATORY_FIRMWARE);
	}

	@Override
	public void showInfo(String title, String message) {
		Host.inform(title, message);
	}

	@Override
	public boolean showQuestion(String title, String question) {
		return Host.ask(title, question);
	}

	@Override
	public void addXBeeFirmwareTemplate(XBeeFirmware notLoaded) {
		Host.addTemplate(notLoaded);
	}

	@Override
	public Stage getOwnerStage() {
		return getStage();
	}
}
