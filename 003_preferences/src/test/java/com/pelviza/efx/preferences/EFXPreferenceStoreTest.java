/*
 * Checks that a preference store keeps stored values for a plug-in id across instances, while
 * defaults belong to the instance that set them.
 */
package com.pelviza.efx.preferences;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.host.TestHost;

import org.junit.jupiter.api.Test;

class EFXPreferenceStoreTest {

	@Test
	void keepsValuesForTheSameIdAndGivesTheDefaultOtherwise() throws Exception {
		TestHost.prepare();
		EFXPreferenceStore store = new EFXPreferenceStore("com.pelviza.test");
		store.setDefault("unset", true);
		store.setDefault("set", true);
		// setBoolean flushes the node, so a new instance for the same id reads false.
		store.setBoolean("set", false);

		EFXPreferenceStore again = new EFXPreferenceStore("com.pelviza.test");
		assertFalse(again.getBoolean("set"));
		// The new instance has no defaults, so an unstored key falls back to false.
		assertFalse(again.getBoolean("unset"), "defaults are the store's own");
		assertTrue(store.getBoolean("unset"));
		assertTrue(store.getDefaultBoolean("set"));
		// Another id names another node, where "set" was never stored.
		assertFalse(new EFXPreferenceStore("com.pelviza.other").getBoolean("set"));
	}
}
