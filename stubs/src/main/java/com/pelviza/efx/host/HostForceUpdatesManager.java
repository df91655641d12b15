/*
 * Host stand-in: the product's force-updates manager, contributed by the host's plugin.xml.
 * Progress, messages and errors go to the host's status line and log (HostProcessListener);
 * information is an alert; the templates are the host's firmware library.
 */
package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.AbstractForceUpdatesManager;
import com.pelviza.efx.uicomponents.utils.VersionUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.util.ArrayList;

public class HostForceUpdatesManager extends AbstractForceUpdatesManager implements HostProcessListener {

	@Override
	public String processName() {
		return "Force updates";
	}

	@Override
	public String getProductVersion() {
		return Host.getProductVersion();
	}

	@Override
	public void showInfo(String title, String message) {
		Host.inform(title, message);
	}

	@Override
	public void removeXBeeFirmwareTemplate(XBeeFirmware fw) {
		Host.getTemplates().remove(fw);
	}

	@Override
	public void addXBeeFirmwareTemplate(XBeeFirmware notLoaded) {
		Host.addTemplate(notLoaded);
	}

	@Override
	public boolean isFirmwareInstalled(String firmwarePath) {
		return new File(Host.getFirmwareFolder(), firmwarePath).isFile();
	}

	@Override
	public ArrayList<XBeeFirmware> getXBeeFirmwareTemplates() {
		synchronized (Host.getTemplates()) {
			return new ArrayList<XBeeFirmware>(Host.getTemplates());
		}
	}

	@Override
	public int compareVersions(String appVersion, String version2) {
		return VersionUtils.compareVersions(appVersion, version2);
	}
}
