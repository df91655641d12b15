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
 * This class controls the generic 'Preferences' dialog.
 */
public class PreferencesDialogController implements Initializable {
	// Constants.
	public static int MIN_WIDTH = 500;
	public static int MIN_HEIGHT = 450;
	public static int PREF_WIDTH = 650;
	public static int PREF_HEIGHT = 600;

	// App stylesheet.
	public static final String DEFAULT_STYLESHEET = "css/default.css";

	// Variables.
	@FXML private TreeView<String> pagesTreeView;
	@FXML private ScrollPane scrollContentsPane;

	@FXML private AnchorPane headerPane;
	
	@FXML private Button okButton;
	@FXML private Button cancelButton;
	@FXML private Button applyButton;
	@FXML private Button defaultsButton;

	@FXML private Label titleLabel;
	@FXML private Label errorLabel;
	@FXML private HBox errorBox;
	
	private ResourceBundle resources;
	
	/**
	 * Both maps are keyed by page name; a page can be shown only if it is present in both.
	 */
	private HashMap<String, AbstractPreferencesPageController> pageControllers = new HashMap<String, AbstractPreferencesPageController>();
	private HashMap<String, AnchorPane> pageControls = new HashMap<String, AnchorPane>();
	private AbstractPreferencesPageController currentPage = null;
	
	private TreeItem<String> rootNode;
	
	/**
	 * Set while a selection is being handled, so that the revert to the old item does not fire the
	 * listener, or the discard prompt, a second time.
	 */
	private boolean selectingPage = false;

	/*
	 * (non-Javadoc)
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		// These stay disabled until setCurrentPage binds them to the selected page.
		defaultsButton.setDisable(true);
		okButton.setDisable(true);
		applyButton.setDisable(true);

		rootNode = new TreeItem<String>("");
		pagesTreeView.setRoot(rootNode);
		pagesTreeView.setShowRoot(false);		
		pagesTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		pagesTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Ignore event if we're in the middle of selecting a page.
			if (selectingPage)
				return;
			
			selectingPage = true;
			if (!setCurrentPage(newValue.getValue())) {
				// Invalid page and unable to change, reset selection to old value and return.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						pagesTreeView.getSelectionModel().select(oldValue);
						selectingPage = false;
					}
				});
			} else {
				selectingPage = false;
			}
		});
		
		errorLabel.prefWidthProperty().bind(errorBox.widthProperty());
		// The header follows the error label's height plus 10 px; for example, a 17 px label gives
		// a 27 px header.
		headerPane.prefHeightProperty().bind(errorLabel.heightProperty().add(10));
	}
	
	/**
	 * Updates the controller state with the contents of the given list. The page selected will be the first one on the list.
	 * 
	 * @param pages The list of preference pages to display in the dialog.
	 */
	public void setPreferencePages(ArrayList<PreferencePage> pages) {
		setPreferencePages(pages, null);
	}
	
