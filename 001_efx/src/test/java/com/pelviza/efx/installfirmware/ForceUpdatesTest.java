/*
 * Runs the "Force updates" action against a local FTP server and checks every outcome a row of the
 * remote table can have. The server holds firmware archives and a force_updates.txt whose rows
 * name exact archives, "*" wildcards and "name+" rows. Matching definitions are installed locally
 * with placeholder content, and a local table marks one row as already done. The test then asserts
 * which definitions were rewritten, kept or deleted, and which templates the host lists. Last, it
 * reads back the saved local table to check its size, its wildcards and the done flag of each row.
 */
package com.pelviza.efx.installfirmware;

import static com.pelviza.efx.host.TestHost.answer;
import static com.pelviza.efx.host.TestHost.firmwareFolder;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.host.TestHost.write;
import static com.pelviza.efx.host.TestHost.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.Host;
import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.installfirmware.models.ForceUpdate;
import com.pelviza.efx.installfirmware.models.ForceUpdateAction;
import com.pelviza.efx.installfirmware.models.ForceUpdatesTable;
import com.pelviza.efx.installfirmware.utils.ForceUpdatesTableUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;

class ForceUpdatesTest {

	/**
	 * Placeholder definition content: a file that still equals it after the run was not
	 * reinstalled.
	 */
	private static final String OLD = "<firmwares><firmware name=\"old\"/></firmwares>";

	@Test
	void synchronizesTheTableThenReinstallsAndRemovesFirmware() throws Exception {
		File server = new File(TestHost.prepare(), "server/firmware/radio_firmwares");
		// Server archives, each holding a definition under the xb24 folder; xb24_1100 is absent
		// because its row removes it.
		for (String name : new String[] { "xb24_1234", "xb24_2000", "xb24_2100", "xb24_1300", "xb24_1500", "router9600", "router9000", "a001" })
			zip(new File(server, "xb24/" + name + ".zip"), "xb24/" + name + ".mxi", "firmware");
		// Seven rows plus an empty last line: exact reinstalls, a removal with a quoted message, a
		// "*" wildcard, a row for app version 9.0.0, an already-done row and two "+" rows.
		write(new File(server, "force_updates.txt"), String.join("\n",
				"xb24/xb24_1234.zip, 1.0.0, REINSTALL",
				"xb24/xb24_1100.zip, 1.0.0, REMOVE, \"Withdrawn.\"",
				"xb24/xb24_2*, 1.0.0, REINSTALL",
				"xb24/xb24_1300.zip, 9.0.0, REINSTALL",
				"xb24/xb24_1500.zip, 1.0.0, REINSTALL",
				"xb24/router9508+, 1.0.0, REINSTALL",
				"xb24/a000+, 1.0.0, REINSTALL", ""));
		FtpServer ftp = TestHost.startServer(server.getParentFile().getParentFile(), "firmware");
		File xb24 = new File(firmwareFolder, "xb24");
		// Installs placeholder definitions for the firmware the rows may act on; xb24_2100 is left
		// out, so its wildcard match finds nothing installed.
		for (String name : new String[] { "xb24_1234", "xb24_1100", "xb24_2000", "xb24_1300", "xb24_1500", "router9600", "router9000", "a001" })
			write(new File(xb24, name + ".xml"), OLD);
		TestHost.start(false, false);
		// A local table where xb24_1500 is already done, so its remote row must be skipped.
		ForceUpdatesTable doneBefore = new ForceUpdatesTable(0, 0);
		doneBefore.addForceUpdate(new ForceUpdate("xb24/xb24_1500.zip", "1.0.0", ForceUpdateAction.REINSTALL, "", false, true));
		File localTable = new File(firmwareFolder, "force_updates.xml");
		ForceUpdatesTableUtils.writeXMLTable(doneBefore, localTable);
		// Reloads the firmware library so the placeholder definitions become the host's templates
		// before the action runs.
		InstallFirmwareActivator.getInstallFwManager().loadXBeeFirmware(firmwareFolder.getPath(), false);

		menu("Force updates");
		// The REMOVE row reports its message in a dialog, which OK closes before the service can
		// finish.
		assertEquals("The firmware xb24_1100 was removed: Withdrawn.", answer(ButtonType.OK));
		waitForService(InstallFirmwareActivator.getForceupdatesManager().getService());

		assertFalse(Files.readString(new File(xb24, "xb24_1234.xml").toPath()).equals(OLD));
		assertFalse(Files.readString(new File(xb24, "xb24_2000.xml").toPath()).equals(OLD), "wildcard rows apply");
		assertFalse(new File(xb24, "xb24_2100.xml").exists(), "firmware that is not installed is not re-installed");
		assertFalse(Files.readString(new File(xb24, "router9600.xml").toPath()).equals(OLD), "a name without separator before the version");
		// router9000 lies below router9508+, while router9600 above is reinstalled.
		assertEquals(OLD, Files.readString(new File(xb24, "router9000.xml").toPath()), "older versions are not re-installed");
		assertFalse(Files.readString(new File(xb24, "a001.xml").toPath()).equals(OLD), "a version without name");
		assertFalse(new File(xb24, "xb24_1100.xml").exists());
		assertEquals(OLD, Files.readString(new File(xb24, "xb24_1300.xml").toPath()), "rows for a newer application wait");
		assertEquals(OLD, Files.readString(new File(xb24, "xb24_1500.xml").toPath()), "done rows are not run again");
		// Streams the shared template list while holding its monitor.
		synchronized (Host.getTemplates()) {
			// Only xb24_1100 has left the list, by removal; xb24_2100 never joined it.
			assertEquals("a001.xml,router9000.xml,router9600.xml,xb24_1234.xml,xb24_1300.xml,xb24_1500.xml,xb24_2000.xml", Host.getTemplates().stream()
					.map(XBeeFirmware::getDefinitionFileLocation).map(p -> new File(p).getName()).sorted().collect(Collectors.joining(",")));
		}

		ForceUpdatesTable saved = ForceUpdatesTableUtils.readXMLTable(localTable);
		// The saved size equals the byte length of the remote text file.
		assertEquals(new File(server, "force_updates.txt").length(), saved.getSize());
		assertEquals("xb24/xb24_2*", saved.getWildcards().get(0).getFirmwarePath());
		// Wildcard matches appear as rows of their own; xb24_2100 stays not done because it was
		// not installed, and xb24_1300 waits for app version 9.0.0.
		assertEquals("xb24/a001.zip=true,xb24/router9600.zip=true,xb24/xb24_1100.zip=true,xb24/xb24_1234.zip=true,xb24/xb24_1300.zip=false,xb24/xb24_1500.zip=true,"
				+ "xb24/xb24_2000.zip=true,xb24/xb24_2100.zip=false", saved.getForceUpdates().stream()
				.map(f -> f.getFirmwarePath() + "=" + f.isDone()).sorted().collect(Collectors.joining(",")));
		ftp.stop();
	}
}
