/*
 * Checks the Preferences dialog. One host serves all tests, and the dialog is reopened for each.
 * The tests cover page names, selection and title, the OK and Apply buttons following the dirty
 * state, and the discard question shown when switching pages or cancelling with changes. A last
 * test injects a configuration over a registry built from XML to check which page entries are kept
 * and how they are sorted.
 */
package com.pelviza.efx.preferences;

import static com.pelviza.efx.host.TestHost.answer;
import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.onFx;
import static com.pelviza.efx.host.TestHost.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.installfirmware.preferences.InstallFirmwarePreferencesManager;
import com.pelviza.efx.preferences.models.PreferencePage;
import com.pelviza.efx.update.preferences.UpdatePreferencesManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreferencesDialogTest {

	@BeforeAll
	static void startHost() throws Exception {
		TestHost.start(false, false);
	}

	private static Stage openDialog() throws Exception {
		menu("Preferences...");
		return TestHost.window("Preferences");
	}

	private static TreeItem<String> page(TreeView<String> tree, String name) throws Exception {
		// Finds the top-level page by name; get() throws if none matches.
		return onFx(() -> tree.getRoot().getChildren().stream().filter(i -> i.getValue().equals(name)).findFirst().get());
	}

	@Test
	void showsThePagesByNameAndApplySavesTheChange() throws Exception {
		Stage dialog = openDialog();
		TreeView<String> tree = node(dialog, "pagesTreeView");
		assertEquals(List.of("Firmware library", "Updates"), onFx(() -> tree.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList())));
		assertEquals("Firmware library", onFx(() -> tree.getSelectionModel().getSelectedItem().getValue()));
		Label title = node(dialog, "titleLabel");
		assertEquals("Firmware library", onFx(title::getText));

		CheckBox autoDownload = node(dialog, "autoDownloadFirmwareCheckBox");
		Button ok = node(dialog, "okButton");
		Button apply = node(dialog, "applyButton");
		// Both buttons stay disabled until a page holds a change.
		assertTrue(onFx(() -> ok.isDisabled() && apply.isDisabled()));
		fx(autoDownload::fire);
		assertFalse(onFx(() -> ok.isDisabled() || apply.isDisabled()));

		// Apply stores the change and leaves the dialog open with Apply disabled again.
		fx(apply::fire);
		assertTrue(InstallFirmwarePreferencesManager.isAutoDownloadEnabled());
		assertTrue(onFx(apply::isDisabled));

		fx(autoDownload::fire);
		// Toggling back and pressing OK stores the reverted value and closes the dialog.
		fx(ok::fire);
		assertFalse(InstallFirmwarePreferencesManager.isAutoDownloadEnabled());
		assertFalse(onFx(dialog::isShowing));
	}

	@Test
	void discardQuestionKeepsOrDropsTheChange() throws Exception {
		Stage dialog = openDialog();
		TreeView<String> tree = node(dialog, "pagesTreeView");
		fx(() -> tree.getSelectionModel().select(0));
		CheckBox autoDownload = node(dialog, "autoDownloadFirmwareCheckBox");
		// Captures the stored value first, since earlier tests may have changed it.
		boolean stored = InstallFirmwarePreferencesManager.isAutoDownloadEnabled();
		fx(autoDownload::fire);

		TreeItem<String> updates = page(tree, "Updates");
		// Posted without waiting, because switching away from a changed page raises the discard
		// question that answer() handles.
		Platform.runLater(() -> tree.getSelectionModel().select(updates));
		// NO keeps the change, so the firmware page is selected again with the box still toggled.
		answer(ButtonType.NO);
		waitUntil("the firmware page is selected again", () -> {
			try {
				return onFx(() -> tree.getSelectionModel().getSelectedItem().getValue()).equals("Firmware library");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(!stored, onFx(autoDownload::isSelected));

		Platform.runLater(() -> tree.getSelectionModel().select(updates));
		// YES drops the change: the box shows the stored value again and the store is unchanged.
		answer(ButtonType.YES);
		waitUntil("the updates page shows", () -> dialog.getScene().lookup("#autoCheckUpdatesCheckBox") != null);
		assertEquals(stored, onFx(autoDownload::isSelected));
		assertEquals(stored, InstallFirmwarePreferencesManager.isAutoDownloadEnabled());

		CheckBox autoCheck = node(dialog, "autoCheckUpdatesCheckBox");
		fx(autoCheck::fire);
		// Cancel on a changed page asks the same question; YES discards the change and closes the
		// dialog.
		Platform.runLater(((Button) node(dialog, "cancelButton"))::fire);
		answer(ButtonType.YES);
		waitUntil("the dialog closes", () -> !dialog.isShowing());
		assertFalse(UpdatePreferencesManager.isAutoCheckUpdatesEnabled());
	}

	@Test
	void skipsPagesMissingAnAttributeOrWithAControllerOfAnotherType() throws Exception {
		// A page entry template; the entries below add a blank name and a controller that is not a
		// page controller.
		String page = "<page id=\"%s\" name=\"%s\" fxml_page=\"page.fxml\" controller_class=\"%s\"/>";
		String controller = "com.pelviza.efx.update.view.preferences.UpdatePreferencesPageController";
		String xml = "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"
				+ "<extension-point id=\"eFXPreferencePages\" name=\"pages\"/>"
				+ "<extension point=\"com.pelviza.efx.preferences.eFXPreferencePages\">"
				+ String.format(page, "z", "Zeta", controller)
				+ String.format(page, "no-name", " ", controller)
				+ String.format(page, "other", "Other", "java.lang.Object")
				+ String.format(page, "a", "alpha", controller)
				+ "</extension></plugin>";
		// The same token is given when the registry is created and when the contribution is added.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.pelviza.efx.preferences"), false, "test", null, token);
		// The configuration gets the registry by injection from this context.
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IExtensionRegistry.class, registry);

		List<PreferencePage> pages = ContextInjectionFactory.make(EFXPreferenceConfiguration.class, context).getPreferencePages();

		// The blank-named and Object-controller entries are skipped, and "alpha" before "Zeta"
		// shows a sort that ignores case.
		assertEquals(List.of("alpha", "Zeta"), pages.stream().map(PreferencePage::getName).collect(Collectors.toList()));
	}
}
