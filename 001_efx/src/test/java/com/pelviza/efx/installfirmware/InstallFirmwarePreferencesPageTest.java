/*
 * Checks the firmware library preferences page: its auto-download box starts unchecked, the
 * defaults button checks it, and apply stores the value in both the page's manager and the
 * plug-in's preference store under "autoDownloadFw".
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.installfirmware.preferences.InstallFirmwarePreferencesManager;
import com.pelviza.efx.preferences.EFXPreferenceStore;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class InstallFirmwarePreferencesPageTest {

	@Test
	void autoDownloadIsLoadedRestoredToItsDefaultAndApplied() throws Exception {
		TestHost.start(false, false);
		menu("Preferences...");
		Stage dialog = TestHost.window("Preferences");
		CheckBox autoDownload = node(dialog, "autoDownloadFirmwareCheckBox");
		assertFalse(onFx(autoDownload::isSelected));

		// The defaults button shows the page's defaults, so a checked box means the default is
		// true.
		fx(((Button) node(dialog, "defaultsButton"))::fire);
		assertTrue(onFx(autoDownload::isSelected));
		fx(((Button) node(dialog, "applyButton"))::fire);

		assertTrue(InstallFirmwarePreferencesManager.isAutoDownloadEnabled());
		// A new store for the same plug-in id reads the stored value back from the user
		// preferences node.
		assertTrue(new EFXPreferenceStore(InstallFirmwareActivator.PLUGIN_ID).getBoolean("autoDownloadFw"));
	}
}
