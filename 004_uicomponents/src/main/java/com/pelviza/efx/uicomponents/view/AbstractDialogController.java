package com.pelviza.efx.uicomponents.view;

import com.pelviza.efx.uicomponents.models.DialogMessageType;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public abstract class AbstractDialogController {

	// Private final attributes
	private static final String DIALOG_LAYOUT_FXML = "/com/pelviza/efx/uicomponents/view/AbstractDialogLayout.fxml";

	// Protected static attributes.
	protected static int MIN_WIDTH = 400;
	/**
	 * Copied into the instance fields when an instance is created, so changing these affects only
	 * dialogs constructed afterwards.
	 */
	protected static int MIN_HEIGHT = 500;
	protected static int PREF_WIDTH = 500;
	protected static int PREF_HEIGHT = 630;

	// FXML controls
	@FXML protected Button okButton;
	@FXML protected Button cancelButton;
	@FXML private AnchorPane containerPane;
	@FXML private Label titleLabel;
	@FXML private Label descriptionLabel;
	@FXML private ImageView headerImage;

	private String title = null;
	private String description = null;
	private String fxmlFile = null;

	private boolean resizable = true;

	private DialogMessageType msgType = DialogMessageType.INFO;

	// Protected attributes
	protected Stage stage;

	protected int minWidth = MIN_WIDTH;
	protected int minHeight = MIN_HEIGHT;
	protected int prefWidth = PREF_WIDTH;
	protected int prefHeight = PREF_HEIGHT;

	private ResourceBundle resourceBundle;

	/**
	 * Creates a new {@code AbstractDialogController} based on the given
	 * parameters.
	 *
	 * @param title The dialog title.
	 * @param description The description of the dialog.
	 * @param fxmlFile The FXML file of the layout to display.
	 * @param resourceBundle The resource bundle of the dialog.
	 */
	public AbstractDialogController(String title, String description, String fxmlFile, ResourceBundle resourceBundle) {
		this.title = title;
		this.description = description;
		this.fxmlFile = fxmlFile;
		this.resourceBundle = resourceBundle;
	}

	/**
	 * Initializes the dialog.
	 */
	@FXML
	public void initialize() {
		// FXMLLoader calls this after every load that uses this controller, so it runs twice per
		// createStage. The second run keeps the fields injected by the layout load.
		cancelButton.setCancelButton(true);
		okButton.setDefaultButton(true);

		titleLabel.setText(title);
		// The title appears in the window title bar instead. The label is also unmanaged, so it
		// takes no layout space.
		titleLabel.setVisible(false);
		titleLabel.setManaged(false);

		descriptionLabel.setText(description);

		// getImage() is called twice, so it should return the same image each time.
		if (getImage() != null)
			headerImage.setImage(getImage());
	}

	@FXML protected abstract void cancelPressed();
	@FXML protected abstract void okPressed();
	/**
	 * Method for initializing the dialog controls before displaying it.
	 */
	protected abstract void initializeControls();
	/**
	 * Defines the image that has to be displayed on the header.
	 *
	 * @return The image for the header.
	 */
	protected abstract Image getImage();
	/**
	 * Validates the dialog.
	 *
	 * @return {@code true} if the dialog is valid, {@code false} otherwise.
	 */
	protected abstract boolean validateDialog();
	/**
	 * Defines the icon that has to be displayed on the dialog.
	 *
	 * @return The icon for the dialog.
	 */
	protected abstract Image getIcon();

	/**
	 * Shows this dialog, waiting for the user to finish interacting with the
	 * dialog.
	 *
	 * @param owner A window to be set as the owner of this dialog.
	 */
	public void show(Stage owner) {
		show(owner, true);
	}

	/**
	 * Shows this dialog, optionally waiting until the user has finished
	 * interacting with the dialog.
	 *
	 * @param owner A window to be set as the owner of this dialog.
	 * @param wait {@code true} if and only if you wish this method to block the
	 * caller until the user has finished modifying dialog. Otherwise,
	 * {@code false}.
	 */
	public void show(Stage owner, boolean wait) {
		// The stage is built only on the first show. Later calls reuse it and ignore the owner.
		if (this.stage == null)
			createStage(owner);

		Image icon = getIcon();
		if (icon != null && !this.stage.getIcons().contains(icon))
			this.stage.getIcons().add(icon);

		if (wait)
			this.stage.showAndWait();
		else
			this.stage.show();
	}

	private void createStage(Stage owner) {
		FXMLLoader fXMLLoader = new FXMLLoader(this.getClass().getResource(DIALOG_LAYOUT_FXML));
		try {
			// Layout texts come from "bundles.localization" for the default locale. The bundle
			// passed to the constructor applies only to the content FXML.
			fXMLLoader.setResources(ResourceBundle.getBundle("bundles.localization", Locale.getDefault()));
			fXMLLoader.setController(this);
			BorderPane container = (BorderPane) fXMLLoader.load();
			Scene newScene = new Scene(container);

			stage = new Stage();
			stage.setTitle(title);
			// WINDOW_MODAL blocks only the owner window. Modality and owner must be set before the
			// stage is first shown.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(owner);
			stage.setScene(newScene);
			// Sizes are read only here, so subclasses must set minWidth, minHeight, prefWidth and
			// prefHeight before the first show.
			stage.setMinWidth(minWidth);
			stage.setMinHeight(minHeight);
			stage.setWidth(prefWidth);
			stage.setHeight(prefHeight);
			stage.setResizable(resizable);
		} catch (IOException e) {
			e.printStackTrace();
		}

		AnchorPane anchorPane = null;
		// A path without a leading "/" resolves relative to the subclass's package.
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxmlFile));
		try {
			loader.setResources(resourceBundle);
			loader.setController(this);
			anchorPane = (AnchorPane) loader.load();
			// Runs only if the content loaded, before it is attached and before the stage is
			// shown.
			initializeControls();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (anchorPane != null) {
			// Zero anchors on all sides stretch the content to fill containerPane.
			containerPane.getChildren().setAll(anchorPane);
			AnchorPane.setTopAnchor(anchorPane, 0d);
			AnchorPane.setRightAnchor(anchorPane, 0d);
			AnchorPane.setBottomAnchor(anchorPane, 0d);
			AnchorPane.setLeftAnchor(anchorPane, 0d);
		}
	}

	/**
	 * Sets whether this dialog is resizable or not.
	 *
	 * @param resizable {@code true} if this dialog is resizable, {@code false}
	 * otherwise.
	 */
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
		if (stage != null)
			stage.setResizable(resizable);
	}

	/**
	 * Closes this dialog.
	 */
	protected void close() {
		// Only valid after show has created the stage.
		stage.close();
	}

	/**
	 * Sets the error message to display on the dialog. If {@code null}, the
	 * dialog description is displayed instead.
	 *
	 * @param message The error message to display.
	 */
	protected void setErrorMessage(String message) {
		// A null message restores the description with INFO styling.
		if (message == null)
			setMessage(description, DialogMessageType.INFO);
		else
			setMessage(message, DialogMessageType.ERROR);
	}

	/**
	 * Sets the warning message to display on the dialog. If {@code null}, the
	 * dialog description is displayed instead.
	 *
	 * @param message The warning message to display.
	 */
	protected void setWarningMessage(String message) {
		if (message == null)
			setMessage(description, DialogMessageType.INFO);
		else
			setMessage(message, DialogMessageType.WARNING);
	}

	private void setMessage(String message, DialogMessageType msgType) {
		descriptionLabel.setText(message);
		// The previous type's style class is removed first, so only one message style is on the
		// label at a time.
		descriptionLabel.getStyleClass().remove(this.msgType.getStyleClass());
		descriptionLabel.getStyleClass().add(msgType.getStyleClass());
		this.msgType = msgType;
	}
}
