/*
 * Checks that a firmware library update reports server failures in the status line. Starting the
 * FTP server with another password makes the login fail with FTP reply 530, and stopping the
 * server makes the next run fail to connect.
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.status;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.installfirmware.InstallFirmwareFromServerTest.updateFromServer;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;

class InstallFirmwareServerErrorsTest {

	@Test
	void reportsARefusedLoginAndAnUnreachableServer() throws Exception {
		File server = new File(TestHost.prepare(), "server");
		// The server expects another password than the host sends, so login is refused.
		FtpServer ftp = TestHost.startServer(server, "another password");
		TestHost.start(false, false);

		updateFromServer();
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(status().matches("(?s)Firmware library update error: .*Could not log in.*530.*"), status());

		ftp.stop();
		// The server is stopped, so the connection itself is refused.
		updateFromServer();
		waitForService(InstallFirmwareActivator.getInstallFwManager().getService());
		assertTrue(status().matches("(?s)Firmware library update error: .*Connection refused.*"), status());
	}
}
