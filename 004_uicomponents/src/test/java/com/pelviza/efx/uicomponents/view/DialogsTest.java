/*
 * Drives the help dialogs. Each one is opened from the host's menu or built directly, its window
 * is found by title, and its named nodes are read on the FX thread. The tests cover page loading,
 * the loading overlay, and how error and warning messages swap the description label's text and
 * style class. Each test closes its dialog at the end.
 */
package com.pelviza.efx.uicomponents.view;

import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.onFx;
import static com.pelviza.efx.host.TestHost.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.uicomponents.dialogs.ChangeLogDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogsTest {

	@BeforeAll
	static void startHost() throws Exception {
		// The host is started once, because the menu and window lookups below depend on its main
		// stage.
		TestHost.start(false, false);
	}

	/**
	 * Polls the web engine's load worker on the FX thread until its state is SUCCEEDED. A failure
	 * from onFx is rethrown unchecked inside the condition.
	 */
	private static void waitForPage(WebView view) throws Exception {
		waitUntil("the page loads", () -> {
			try {
				return onFx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void changeLogShowsItsPageAndCloses() throws Exception {
		menu("Change log");
		Stage dialog = TestHost.window("Change log");
		WebView view = node(dialog, "webView");
		waitForPage(view);
		// The page title comes from the loaded document.
		assertEquals("Change log", onFx(() -> view.getEngine().getTitle()));
		assertNotNull(onFx(() -> view.getEngine().getUserStyleSheetLocation()));
		// This dialog hides its OK button, so Cancel is the only way to close it.
		assertFalse(onFx(((Button) node(dialog, "okButton"))::isVisible));

		// Firing Cancel is expected to close the stage.
		fx(((Button) node(dialog, "cancelButton"))::fire);
		assertFalse(onFx(dialog::isShowing));
	}

	@Test
	void feedbackShowsTheLoadingOverlayUntilThePageIsLoaded() throws Exception {
		menu("Feedback");
		Stage dialog = TestHost.window("Feedback");
		WebView view = node(dialog, "webView");
		VBox loading = node(dialog, "loadBox");
		waitForPage(view);
		// Once the page has loaded, the overlay is hidden.
		assertFalse(onFx(loading::isVisible));
		assertNotNull(onFx(() -> view.getEngine().getUserStyleSheetLocation()));

		List<Boolean> shown = new ArrayList<Boolean>();
		fx(() -> {
			// The listener is added on the FX thread before reload, so it records every visibility
			// change of that load.
			loading.visibleProperty().addListener((o, old, visible) -> shown.add(visible));
			view.getEngine().reload();
		});
		waitForPage(view);
		// The recorded sequence, true then false, shows that the overlay is shown during the
		// reload and hidden when it ends. The list is copied on the FX thread, where the listener
		// writes to it.
		assertEquals(List.of(true, false), onFx(() -> new ArrayList<Boolean>(shown)));
		fx(((Button) node(dialog, "cancelButton"))::fire);
	}

	@Test
	void errorAndWarningMessagesReplaceTheDescriptionUntilCleared() throws Exception {
		ChangeLogDialog dialog = onFx(() -> {
			ChangeLogDialog changeLog = new ChangeLogDialog(null);
			// The dialog is built directly and shown over the host's main stage.
			changeLog.show(TestHost.stage, false);
			return changeLog;
		});
		Label description = node(TestHost.window("Change log"), "descriptionLabel");
		// The original description is kept so the test can check that it comes back after
		// clearing.
		String text = onFx(description::getText);

		fx(() -> dialog.setErrorMessage("Broken."));
		assertEquals("Broken.", onFx(description::getText));
		// An error message replaces the description text and adds the error style class.
		assertTrue(onFx(() -> description.getStyleClass().contains("description-error")));

		fx(() -> dialog.setWarningMessage("Careful."));
		assertEquals("Careful.", onFx(description::getText));
		// A warning replaces the error, and the class list then holds only label and
		// description-warning, so the error class is gone.
		assertEquals(List.of("label", "description-warning"), onFx(() -> new ArrayList<String>(description.getStyleClass())));

		fx(() -> dialog.setErrorMessage(null));
		assertEquals(text, onFx(description::getText));
		// A null error message clears whichever message is showing and restores both the text and
		// the description class.
		assertEquals(List.of("label", "description"), onFx(() -> new ArrayList<String>(description.getStyleClass())));
		fx(dialog::close);
	}

	@Test
	void messagesStillShowAfterClearingOneOnADialogWithoutDescription() throws Exception {
		AbstractDialogController dialog = onFx(() -> {
			// An anonymous subclass with no-op overrides reuses the change log layout, so the
			// dialog has a descriptionLabel node.
			AbstractDialogController plain = new AbstractDialogController("Plain", null, "ChangeLogDialogLayout.fxml", null) {
				@Override protected void cancelPressed() { close(); }
				@Override protected void okPressed() { }
				@Override protected void initializeControls() { }
				@Override protected Image getImage() { return null; }
				@Override protected boolean validateDialog() { return true; }
				@Override protected Image getIcon() { return null; }
			};
			plain.show(TestHost.stage, false);
			return plain;
		});
		Label description = node(TestHost.window("Plain"), "descriptionLabel");

		// Clearing a message before any has been shown must not stop a later warning from taking
		// the warning class.
		fx(() -> dialog.setErrorMessage(null));
		fx(() -> dialog.setWarningMessage("Careful."));
		assertEquals(List.of("label", "description-warning"), onFx(() -> new ArrayList<String>(description.getStyleClass())));
		fx(dialog::close);
	}
}
