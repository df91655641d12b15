package com.pelviza.efx.preferences.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Base class of the controllers of the pages shown in the 'Preferences' dialog.
 */
public abstract class AbstractPreferencesPageController {

	/** Whether the page holds changes that are not applied yet. */
	protected final BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);
	/** Whether the page's settings can be applied. */
	protected final BooleanProperty pageValidProperty = new SimpleBooleanProperty(true);

	private PreferencesDialogController dialogController;

	/**
	 * Loads the stored settings into the page.
	 */
	protected abstract void loadSettings();

	/**
	 * Stores the settings of the page.
	 */
	protected abstract void applySettings();

	/**
	 * Shows the default settings in the page.
	 */
	protected abstract void restoreDefaults();

	/**
	 * Validates the page, setting its error and its valid state.
	 */
	protected abstract void validatePage();

	/**
	 * Sets the dialog that shows this page.
	 */
	public void setPreferencesDialogcontroller(PreferencesDialogController dialogController) {
		this.dialogController = dialogController;
	}

	public void setDirty(boolean dirty) {
		dirtyProperty.set(dirty);
	}

	public void setPageValid(boolean valid) {
		pageValidProperty.set(valid);
	}

	/**
	 * Shows the given error in the dialog, or hides it if {@code null}.
	 */
	public void setError(String error) {
		if (dialogController != null)
			dialogController.setError(error);
	}

	/**
	 * Drops the changes that are not applied, showing the stored settings again.
	 */
	public void resetUnsavedChanges() {
		loadSettings();
		setDirty(false);
	}
}
