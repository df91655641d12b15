/*
 * Opens a window-modal preferences dialog over the JavaFX stage behind the given workbench window.
 * It takes the pages from the injected configuration and loads the dialog FXML with the
 * localization bundle. It then passes the pages to the dialog controller and sizes and shows the
 * stage.
 */
package com.pelviza.efx.preferences.handler;

import com.pelviza.efx.preferences.EFXPreferenceConfiguration;
import com.pelviza.efx.preferences.models.PreferencePage;
import com.pelviza.efx.preferences.view.PreferencesDialogController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class PreferencesHandler {

	private final static String FXML_PREFERENCES = "/com/pelviza/efx/preferences/view/PreferencesDialog.fxml"; //$NON-NLS-1$
	private final static Image PREFERENCES_ICON =
			new Image("resources/graphics/obj16/settings.png"); //$NON-NLS-1$
	
	@Execute
	public void execute(EFXPreferenceConfiguration eFXPrefConfig, MWindow window) {

		// The model window's widget is the renderer's WWindow; the handler returns quietly if
		// either it or its Stage is absent, because the dialog needs an owner.
		final WWindow wWindow = (WWindow) window.getWidget();
		if (wWindow == null) { return; }
		final Stage parentStage = (Stage) wWindow.getWidget();
		if (parentStage == null) { return; }

		final ArrayList<PreferencePage> preferencePages = eFXPrefConfig.getPreferencePages();
		
		// The same bundle serves the FXML's resource keys and the dialog title.
		ResourceBundle resources = ResourceBundle.getBundle("bundles.localization", Locale.getDefault()); //$NON-NLS-1$
		
		// create GUI elements
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_PREFERENCES));
		loader.setResources(resources);
		BorderPane root = null;
		try {
			root = loader.load();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		PreferencesDialogController controller = loader.getController();		
		// This must come after load(), since the controller and its injected fields exist only
		// once loading has finished.
		controller.setPreferencePages(preferencePages);
		// create scene
		Scene scene = new Scene(root);
		
		Stage prefDialog = new Stage();
		// Modality and owner must be set before show(); WINDOW_MODAL blocks input only to the
		// owner window.
		prefDialog.initModality(Modality.WINDOW_MODAL);
		prefDialog.setTitle(resources.getString("preferences.dialog_title")); //$NON-NLS-1$
		prefDialog.initOwner(parentStage);
		prefDialog.getIcons().add(PREFERENCES_ICON);
		prefDialog.setScene(scene);
		prefDialog.setMinHeight(PreferencesDialogController.MIN_HEIGHT);
		prefDialog.setMinWidth(PreferencesDialogController.MIN_WIDTH);
		prefDialog.setHeight(PreferencesDialogController.PREF_HEIGHT);
		prefDialog.setWidth(PreferencesDialogController.PREF_WIDTH);
		// show() returns at once, so execute does not wait for the dialog to close.
		prefDialog.show();
	}
}
