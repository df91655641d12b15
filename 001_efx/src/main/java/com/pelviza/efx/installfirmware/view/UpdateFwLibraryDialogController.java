package com.pelviza.efx.installfirmware.view;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.installfirmware.utils.ImagesBundle;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * This class controls the 'Update firmware library' dialog of 'Install Firmware' wizard.
 */
public class UpdateFwLibraryDialogController {
	// Constants.
	private static final String DIALOG_LAYOUT_FXML = "/com/pelviza/efx/installfirmware/view/UpdateFwLibraryDialogLayout.fxml"; //$NON-NLS-1$
	/**
	 * Returned by getLocalFilePath in place of a path when the remote option is selected, so
	 * callers must check for this value before treating the result as a file.
	 */
	private static final String REMOTE_LOCATION = "REMOTE"; //$NON-NLS-1$
	private static final String EXTENSION_ZIP = "*.zip"; //$NON-NLS-1$

	// Variables.
	@FXML private Button okButton;
	@FXML private Button cancelButton;
	@FXML private Button browseButton;

	@FXML private RadioButton installRemoteRadio;
	@FXML private TextField localFwPathTextField;

	@FXML private Label errorLabel;

	private boolean result;
	private Stage stage;

	/**
	 * Class constructor. Creates the dialog stage.
	 * 
	 * @param stage The window that opens this dialog.
	 */
	public UpdateFwLibraryDialogController(Stage stage) {
		// createStage loads the FXML with this instance as controller, so the @FXML fields are
		// injected and initialize() runs before the constructor returns.
		createStage(stage);
	}

	/**
	 * Initializes the dialog UI once the FXML layout has been loaded.
	 */
	@FXML
	public void initialize() {
		cancelButton.setCancelButton(true);
		okButton.setDefaultButton(true);
		// OK is enabled only while the error label is empty; validateDialog passes an empty string
		// to clear an error.
		okButton.disableProperty().bind(errorLabel.textProperty().isEmpty().not());

		// Disable UI elements when selecting install firmware remotely.
		browseButton.disableProperty().bind(installRemoteRadio.selectedProperty());
		localFwPathTextField.disableProperty().bind(installRemoteRadio.selectedProperty());
	}

	/**
	 * Called when the cancel button is pressed.
	 */
	@FXML
	private void cancelPressed() {
		result = false;
		stage.close();
	}

	/**
	 * Called when the OK button is pressed.
	 */
	@FXML
	private void okPressed() {
		result = true;
		stage.close();
	}

	/**
	 * Called when the browse button is pressed.
	 */
	@FXML
	private void browsePressed() {
		// Create a file chooser for selecting the firmware file.
		FileChooser chooser = new FileChooser();
		chooser.setTitle(InstallFirmwareActivator.getBundle().getString("library_update.select_firmware_file"));
		chooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(InstallFirmwareActivator.getBundle().getString("library_update.filter_zip"), EXTENSION_ZIP)
				);

		// Returns null when the user cancels the chooser; the text field keeps its previous value,
		// and validation still runs.
		File file = chooser.showOpenDialog(stage.getScene().getWindow());
		if (file != null)
			localFwPathTextField.setText(file.getAbsolutePath());
		
		// Validate dialog information.
	    validateDialog();
	}

	/**
	 * Returns whether the user has selected to install firmware from remote parties.
	 * 
	 * @return {@code true} if the user has selected to install firmware from remote parties, {@code false} otherwise.
	 */
	public boolean isRemoteLocationSelected() {
		return installRemoteRadio.isSelected();
	}

	/**
	 * Gets the firmware file path that was entered in the local path text field.
	 * 
	 * @return The firmware file path or {@code REMOTE} if the firmware must be installed through remote parties.
	 */
	public String getLocalFilePath() {
		if (isRemoteLocationSelected())
			return REMOTE_LOCATION;

		return localFwPathTextField.getText();
	}

	/**
	 * Sets the error message of the dialog.
	 * 
	 * @param message The error message to set.
	 */
	private void setErrorMessage(String message) {
		// The label update is deferred to a later pulse, so the OK button's state does not change
		// until the current event has finished.
		Platform.runLater(() -> {
			errorLabel.setText(message);
		});
	}

	/**
	 * Validates entered dialog information and displays an error to inform the user if any.
	 */
	@FXML
	private void validateDialog() {
		// A remote install needs no local file, so any earlier path error is cleared.
		if (isRemoteLocationSelected()) {
			setErrorMessage("");
			return;
		}

		String text = localFwPathTextField.getText();
		if (text == null || text.isEmpty()) {
			setErrorMessage(InstallFirmwareActivator.getBundle().getString("library_update.error.file_unspecified"));
			return;
		}

		// Rejects missing paths and directories; the zip extension is not checked here, because
		// the chooser filter applies only when browsing.
		if (!new File(text).isFile()) {
			setErrorMessage(MessageFormat.format(InstallFirmwareActivator.getBundle().getString("library_update.error.not_an_existing_file"), text));
			return;
		}

		setErrorMessage("");
	}

	/**
	 * Shows this dialog to the user.
	 * 
	 * @return {@code true} if the user clicked 'OK' in the dialog and everything was correct, {@code false} otherwise.
	 */
	public boolean show() {
		stage.showAndWait();

		// Only okPressed sets this to true; closing the window from its frame leaves it unchanged.
		return result;
	}

	/**
	 * Creates the Update firmware library dialog stage.
	 * 
	 * @param stage The window that opens this dialog.
	 */
	private void createStage(Stage stage) {
		// The stage is built only once per controller.
		if (this.stage != null)
			return;

		FXMLLoader loader = new FXMLLoader(getClass().getResource(DIALOG_LAYOUT_FXML));

		try {
			loader.setResources(InstallFirmwareActivator.getBundle());
			loader.setController(this);

			BorderPane content = (BorderPane)loader.load();
			Scene scene = new Scene(content);

			this.stage = new Stage();
			this.stage.setTitle(InstallFirmwareActivator.getBundle().getString("library_update.dialog_title"));
			// WINDOW_MODAL blocks input only to the owner window, not to other application
			// windows.
			this.stage.initModality(Modality.WINDOW_MODAL);
			this.stage.initOwner(stage);
			this.stage.setScene(scene);
			this.stage.setResizable(false);
		} catch(IOException e) {
			e.printStackTrace();
		}

		// Add Update firmware library icon.
		Image icon = ImagesBundle.getImage("resources/graphics/images/icon_fw_update_library.png");
		if (icon != null)
			this.stage.getIcons().add(icon);
	}

	/**
	 * Closes this controller.
	 */
	protected void close() {
		stage.close();
	}
}
