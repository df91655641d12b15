/*
 * Drives the "Update firmware library" dialog in its local-file mode. chooseFile types a path and
 * waits until the error label and the OK button agree, then returns the error. The test covers an
 * empty path, a folder, a long missing path and a valid zip. It then installs the zip, declines
 * and then accepts a reinstall of the same file, and checks that a file that is not a zip archive
 * is logged as one that could not be decompressed.
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.answer;
import static com.pelviza.efx.host.TestHost.firmwareFolder;
import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.onFx;
import static com.pelviza.efx.host.TestHost.status;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.host.TestHost.waitUntil;
import static com.pelviza.efx.host.TestHost.write;
import static com.pelviza.efx.host.TestHost.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.Host;
import com.pelviza.efx.host.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class InstallFirmwareFromFileTest {

	/**
	 * Opens the dialog, chooses a local file, types the path and waits for the dialog's verdict.
	 *
	 * @return The dialog's error, empty when OK is enabled.
	 */
	private static String chooseFile(Stage dialog, String path) throws Exception {
		// Looks up the nodes by id before typing, so the wait below can poll them.
		Label error = node(dialog, "errorLabel");
		Button ok = node(dialog, "okButton");
		fx(() -> ((TextField) dialog.getScene().lookup("#localFwPathTextField")).setText(path));
		// The verdict is settled when the label is empty exactly while OK is enabled, or shows an
		// error while OK is disabled.
		waitUntil("the path is validated", () -> {
			try {
				return onFx(() -> error.getText().isEmpty() != ok.isDisabled());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return onFx(error::getText);
	}

	private static Stage openDialogForFile() throws Exception {
		menu("Update firmware library...");
		Stage dialog = TestHost.window("Update firmware library");
		RadioButton remote = node(dialog, "installRemoteRadio");
		// The second toggle of the source group is the local-file choice; firing it switches the
		// dialog away from the server.
		fx(() -> ((RadioButton) remote.getToggleGroup().getToggles().get(1)).fire());
		return dialog;
	}

	@Test
	void installsAZipRefusingBadPathsAndAskingBeforeInstallingAgain() throws Exception {
		File zip = zip(new File(TestHost.prepare(), "xb24_2000.zip"), "xb24/xb24_2000.mxi", "firmware");
		TestHost.start(false, false);

		Stage dialog = openDialogForFile();
		assertEquals("Select the firmware file to install.", chooseFile(dialog, ""));
		// A folder is not a firmware file, so its error starts with "The file ".
		assertTrue(chooseFile(dialog, zip.getParent()).startsWith("The file "));
		// An error on two lines leaves OK whole in the dialog, which keeps its size.
		chooseFile(dialog, "/home/user/firmware/downloads/local/missing_1099.zip");
		Button ok = node(dialog, "okButton");
		assertTrue(onFx(() -> {
			// Forces a layout pass so the bounds below reflect the two-line error.
			ok.getScene().getRoot().layout();
			return ok.localToScene(ok.getBoundsInLocal()).getMaxY() <= ok.getScene().getHeight();
		}));
		assertEquals("", chooseFile(dialog, zip.getPath()));
		fx(ok::fire);
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());

		// The zip's .mxi is installed as an .xml definition in the firmware folder and becomes the
		// first template.
		File installed = new File(firmwareFolder, "xb24/xb24_2000.xml");
		assertTrue(installed.isFile());
		assertEquals(installed.getAbsolutePath(), Host.getTemplates().get(0).getDefinitionFileLocation());
		assertEquals("Firmware library update finished.", status());

		// Overwrites the definition, so a reinstall can be told apart by its content.
		write(installed, "<firmwares/>");
		dialog = openDialogForFile();
		chooseFile(dialog, zip.getPath());
		fx(((Button) node(dialog, "okButton"))::fire);
		// Declining the "already installed" question leaves the overwritten definition untouched.
		assertTrue(answer(ButtonType.NO).contains("xb24_2000 is already installed"));
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertEquals("<firmwares/>", Files.readString(installed.toPath()));

		dialog = openDialogForFile();
		chooseFile(dialog, zip.getPath());
		fx(((Button) node(dialog, "okButton"))::fire);
		// Accepting the question reinstalls it, restoring a definition that names xb24_2000.
		answer(ButtonType.YES);
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(Files.readString(installed.toPath()).contains("xb24_2000"));

		// A file that is not a zip archive is reported as one that could not be decompressed.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Collects the install task's log records in memory.
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger logger = Logger.getLogger(InstallFirmwareTask.class.getName());
		logger.addHandler(handler);
		dialog = openDialogForFile();
		chooseFile(dialog, write(new File(TestHost.folder, "bad_9999.zip"), "not a zip").getPath());
		fx(((Button) node(dialog, "okButton"))::fire);
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		// StreamHandler buffers its output, so it is flushed before the log is read.
		handler.flush();
		// (?s) lets ".*" span the record's line breaks.
		assertTrue(log.toString().matches("(?s).*Could not decompress \\S*bad_9999\\.zip.*"));
	}
}
