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
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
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

public class PreferencesDialogController implements Initializable {

	public static int MIN_WIDTH = 500;
	public static int MIN_HEIGHT = 350;
	public static int PREF_WIDTH = 600;
	public static int PREF_HEIGHT = 550;
	
	public static final String DEFAULT_STYLESHEET = "css/default.css";  //$NON-NLS-1$
	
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
	private HashMap<String, AbstractPreferencesPageController> pageControllers = new HashMap<String, AbstractPreferencesPageController>();
	private HashMap<String, AnchorPane> pageControls = new HashMap<String, AnchorPane>();
	private AbstractPreferencesPageController currentPage = null;
	private TreeItem<String> rootNode;

	/**
	 * Guards the selection listener against re-entry while a refused selection is being reverted.
	 */
	private boolean selectingPage = false;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
	
		// Stays disabled until a page is shown and its bindings take over.
		defaultsButton.setDisable(true);
		okButton.setDisable(true);
		applyButton.setDisable(true);
		
		rootNode = new TreeItem<String>(""); //$NON-NLS-1$
		pagesTreeView.setRoot(rootNode);
		pagesTreeView.setShowRoot(false);
		pagesTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
	
		pagesTreeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<String>>) (value, oldValue, newValue) -> { 

			if (selectingPage) {
				return;
			}
			
			selectingPage = true;
			// A false result means the user kept unsaved changes or the page is unknown. The old
			// selection is restored later, and selectingPage stays true until then, so the revert
			// does not prompt again.
			if (!setCurrentPage(newValue.getValue())) {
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
		
		// configure error label
		errorLabel.prefWidthProperty().bind(errorBox.widthProperty());
		// The header grows with the error text plus 10 pixels.
		headerPane.prefHeightProperty().bind(errorLabel.heightProperty().add(10));
	}

	public void setPreferencePages(ArrayList<PreferencePage> preferencePages) {
		
		for (PreferencePage page : preferencePages) {
			AbstractPreferencesPageController controller = page.getController();
			if (controller == null) {
				continue;
			}
			
			FXMLLoader loader = new FXMLLoader(page.getFxmlLayoutURL());
			// The page's FXML and bundle belong to the contributing plugin, so its class loader
			// resolves their classes and resources.
			loader.setClassLoader(controller.getClass().getClassLoader());
			if (page.getResourcesPath() != null) {
				loader.setResources(ResourceBundle.getBundle(page.getResourcesPath(), Locale.getDefault(), controller.getClass().getClassLoader()));
			}
			AnchorPane contentsPane = null;
			try {
				contentsPane = loader.load();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			// From here on the controller is the one FXMLLoader created for the layout. The
			// extension instance only supplied the class loader.
			controller = loader.getController();

			controller.setPreferencesDialogcontroller(this);
			// Clears the dirty flag after loading, so loaded values do not count as unsaved edits.
			controller.loadSettings();
			controller.setDirty(false);
			// Pages are keyed by display name; a repeated name replaces the earlier entry in both
			// maps.
			pageControllers.put(page.getName(), controller);
			pageControls.put(page.getName(), contentsPane);
			
			TreeItem<String> node = new TreeItem<String>(page.getName());
			rootNode.getChildren().add(node);	
		}
		
		// select the first page
		if (rootNode.getChildren().size() > 0) {
			// Selecting the first page fires the listener, which shows that page.
			pagesTreeView.getSelectionModel().select(rootNode.getChildren().get(0));
		}
	}
	
	private boolean setCurrentPage(String pageName) {

		// check if current page has unsaved changes
		if (currentPage != null && currentPage.dirtyProperty.get()) {
			if (!discardCurrentChanges()) {
				return false;
			}
			// reset the unsaved changes
			currentPage.resetUnsavedChanges();
		}
	
		if (pageControls.get(pageName) == null || pageControllers.get(pageName) == null) {
			return false;
		}
		
		currentPage = pageControllers.get(pageName);
		scrollContentsPane.setContent(pageControls.get(pageName));
		
		// enable buttons only if current settings are dirty and valid
		okButton.disableProperty().unbind();
		// OK and Apply follow the shown page: they are enabled only while it is dirty and valid.
		okButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
		applyButton.disableProperty().unbind();
		applyButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
		defaultsButton.setDisable(false);
			
		// set the title
		titleLabel.setText(MessageFormat.format(resources.getString("preferences.page_title"), pageName)); //$NON-NLS-1$
		
		// Re-validates so the valid state and error display match the newly shown page.
		currentPage.validatePage();
		return true;
	}
	
	private boolean discardCurrentChanges() {
		Alert alert = new Alert(AlertType.CONFIRMATION, resources.getString("question.discard_changes_message"), ButtonType.YES, ButtonType.NO); //$NON-NLS-1$
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		alert.initOwner(cancelButton.getScene().getWindow());
		alert.setTitle(resources.getString("question.discard_changes_title")); //$NON-NLS-1$
		alert.setHeaderText(null);
		
		Optional<ButtonType> result = alert.showAndWait();
		// Closing the alert without a choice counts as No and keeps the changes.
		if (result.isPresent() && result.get() == ButtonType.YES) {
			return true;
		}
		return false;
	}
	
	@FXML public void restoreDefaults() {
		if (currentPage != null) {
			currentPage.restoreDefaults();
		}
	}
	
	@FXML public void applySettings() {
		if (currentPage != null) {
			currentPage.applySettings();	
			currentPage.setDirty(false);
		}
	}
	
	@FXML public void closeDialog() {

		// Closes only when nothing is unsaved or the user confirms discarding.
		if (currentPage == null || !currentPage.dirtyProperty.get() || 
			(currentPage.dirtyProperty.get() && discardCurrentChanges())) {

			Stage stage = (Stage) cancelButton.getScene().getWindow();
			stage.close();
		}
	}
	
	@FXML public void saveAndQuit() {
		// applySettings clears the dirty flag, so closeDialog does not prompt afterwards.
		applySettings();
		closeDialog();
	}
	
	/**
	 * A null message hides the error box and shows the title again; otherwise the error replaces
	 * the title.
	 */
	public void setError(String message) {
	
		if (message == null) {
			errorLabel.setText(""); //$NON-NLS-1$
			errorBox.setVisible(false);
			titleLabel.setVisible(true);
		} else {
			errorLabel.setText(message);
			errorBox.setVisible(true);
			titleLabel.setVisible(false);
		}

	}
}
