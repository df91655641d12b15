/*
 * Checks the Updates preferences page: its auto-check box starts unchecked, the defaults button
 * checks it, and apply stores the value in both the manager and the plug-in's store under
 * "autoCheckUpdates".
 */
package com.pelviza.efx.update;

import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.efx.update.preferences.UpdatePreferencesManager;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class UpdatePreferencesPageTest {

	@Test
	void autoCheckIsLoadedRestoredToItsDefaultAndApplied() throws Exception {
		TestHost.start(false, false);
		menu("Preferences...");
		Stage dialog = TestHost.window("Preferences");
		TreeView<String> tree = node(dialog, "pagesTreeView");
		// The second page in the tree is "Updates"; selecting it shows the page's box.
		fx(() -> tree.getSelectionModel().select(1));
		CheckBox autoCheck = node(dialog, "autoCheckUpdatesCheckBox");
		assertFalse(onFx(autoCheck::isSelected));

		// The default is true, so restoring defaults checks the box.
		fx(((Button) node(dialog, "defaultsButton"))::fire);
		assertTrue(onFx(autoCheck::isSelected));
		fx(((Button) node(dialog, "applyButton"))::fire);

		assertTrue(UpdatePreferencesManager.isAutoCheckUpdatesEnabled());
		// A new store for the plug-in id reads the applied value back from the user preferences
		// node.
		assertTrue(new EFXPreferenceStore(UpdateActivator.PLUGIN_ID).getBoolean("autoCheckUpdates"));
	}
}
