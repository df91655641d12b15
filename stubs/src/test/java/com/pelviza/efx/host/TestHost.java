package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.update.UpdateActivator;

import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.concurrent.Service;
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

import org.apache.ftpserver.FtpServer;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Starts the host stand-in for a test, as its main does, with its settings pointed at a new
 * folder, and works its windows as a user does.
 */
public class TestHost {

	public static File folder;
	public static File firmwareFolder;
	public static Stage stage;
	/** Each text the status line showed, in order. */
	public static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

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
			IEclipseContext context = Host.start(stage);
			((Label) ((BorderPane) stage.getScene().getRoot()).getBottom()).textProperty().addListener((o, old, text) -> statuses.add(text));
			stage.show();
			return context;
		});
	}

	/**
	 * Starts the firmware server stand-in on a free port of this machine, with the given login,
	 * and points the settings at it; call it before the plug-ins' firmware classes are used.
	 */
	public static FtpServer startServer(File root, String password) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(FTPAddon.PROPERTY_CUSTOM_SERVER, "127.0.0.1");
		System.setProperty(DownloadFwMessages.PROPERTY_PORT, String.valueOf(port));
		return FirmwareServer.start(root, Integer.parseInt(DownloadFwMessages.FTP_PORT), DownloadFwMessages.FTP_LOGIN, password);
	}

	/**
	 * Writes a zip file holding the given entries, each followed by its content.
	 */
	public static File zip(File file, String... entriesAndContents) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entriesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(entriesAndContents[i]));
				out.write(entriesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/**
	 * Writes the given text to the file, creating its folder.
	 */
	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Waits until the given service has run and stopped.
	 */
	public static void waitForService(Service<?> service) throws Exception {
		waitUntil("the service stops", () -> {
			try {
				return onFx(() -> !service.isRunning());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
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
	public static void menu(String text) {
		// Not waited for: the item may open a dialog that waits for the user.
		Platform.runLater(() -> {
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
	 * Waits for an alert and returns its pane.
	 */
	public static DialogPane alert() throws Exception {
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
		return pane[0];
	}

	/**
	 * Waits for an alert, answers it with the given button and returns its text.
	 */
	public static String answer(ButtonType button) throws Exception {
		DialogPane pane = alert();
		return onFx(() -> {
			((Button) pane.lookupButton(button)).fire();
			return pane.getContentText();
		});
	}
}
