/*
 * Checks the application update flow against a local repository folder that offers product
 * versions. offer rebuilds the repository with one folder per version, and check runs "Check for
 * updates" and returns the status lines shown. One test lets the host find and install the newest
 * version as it starts, then expects no further update. The other covers nothing newer, a declined
 * offer, and an install that fails because the repository vanishes, which leaves the version
 * offered again.
 */
package com.pelviza.efx.update;

import static com.pelviza.efx.host.TestHost.answer;
import static com.pelviza.efx.host.TestHost.fx;
import static com.pelviza.efx.host.TestHost.menu;
import static com.pelviza.efx.host.TestHost.onFx;
import static com.pelviza.efx.host.TestHost.waitForService;
import static com.pelviza.efx.host.TestHost.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;
import com.pelviza.xctung.ftp.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateTest {

	private static File repository;

	@BeforeAll
	static void prepare() throws Exception {
		repository = new File(TestHost.prepare(), "repository");
	}

	/**
	 * Deletes and recreates the repository, adding a product folder for each version given.
	 */
	private static void offer(String... versions) {
		FileUtils.delete(repository);
		repository.mkdirs();
		for (String version : versions)
			new File(repository, "com.pelviza.efx.product_" + version).mkdir();
	}

	/**
	 * @return What the status line showed during the check.
	 */
	private static List<String> check() throws Exception {
		// Clears the recorded statuses, so the returned list holds this check's lines only.
		TestHost.statuses.clear();
		menu("Check for updates");
		waitForService(AbstractUpdateManager.getService());
		return new ArrayList<String>(TestHost.statuses);
	}

	@Test
	void installsTheNewestVersionAtStartAndRestarts() throws Exception {
		offer("1.0.0", "1.1.0", "1.2.0");
		// With the second flag set, the host checks for updates as it starts, without the menu.
		TestHost.start(false, true);

		// The newest of the three offered versions is the one proposed.
		assertEquals("Version 1.2.0 is available. Do you want to install it?", answer(ButtonType.YES));
		// A second question is answered YES as well, after which the main stage stops showing.
		answer(ButtonType.YES);
		waitUntil("the application restarts", () -> {
			try {
				return !onFx(TestHost.stage::isShowing);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// After the install, nothing newer than 1.2.0 is offered.
		assertTrue(check().contains("No updates available."));
	}

	@Test
	void reportsNothingToUpdateAndKeepsTheVersionWhenDeclinedOrWhenTheRepositoryCannotBeRead() throws Exception {
		offer("1.0.0");
		TestHost.start(false, false);
		assertTrue(check().contains("No updates available."));

		offer("1.3.0");
		TestHost.statuses.clear();
		menu("Check for updates");
		answer(ButtonType.NO);
		waitForService(AbstractUpdateManager.getService());
		// Declining still reports the offered version and finishes the check.
		assertEquals(List.of("Checking for updates...", "Version 1.3.0 is available.", "Update check finished."), TestHost.statuses);

		menu("Check for updates");
		DialogPane question = TestHost.alert();
		// Removes the repository while the question is open, so the install that YES starts cannot
		// read it.
		FileUtils.delete(repository);
		fx(((Button) question.lookupButton(ButtonType.YES))::fire);
		waitUntil("the error is reported", () -> TestHost.statuses.stream().anyMatch(s -> s.startsWith("Update error: Could not update the application:")));
		waitForService(AbstractUpdateManager.getService());
		offer("1.3.0");
		menu("Check for updates");
		// The failed install kept the old version, so 1.3.0 is still proposed.
		assertEquals("Version 1.3.0 is available. Do you want to install it?", answer(ButtonType.NO), "a failed install leaves the version");
		waitForService(AbstractUpdateManager.getService());
	}
}
