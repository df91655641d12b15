/*
 * Shows a change log web page in a fixed-size dialog whose only button closes it. The constructor
 * takes its title and description from a localization bundle loaded once per class.
 * initializeControls loads the given URL into the embedded WebView and applies the change log
 * stylesheet only if that resource resolves to an existing file. Confirming does nothing and
 * validation always passes, so the cancel action is the only way out.
 */
package com.pelviza.efx.uicomponents.dialogs;

import com.pelviza.efx.uicomponents.utils.ImagesBundle;
import com.pelviza.efx.uicomponents.utils.ResourcesUtils;
import com.pelviza.efx.uicomponents.view.AbstractDialogController;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Dialog which contains the change log.
 *
 */
public class ChangeLogDialog extends AbstractDialogController {

	private static final String FXML_LAYOUT = "/com/pelviza/efx/uicomponents/view/ChangeLogDialogLayout.fxml";

	private static final String CSS_CHANGE_LOG = "/css/change_log.css";

	private static final String RESOURCES_PATH = "bundles.localization";

	private static int WIDTH = 580;
	private static int HEIGHT = 710;

	@FXML
	private WebView webView;

	private static ResourceBundle resources;

	private String changeLogURL;

	private File tempCSSFile;

	/**
	 * Constructor for the change log dialog.
	 */
	public ChangeLogDialog(String changeLogURL) {
		// The static block at the end has already filled resources when the class was initialized,
		// so these lookups work even though it is written last; a missing key makes getString
		// throw MissingResourceException.
		super(resources.getString("change_log.title"), resources.getString("change_log.description"), FXML_LAYOUT, resources);

		this.changeLogURL = changeLogURL;

		// Minimum and preferred sizes use the same constants so that, with resizing off, the
		// dialog stays at 580 by 710.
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

		if (changeLogURL != null) {
			WebEngine engine = webView.getEngine();
			engine.load(changeLogURL);

			// Set the web view style.
			tempCSSFile = ResourcesUtils.getResourceAsFile(CSS_CHANGE_LOG);
			if (tempCSSFile != null && tempCSSFile.exists())
				engine.setUserStyleSheetLocation(tempCSSFile.toURI().toString());
		}
	}

	@Override
	protected Image getImage() {
		return ImagesBundle.getImage("resources/graphics/header/header_change_log.png");
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage("resources/graphics/images/icon_change_log.png");
	}

	/*
	 * Initialize locale resources.
	 */
	static {
		resources = ResourceBundle.getBundle(RESOURCES_PATH, Locale.getDefault());
	}
}
