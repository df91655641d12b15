/*
 * Ties one checkbox to the auto-download setting held by InstallFirmwarePreferencesManager.
 * loadSettings copies the stored value into the checkbox, restoreDefaults puts the default there,
 * and applySettings writes the checkbox back to storage. A change listener marks the page dirty,
 * and validation reports the page valid.
 */
package com.pelviza.efx.installfirmware.view.preferences;

import com.pelviza.efx.installfirmware.preferences.InstallFirmwarePreferencesManager;
import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

/**
 * Controller class for the Install Firmware preferences page.
 */
public class InstallFirmwarePreferencesPageController extends AbstractPreferencesPageController {
	// Variables.
	@FXML private CheckBox autoDownloadFirmwareCheckBox;
	
	/**
	 * Initializes the page UI.
	 */
	@FXML
	public void initialize() {
		// Fires only when the value really changes, so loadSettings or restoreDefaults mark the
		// page dirty only if they flip the box.
		autoDownloadFirmwareCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		autoDownloadFirmwareCheckBox.setSelected(InstallFirmwarePreferencesManager.isAutoDownloadEnabled());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		InstallFirmwarePreferencesManager.enableAutoDownload(autoDownloadFirmwareCheckBox.isSelected());
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Changes only the checkbox; storage keeps the old value until applySettings runs.
		autoDownloadFirmwareCheckBox.setSelected(InstallFirmwarePreferencesManager.getDefaultAutoDownloadEnabled());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// A single checkbox has no invalid state, so any error is cleared before marking the page
		// valid.
		setError(null);
		
		setPageValid(true);
	}
}
