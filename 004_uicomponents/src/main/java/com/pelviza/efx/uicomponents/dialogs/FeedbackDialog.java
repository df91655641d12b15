/*
 * Shows a feedback web page in a fixed-size dialog whose only button closes it, covering the page
 * with a loading overlay until loading succeeds. initializeControls wires everything: it hides the
 * OK button, relabels cancel, registers a close-request handler that deletes the temporary
 * stylesheet file, and watches the web engine's load state before it starts the load. The
 * stylesheet file is shared state: the load step creates it and the close handler removes it.
 */
package com.pelviza.efx.uicomponents.dialogs;

import com.pelviza.efx.uicomponents.utils.ImagesBundle;
import com.pelviza.efx.uicomponents.utils.ResourcesUtils;
import com.pelviza.efx.uicomponents.view.AbstractDialogController;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

/**
 * Feedback dialog.
 */
public class FeedbackDialog extends AbstractDialogController {

	private static final String FXML_LAYOUT = "/com/pelviza/efx/uicomponents/view/FeedbackDialogLayout.fxml";

	private static final String CSS_FEEDBACK = "/css/feedback.css";

	private static final String RESOURCES_PATH = "bundles.localization";

	private static int WIDTH = 600;
	private static int HEIGHT = 710;

	@FXML
	private WebView webView;
	@FXML
	private VBox loadBox;
	@FXML
	private Pane loadPane;

	private String webURL;

	private File tempCSSFile;

	private static ResourceBundle resources;

	/**
	 * Constructor for the feedback dialog.
	 */
	public FeedbackDialog(String webURL) {
		// Uses the bundle that the static block loads when the class is initialized, which happens
		// before any constructor runs.
		super(resources.getString("feedback.title"), resources.getString("feedback.description"), FXML_LAYOUT, resources);

		this.webURL = webURL;

		minWidth = WIDTH;
		minHeight = HEIGHT;
		prefWidth = WIDTH;
		prefHeight = HEIGHT;

		setResizable(false);
	}

	@Override
	protected void okPressed() {
		// Empty.
	}

	@Override
	protected void cancelPressed() {
		close();
	}

	@Override
	protected void initializeControls() {
		okButton.setVisible(false);
		okButton.setDisable(true);

		cancelButton.setText(resources.getString("general.close"));

		webView.setContextMenuEnabled(false);

		// tempCSSFile is read when the window is asked to close, not now, so the file created
		// further down is the one deleted; if no file was made, the null check skips deletion.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				// Delete the temporary style sheet file if created.
				if (tempCSSFile != null && tempCSSFile.exists())
					tempCSSFile.delete();
			}
		});

		// Registered before engine.load so the SCHEDULED transition caused by that load is seen;
		// other states such as FAILED leave the overlay as it was.
		webView.getEngine().getLoadWorker().stateProperty()
		.addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED) {
				loadBox.setVisible(false);
				loadPane.setVisible(false);
			} else if (newState == Worker.State.SCHEDULED) {
				loadBox.setVisible(true);
				loadPane.setVisible(true);
			}
		});

		if (webURL != null) {
			WebEngine engine = webView.getEngine();
			engine.load(webURL);

			// Set the web view style.
			tempCSSFile = ResourcesUtils.getResourceAsFile(CSS_FEEDBACK);
			if (tempCSSFile != null && tempCSSFile.exists())
				engine.setUserStyleSheetLocation(tempCSSFile.toURI().toString());
		}
	}

	@Override
	protected Image getImage() {
		return ImagesBundle.getImage("resources/graphics/header/header_feedback.png");
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage("resources/graphics/images/icon_feedback.png");
	}

	/*
	 * Initialize locale resources.
	 */
	static {
		resources = ResourceBundle.getBundle(RESOURCES_PATH, Locale.getDefault());
	}
}
