package com.pelviza.efx.preferences.view;

import com.pelviza.efx.preferences.models.PreferencePage;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Controller of the preferences dialog
 */
public class PreferencesDialogController implements Initializable {

	/** Dimension of the preferences window */
	public static int MIN_WIDTH = 500, MIN_HEIGHT = 350;
	public static int PREF_WIDTH = 600, PREF_HEIGHT = 550;
	public static final String DEFAULT_STYLESHEET = "css/default.css";

	// Components
	@FXML
	private TreeView<String> pagesTreeView;
	@FXML
	private ScrollPane scrollContentsPane;
	@FXML
	private AnchorPane headerPane;
	@FXML
	private Button okButton, cancelButton, applyButton, defaultsButton;
	@FXML
	private Label titleLabel, errorLabel;
	@FXML
	private HBox errorBox;

	private ResourceBundle resources;

	/** Controllers of the preference pages */
	private HashMap<String, AbstractPreferencesPageController> pageControllers = new HashMap<>();
	/** Layouts of the preference pages */
	private HashMap<String, AnchorPane> pageControls = new HashMap<>();
	
	/** Reference to the controller of the current page */
	private AbstractPreferencesPageController currentPage = null;

	/** The root node of the tree with the preferences pages to select */
	private TreeItem<String> rootNode;
	
	// Flag to control the page change event in the treeview
	private boolean selectingPage = false;

	/**
	 * Controller initialization
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;

		// All three buttons stay disabled until a page is shown; after that OK and Apply follow
		// the page's bindings and Defaults is enabled.
		defaultsButton.setDisable(true);
		okButton.setDisable(true);
		applyButton.setDisable(true);

		rootNode = new TreeItem<String>("");
		pagesTreeView.setRoot(rootNode);
		pagesTreeView.setShowRoot(false);
		pagesTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		// A refused page change re-selects the old item, which fires this listener again; the
		// selectingPage flag makes that re-selection skip the dirty check and the discard prompt.
		pagesTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Ignore if is selecting page
			if (selectingPage)
				return;
			selectingPage = true;
			// Check dirty and set current page
			if (!setCurrentPage(newValue.getValue())) {
				// If return false, reset to old value selected item
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// The re-selection is deferred rather than done inside this change event.
						// The flag is cleared only after it, so the event it raises is ignored.
						pagesTreeView.getSelectionModel().select(oldValue);
						selectingPage = false;
					}
				});
			} else
				selectingPage = false;
		});

		// Adapt size of the error section to the label
		errorLabel.prefWidthProperty().bind(errorBox.widthProperty());
		// The header grows with the error label. The extra 10 keeps a margin, so a wrapped
		// multi-line message still fits.
		headerPane.prefHeightProperty().bind(errorLabel.heightProperty().add(10));
	}

	/**
	 * Set the reference to the controllers of the pages in the page treeview
	 * 
	 * @param pagesList List of preferences pages
	 */
	public void setPreferencePages(ArrayList<PreferencePage> pagesList) {
		// Iterate through each page and load it
		for (PreferencePage page : pagesList) {
			// A page without a controller is skipped and never appears in the tree.
			AbstractPreferencesPageController controller = page.getController();
			// Ignore if page contents are not set
			if (controller == null)
				continue;
			// Create FXML loader
			FXMLLoader loader = new FXMLLoader(page.getFxmlLayoutURL());
			// Set class loader
			loader.setClassLoader(controller.getClass().getClassLoader());
			// Set resources
			if (page.getResourcesPath() != null) {
				// The bundle is looked up with the controller's class loader, so resources
				// packaged beside the page controller are found.
				loader.setResources(
						ResourceBundle.getBundle(page.getResourcesPath(), Locale.getDefault(), controller.getClass().getClassLoader()));
			}
			// Load the layout of the preferences page
			AnchorPane layout = null;
			try {
				layout = loader.load();
			} catch (IOException e) {
				e.printStackTrace();
				// A page whose layout fails to load is left out; the remaining pages still load.
				continue;
			}
			// Save reference to the controller
			AbstractPreferencesPageController pageController = loader.getController();
			pageController.setPreferencesDialogcontroller(this);
			// Load preferences
			pageController.loadSettings();
			// The page starts clean after loading, so freshly loaded values never count as unsaved
			// changes.
			pageController.setDirty(false);
			// Add to lists 
			pageControllers.put(page.getName(), pageController);
			pageControls.put(page.getName(), layout);
			// Add the preferences page to the tree view 
			TreeItem<String> item = new TreeItem<String>(page.getName());
			rootNode.getChildren().add(item);
		}
		// Select first element
		if (rootNode.getChildren().size() > 0)
			pagesTreeView.getSelectionModel().select(rootNode.getChildren().get(0));
	}

