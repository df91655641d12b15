/*
 * Checks what the host installs as it starts, depending on its first start flag. An archive left
 * in the install temporary folder is always picked up. Only with the flag set does the start also
 * run force updates and download the server's missing firmware.
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.firmwareFolder;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.host.TestHost.write;
import static com.pelviza.efx.host.TestHost.zip;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;

class InstallAtStartTest {

	@Test
	void installsLeftFilesOnlyOrUpdatesEverythingAsTheSettingAsks() throws Exception {
		File server = new File(TestHost.prepare(), "server/firmware/radio_firmwares");
		zip(new File(server, "xb24/xb24_1234.zip"), "xb24/xb24_1234.mxi", "firmware");
		write(new File(server, "force_updates.txt"), "# no force updates\n");
		FtpServer ftp = TestHost.startServer(server.getParentFile().getParentFile(), "firmware");
		// Left in the temporary folder, as after an install that did not finish.
		zip(new File(InstallFirmwareActivator.TEMP_DIR, "xb24_3000.zip"), "xb24/xb24_3000.mxi", "left firmware");

		// With the flag false, only the left archive is installed: no server firmware and no local
		// force-updates table.
		TestHost.start(false, false);
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(new File(firmwareFolder, "xb24/xb24_3000.xml").isFile());
		assertFalse(new File(firmwareFolder, "xb24/xb24_1234.xml").exists());
		assertFalse(new File(firmwareFolder, "force_updates.xml").exists());

		// With the flag true, the local table is written and the server firmware is downloaded.
		TestHost.start(true, false);
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(new File(firmwareFolder, "force_updates.xml").isFile(), "force updates ran first");
		assertTrue(new File(firmwareFolder, "xb24/xb24_1234.xml").isFile());
		ftp.stop();
	}
}
