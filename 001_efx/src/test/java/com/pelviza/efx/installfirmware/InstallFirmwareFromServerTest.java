/*
 * Runs "Update firmware library" from a local FTP server in its default server mode. The server
 * holds new, installed and regulatory firmware, release-note archives of different ages, a
 * bootloader and a PDF. The first run downloads only what is missing, keeps only the newest notes
 * and leaves regulatory firmware out. A second run with the regulatory property set adds that
 * firmware, and a third finds nothing new and tells the user so.
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.answer;
import static com.pelviza.efx.host.TestHost.firmwareFolder;
import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.node;
import static com.pelviza.efx.host.TestHost.status;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.host.TestHost.write;
import static com.pelviza.efx.host.TestHost.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.Host;
import com.pelviza.efx.host.TestHost;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;

class InstallFirmwareFromServerTest {

	/**
	 * The dialog opens in server mode, so OK alone starts a download from the server; shared with
	 * the server-errors test.
	 */
	static void updateFromServer() throws Exception {
		menu("Update firmware library...");
		fx(((Button) node(TestHost.window("Update firmware library"), "okButton"))::fire);
	}

	/**
	 * Template file names, sorted and comma-joined, read while holding the list's monitor.
	 */
	private static String templates() {
		synchronized (Host.getTemplates()) {
			return Host.getTemplates().stream().map(XBeeFirmware::getDefinitionFileLocation).map(p -> new File(p).getName()).sorted().collect(Collectors.joining(","));
		}
	}

	@Test
	void downloadsWhatIsMissingThenFindsTheLibraryUpToDate() throws Exception {
		File server = new File(TestHost.prepare(), "server/firmware");
		File firmware = new File(server, "radio_firmwares/xb24");
		zip(new File(firmware, "xb24_1234.zip"), "xb24/xb24_1234.mxi", "new firmware");
		// This archive carries an extra file; the definition is already installed, so the extra
		// must not appear locally.
		zip(new File(firmware, "xb24_1000.zip"), "xb24/xb24_1000.mxi", "installed firmware", "xb24/xb24_1000_extra.bin", "extra");
		// Two notes archives with modification times set 500,000,000,000 ms apart; only the later
		// one's text should end up installed.
		zip(new File(firmware, "93000100.zip"), "93000100.txt", "older notes").setLastModified(1_000_000_000_000L);
		zip(new File(firmware, "93000200.zip"), "93000200.txt", "newest notes").setLastModified(1_500_000_000_000L);
		write(new File(server, "radio_firmwares/force_updates.txt"), "# no force updates\n");
		write(new File(server, "bootloaders/xb3_bootloaders/xb3-boot-rf_1.8.1.gbl"), "bootloader");
		write(new File(server, "release_notes/xb24/93000300.pdf"), "release notes");
		zip(new File(server, "regulatory_firmwares/xb24/xb24_1300.zip"), "xb24/xb24_1300.mxi", "regulatory firmware");
		FtpServer ftp = TestHost.startServer(server.getParentFile(), "firmware");
		// Preinstalls xb24_1000, so the update treats it as present.
		write(new File(firmwareFolder, "xb24/xb24_1000.xml"), "<firmwares><firmware name=\"xb24_1000\"/></firmwares>");
		TestHost.start(false, false);

		updateFromServer();
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());

		File xb24 = new File(firmwareFolder, "xb24");
		assertTrue(new File(xb24, "xb24_1234.xml").isFile());
		assertFalse(new File(xb24, "xb24_1000_extra.bin").exists(), "installed firmware is not downloaded again");
		assertTrue(new File(firmwareFolder, "xb3_bootloaders/xb3-boot-rf_1.8.1.gbl").isFile());
		assertTrue(new File(xb24, "93000300.pdf").isFile());
		// The newest notes are stored under the folder's name, xb24.txt, and the archives
		// themselves are not kept.
		assertEquals("newest notes", Files.readString(new File(xb24, "xb24.txt").toPath()));
		assertFalse(new File(xb24, "93000100.zip").exists());
		assertFalse(new File(xb24, "xb24_1300.xml").exists(), "regulatory firmware only when preferred");
		assertEquals("xb24_1000.xml,xb24_1234.xml", templates());
		assertEquals("Firmware library update finished.", status());

		// Turns on regulatory firmware, which the next run must then download.
		System.setProperty(Host.PROPERTY_REGULATORY_FIRMWARE, "true");
		updateFromServer();
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(new File(xb24, "xb24_1300.xml").isFile());

		updateFromServer();
		// The third run finds nothing missing and shows this message, which OK closes.
		assertEquals("No new firmware was found. The firmware library is up to date.", answer(ButtonType.OK));
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		ftp.stop();
	}
}