	/**
	 * Send to the dialog the controller for the selected page.
	 * Check if the current changes have been discarded
	 * 
	 * @param name Name of the selected page
	 * @return boolean True if has been a successfully change. False if there was cancelled or error
	 */
	private boolean setCurrentPage(String name) {
		// Check if the user has unsaved data and the option has been cancelled
		if (currentPage != null && currentPage.dirtyProperty.get()) {
			// NO keeps the user on the dirty page: false is returned and the selection reverts.
			// YES drops its unsaved edits before switching.
			if (!discardCurrentChanges())
				return false;
			else
				currentPage.resetUnsavedChanges();
		}
				
		// Get current controller
		if (pageControls.get(name) != null && pageControllers.get(name) != null) {
			// An unknown name returns false and leaves currentPage unchanged. The previous page's
			// edits may already have been reset above.
			currentPage = pageControllers.get(name);
			// Set scroll pane content
			scrollContentsPane.setContent(pageControls.get(name));
			// Bind ok and apply buttons to the dirty property and being valid
			okButton.disableProperty().unbind();
			// OK and Apply are enabled only while the page is both dirty and valid. The unbind
			// drops the binding to the previously shown page.
			okButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
			applyButton.disableProperty().unbind();
			applyButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
			defaultsButton.setDisable(false);
			// Set title
			titleLabel.setText(MessageFormat.format(resources.getString("preferences.page_title"), name));
			
			// Initialize page
			currentPage.validatePage();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Shows a confirmation dialog asking to discard the current changes in the preferences dialog  
	 * 
	 * @return boolean True if YES option chosen; false otherwise
	 */
	private boolean discardCurrentChanges() {
		// Show confirmation dialog
		Alert discardAlert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("question.discard_changes_message"), ButtonType.YES, ButtonType.NO);
		// Setup style and icon
		discardAlert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		// The alert is owned by the preferences window, so it opens over it.
		discardAlert.initOwner(cancelButton.getScene().getWindow());
		discardAlert.setTitle(resources.getString("question.discard_changes_title"));
		discardAlert.setHeaderText(null);

		Optional<ButtonType> option = discardAlert.showAndWait();
		// Closing the alert without choosing a button counts the same as NO: the changes are kept.
		if (!option.isPresent () || option.get() != ButtonType.YES)
			return false;
		return true;
	}	
	
	/**
	 * Action for restore defaults button
	 */
	@FXML
	public void restoreDefaults() {
		// Does nothing when no page has been selected yet.
		if (currentPage != null)
			currentPage.restoreDefaults();
	}

	/**
	 * Action for apply button
	 */
	@FXML
	public void applySettings() {
		if (currentPage != null) {
			currentPage.applySettings();
			// Clearing dirty disables OK and Apply again through their bindings.
			currentPage.setDirty(false);
		}
	}

	/**
	 * Action for cancel button
	 */
	@FXML
	public void closeDialog() {
		// Check if the user has unsaved data and the option has been cancelled
		if (currentPage == null || !currentPage.dirtyProperty.get() 
				|| (currentPage.dirtyProperty.get() && discardCurrentChanges()))
			((Stage)cancelButton.getScene().getWindow()).close();
	}
	
	/**
	 * Action for ok button
	 */
	@FXML
	public void saveAndQuit() {
		// Apply clears the dirty flag first, so the close that follows never asks to discard.
		applySettings();
		closeDialog();
	}
	
	/**
	 * Sets the error message in the error section.
	 * If the message is null, clears the error section and shows the page title.
	 * 
	 * @param message Error message
	 */
	public void setError(String message) {
		// A null message restores the title; any other message, even an empty one, hides the
		// title.
		if (message == null) {
			errorLabel.setText("");
			errorBox.setVisible(false);
			titleLabel.setVisible(true);
		} else {
			errorLabel.setText(message);
			errorBox.setVisible(true);
			titleLabel.setVisible(false);
		}
	}
}