	/**
	 * Updates the controller state with the contents of the given list.
	 * 
	 * @param pages The list of preference pages to display in the dialog.
	 * @param defaultPage The name of the page to select (if found in the given list, otherwise the first one will be selected).
	 */
	public void setPreferencePages(ArrayList<PreferencePage> pages, String defaultPage) {
		// Iterate page arrays and setup each page.
		for (PreferencePage page:pages) {
			AbstractPreferencesPageController controller = page.getController();
			if (controller == null)
				continue;
			
			// Create FXML loader and load page layout.
			FXMLLoader loader = new FXMLLoader(page.getFxmlLayoutURL());
			// The page controller's class loader is used, so the layout's classes and the bundle
			// can be resolved from the module that supplied the page.
			loader.setClassLoader(controller.getClass().getClassLoader());
			// Set a resources bundle with resources for the controller given.
			if (page.getResourcesPath() != null)
				loader.setResources(ResourceBundle.getBundle(page.getResourcesPath(), Locale.getDefault(), controller.getClass().getClassLoader()));
			AnchorPane content;
			try {
				content = loader.load();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			
			// This is the controller created from the FXML, not page.getController().
			AbstractPreferencesPageController pageController = loader.getController();
			pageController.setPreferencesDialogcontroller(this);
			pageController.loadSettings();
			// loadSettings can fire change listeners that set the dirty flag, so the flag is
			// cleared afterwards.
			pageController.setDirty(false);
			
			// A duplicate name overwrites both map entries but still adds a second tree item.
			pageControllers.put(page.getName(), pageController);
			pageControls.put(page.getName(), content);
			
			TreeItem<String> item = new TreeItem<String>(page.getName());
			rootNode.getChildren().add(item);
		}

		// Select default page if there is at least one.
		if (rootNode.getChildren().size() > 0) {
			// The default page is matched ignoring case, with the first page as the fallback.
			// Selecting the item fires the listener, which displays the page.
			pagesTreeView.getSelectionModel().select(defaultPage == null ?
					rootNode.getChildren().get(0) :
						rootNode.getChildren().stream().filter(node -> node.getValue().equalsIgnoreCase(defaultPage)).findAny().orElse(rootNode.getChildren().get(0)));
		}
	}
	
	/**
	 * Updates the current page in display with the one identified by the given parameter.
	 * 
	 * @param pageName The name of the page to display.
	 * 
	 * @return {@code true} if the page was found and was displayed successfully, {@code false} otherwise.
	 */
	private boolean setCurrentPage(String pageName) {
		// Check if current page has unwanted changes.
		if (currentPage != null) {
			// Leaving a page with unsaved changes needs confirmation. On refusal nothing changes,
			// and the listener restores the previous tree selection.
			if (currentPage.dirtyProperty.get()) {
				if (!discardCurrentChanges())
					return false;
				
				currentPage.resetUnsavedChanges();
			}
		}
		
		if (pageControls.get(pageName) == null ||
				pageControllers.get(pageName) == null) {
			// Unable to find requested page.
			return false;
		}
		
		// Set new current page.
		currentPage = pageControllers.get(pageName);
		scrollContentsPane.setContent(pageControls.get(pageName));
		okButton.disableProperty().unbind();
		// OK and Apply are enabled only while the page has unsaved changes and is valid.
		okButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
		applyButton.disableProperty().unbind();
		applyButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
		defaultsButton.setDisable(false);
		titleLabel.setText(MessageFormat.format(resources.getString("preferences.page_title"), pageName));
		
		// Validate page.
		currentPage.validatePage();
		
		return true;
	}
	
	/**
	 * Displays a confirmation dialog asking the user if changes should be discarded.
	 * 
	 * @return {@code true} if changes can be discarded, {@code false} otherwise.
	 */
	private boolean discardCurrentChanges() {
		// Show confirmation message.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resources.getString("question.discard_changes_message"), ButtonType.YES, ButtonType.NO);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		alert.initOwner(cancelButton.getScene().getWindow());
		alert.setTitle(resources.getString("question.discard_changes_title"));
		alert.setHeaderText(null);
		
		// Check user's response.
		Optional<ButtonType> result = alert.showAndWait();
		// Dismissing the alert without choosing an answer keeps the changes.
		if (result.isPresent() && result.get() == ButtonType.YES)
			return true;
		
		return false;
	}
	
	/**
	 * Handles user clicking on 'Restore defaults' button.
	 */
	@FXML
	public void restoreDefaults() {
		if (currentPage != null)
			currentPage.restoreDefaults();
	}
	
	/**
	 * Handles user clicking on 'OK' or 'Apply' button.
	 */
	@FXML
	public void applySettings() {
		if (currentPage != null) {
			currentPage.applySettings();
			// Only the current page is saved. No other page can hold unsaved changes, because
			// leaving a dirty page discards them.
			currentPage.setDirty(false);
		}
	}
	
	/**
	 * Handles user clicking on 'Cancel' button.
	 */
	@FXML
	public void closeDialog() {
		// The dialog closes without asking when no page is shown or nothing has changed; otherwise
		// it closes only if the user agrees to discard.
		if (currentPage == null || !currentPage.dirtyProperty.get() || 
				(currentPage.dirtyProperty.get() && discardCurrentChanges())) {
			((Stage)cancelButton.getScene().getWindow()).close();
		}
	}
	
	/**
	 * Use this method to save current changes and quit the dialog.
	 */
	@FXML
	public void saveAndQuit() {
		// applySettings clears the dirty flag first, so closeDialog closes without asking.
		applySettings();
		closeDialog();
	}
	
	/**
	 * Use this method to display an error in the title of the dialog.
	 * 
	 * @param error The error string to display or {@code null} to hide error message.
	 */
	public void setError(String error) {
		if (error == null) {
			errorLabel.setText("");
			errorBox.setVisible(false);
			titleLabel.setVisible(true);
		} else {
			errorLabel.setText(error);
			errorBox.setVisible(true);
			titleLabel.setVisible(false);
		}
		
		// An immediate layout lets the header, bound to the label's height, resize at once.
		errorLabel.getParent().layout();
	}
}
