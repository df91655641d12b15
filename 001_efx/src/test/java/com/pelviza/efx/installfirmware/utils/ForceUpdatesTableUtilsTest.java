/*
 * Checks the parsing, XML round trip and merging of force-updates tables. The host is started once
 * so the activator can supply the minimum app version written into XML. generateRemoteTable splits
 * text rows into concrete rows and wildcards, writeXMLTable and readXMLTable keep the timestamp,
 * size and each row's flags, and mergeTables folds a remote table into the local one in place.
 */
package com.pelviza.efx.installfirmware.utils;

import static com.pelviza.efx.host.TestHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.efx.installfirmware.models.ForceUpdate;
import com.pelviza.efx.installfirmware.models.ForceUpdateAction;
import com.pelviza.efx.installfirmware.models.ForceUpdatesTable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForceUpdatesTableUtilsTest {

	private static File folder;

	@BeforeAll
	static void startHost() throws Exception {
		// The table's min-app element is named by the activator, from the extension point.
		folder = TestHost.prepare();
		TestHost.start(false, false);
	}

	/**
	 * Builds a REINSTALL row for app version 1.0.0 with an empty message and the given flags.
	 */
	private static ForceUpdate update(String path, boolean fromWildcard, boolean done) {
		return new ForceUpdate(path, "1.0.0", ForceUpdateAction.REINSTALL, "", fromWildcard, done);
	}

	private static List<String> paths(List<ForceUpdate> updates) {
		return updates.stream().map(ForceUpdate::getFirmwarePath).collect(Collectors.toList());
	}

	@Test
	void readsRemoteRowsAndWildcards() throws Exception {
		// Covers a comment line, a quoted message holding a comma, fields with no spaces, "*" and
		// "+" rows, and an UPGRADE action.
		File text = write(new File(folder, "remote.txt"), String.join("\n",
				"# comment",
				"fw/a_100.zip, 1.2.0, REMOVE, \"Gone, sorry.\"",
				"fw/b_100.zip,1.0.0,REINSTALL",
				"fw/app*, 1.0.0, REINSTALL",
				"fw/x_1A3+, 1.0.0, REINSTALL",
				"fw/router9508+, 1.0.0, REINSTALL",
				"fw/c.zip, 1.0.0, UPGRADE", ""));

		// The size in the result comes from the second argument, 42, not from the text.
		ForceUpdatesTable table = ForceUpdatesTableUtils.generateRemoteTable(7, 42, text);

		assertEquals(42, table.getSize());
		// Only the two exact rows become force updates; the UPGRADE row appears in neither list.
		assertEquals(List.of("fw/a_100.zip", "fw/b_100.zip"), paths(table.getForceUpdates()));
		ForceUpdate removal = table.getForceUpdates().get(0);
		assertEquals("1.2.0", removal.getAppVersion());
		assertSame(ForceUpdateAction.REMOVE, removal.getAction());
		assertEquals("Gone, sorry.", removal.getMessage());
		assertEquals("", table.getForceUpdates().get(1).getMessage());
		// Both "*" and "+" rows are wildcards, kept in file order.
		assertEquals(List.of("fw/app*", "fw/x_1A3+", "fw/router9508+"), paths(table.getWildcards()));
	}

	@Test
	void writesAndReadsTheTableWithItsFlags() throws Exception {
		ForceUpdatesTable table = new ForceUpdatesTable(7, 42);
		table.addWildcard(update("fw/app*", false, false));
		table.addForceUpdate(update("fw/a_100.zip", false, true));
		// A row generated from a wildcard, whose flag must survive the round trip.
		table.addForceUpdate(update("fw/app_1.zip", true, false));
		File xml = new File(folder, "table.xml");

		ForceUpdatesTableUtils.writeXMLTable(table, xml);
		ForceUpdatesTable read = ForceUpdatesTableUtils.readXMLTable(xml);

		// The minimum app version written into the file is 1.0.0.
		assertTrue(Files.readString(xml.toPath()).contains("<min_app_version>1.0.0</min_app_version>"));
		assertEquals(7, read.getTimestamp());
		assertEquals(42, read.getSize());
		assertEquals(List.of("fw/app*"), paths(read.getWildcards()));
		assertEquals("fw/a_100.zip done,fw/app_1.zip wildcard", read.getForceUpdates().stream()
				.map(f -> f.getFirmwarePath() + (f.isDone() ? " done" : "") + (f.isGeneratedFromWildcard() ? " wildcard" : ""))
				.collect(Collectors.joining(",")));
	}

	@Test
	void mergesTheRemoteTableIntoTheLocalOne() {
		// Local rows: a done row, a plain row and rows generated from four wildcards, of which
		// only fw/kept* is also remote.
		ForceUpdatesTable local = new ForceUpdatesTable(1, 1);
		local.addWildcard(update("fw/app*", false, false));
		local.addWildcard(update("fw/x_100+", false, false));
		local.addWildcard(update("fw/kept*", false, false));
		local.addWildcard(update("fw/200+", false, false));
		local.addForceUpdate(update("fw/a.zip", false, true));
		local.addForceUpdate(update("fw/b.zip", false, false));
		local.addForceUpdate(update("fw/app_1.zip", true, false));
		local.addForceUpdate(update("fw/x_101.zip", true, false));
		local.addForceUpdate(update("fw/x_0FF.zip", true, false));
		local.addForceUpdate(update("fw/kept_1.zip", true, false));
		local.addForceUpdate(update("fw/201.zip", true, false));
		ForceUpdatesTable remote = new ForceUpdatesTable(2, 2);
		remote.addWildcard(update("fw/kept*", false, false));
		remote.addWildcard(update("fw/new*", false, false));
		remote.addForceUpdate(update("fw/a.zip", false, false));
		remote.addForceUpdate(update("fw/c.zip", false, false));

		// The merge updates the local table and returns it, taking the remote timestamp, size and
		// wildcards.
		ForceUpdatesTable merged = ForceUpdatesTableUtils.mergeTables(local, remote);

		assertSame(local, merged);
		assertEquals(2, merged.getTimestamp());
		assertEquals(2, merged.getSize());
		assertEquals(List.of("fw/kept*", "fw/new*"), paths(merged.getWildcards()));
		// fw/a.zip keeps its local place and state; fw/b.zip goes because the remote lacks it;
		// rows from dropped wildcards go when they match them; fw/x_0FF.zip stays, so it does not
		// match fw/x_100+; fw/c.zip is appended.
		assertEquals(List.of("fw/a.zip", "fw/x_0FF.zip", "fw/kept_1.zip", "fw/c.zip"), paths(merged.getForceUpdates()));
		assertTrue(merged.getForceUpdates().get(0).isDone(), "the local entry is kept with its state");
	}
}
