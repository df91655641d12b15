/*
 * Binds a check box on the update preferences page to the stored auto-check setting: it loads the
 * stored value, marks the page dirty on any toggle, writes the selection back on apply, and resets
 * it to the default on restore.
 */
package com.pelviza.efx.update.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.efx.update.preferences.UpdatePreferencesManager;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

/**
 * Controller class for the update preferences page.
 * 
 */
public class UpdatePreferencesPageController extends AbstractPreferencesPageController {

	// Variables.
	@FXML
	private CheckBox autoCheckUpdatesCheckBox;

	@FXML
	public void initialize() {
		// Assign change listeners to controls.
		this.autoCheckUpdatesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Programmatic changes from loadSettings or restoreDefaults also fire this whenever
			// they alter the selection.
			setDirty(true);
		});
	}

	@Override
	protected void loadSettings() {
		this.autoCheckUpdatesCheckBox.setSelected(UpdatePreferencesManager.isAutoCheckUpdatesEnabled());
	}

	@Override
	protected void applySettings() {
		UpdatePreferencesManager.enableAutoCheckUpdates(autoCheckUpdatesCheckBox.isSelected());
	}

	@Override
	protected void restoreDefaults() {
		this.autoCheckUpdatesCheckBox.setSelected(UpdatePreferencesManager.getDefaultAutoCheckUpdatesEnabled());
	}

	@Override
	protected void validatePage() {
		// Set no errors as there is nothing to validate.
		setError(null);
		setPageValid(true);
	}

}
