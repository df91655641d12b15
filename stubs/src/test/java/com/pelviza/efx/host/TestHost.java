package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.update.UpdateActivator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Starts the host stand-in for a test, as its main does, with its settings pointed at a new
 * folder, and works its windows as a user does.
 */
public class TestHost {

	public static File folder;
	public static File firmwareFolder;
	public static Stage stage;
	public static IEclipseContext context;

	/**
	 * Points the host's settings, the preferences and the temp folder at a new folder; call it
	 * before any plug-in class is used.
	 */
	public static File prepare() throws IOException {
		folder = Files.createTempDirectory("efx-test").toFile();
		firmwareFolder = new File(folder, "radio_firmwares");
		new File(folder, "tmp").mkdirs();
		System.setProperty("java.io.tmpdir", new File(folder, "tmp").getPath());
		System.setProperty("java.util.prefs.userRoot", new File(folder, "prefs").getPath());
		System.setProperty(Host.PROPERTY_FIRMWARE_FOLDER, firmwareFolder.getPath());
		System.setProperty(Host.PROPERTY_UPDATE_REPO, new File(folder, "repository").getPath());
		return folder;
	}

	/**
	 * Starts the host with the given start-up preferences stored.
	 */
	public static IEclipseContext start(boolean autoDownloadFirmware, boolean autoCheckUpdates) throws Exception {
		if (folder == null)
			prepare();
		InstallFirmwareActivator.getPreferenceStore().setBoolean("autoDownloadFw", autoDownloadFirmware);
		UpdateActivator.getPreferenceStore().setBoolean("autoCheckUpdates", autoCheckUpdates);
		try {
			Platform.startup(() -> Platform.setImplicitExit(false));
		} catch (IllegalStateException alreadyStarted) {
			// A second start in the same test class.
		}
		return onFx(() -> {
			stage = new Stage();
			context = Host.start(stage);
			stage.show();
			return context;
		});
	}

	public static <T> T onFx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	public static void fx(Runnable runnable) throws Exception {
		onFx(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Clicks the item of the host's menu with the given text.
	 */
	public static void menu(String text) throws Exception {
		fx(() -> {
			for (Menu menu : ((MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop()).getMenus())
				for (MenuItem item : menu.getItems())
					if (item.getText().equals(text))
						item.fire();
		});
	}

	/**
	 * @return The text of the host's status line.
	 */
	public static String status() throws Exception {
		return onFx(() -> ((Label) ((BorderPane) stage.getScene().getRoot()).getBottom()).getText());
	}

	public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting until " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until the status line shows the given text.
	 */
	public static void waitForStatus(String text) throws Exception {
		waitUntil("the status is " + text, () -> {
			try {
				return status().equals(text);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Waits for a window with the given title and returns it.
	 */
	public static Stage window(String title) throws Exception {
		Stage[] found = new Stage[1];
		waitUntil("the window " + title + " shows", () -> {
			try {
				found[0] = onFx(() -> (Stage) Window.getWindows().stream()
						.filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Returns the node of the given window with the given id.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T node(Stage window, String id) throws Exception {
		return onFx(() -> (T) window.getScene().lookup("#" + id));
	}

	/**
	 * Waits for an alert or dialog window of the given type, answers it with the given button and
	 * returns its text.
	 */
	public static String answer(ButtonType button) throws Exception {
		DialogPane[] pane = new DialogPane[1];
		waitUntil("an alert shows", () -> {
			try {
				pane[0] = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
						.map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
						.map(DialogPane.class::cast).findFirst().orElse(null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return pane[0] != null;
		});
		return onFx(() -> {
			((Button) pane[0].lookupButton(button)).fire();
			return pane[0].getContentText();
		});
	}
}
