/*
 * Fixes the behaviour of the static VersionUtils helpers: part-by-part version comparison,
 * operator conditions, inclusive ranges, and false results for bad input.
 */
package com.pelviza.efx.uicomponents.utils;

import static com.pelviza.efx.uicomponents.utils.VersionUtils.compareVersions;
import static com.pelviza.efx.uicomponents.utils.VersionUtils.versionMatchesCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

	@Test
	void comparesVersionsPartByPart() {
		// Missing trailing parts count as zero.
		assertEquals(0, compareVersions("1.2", "1.2.0"));
		// Parts are compared as numbers, so 10 is greater than 9.
		assertEquals(1, compareVersions("1.10", "1.9"));
		// These cases check exact return values, not only signs.
		assertEquals(2, compareVersions("1.2.3", "1.3"));
		assertEquals(-1, compareVersions("1", "1.0"));
		assertEquals(-1, compareVersions("1.0", "1.a"));
	}

	@Test
	void matchesConditions() {
		assertTrue(versionMatchesCondition("1.2", "<1.3"));
		assertFalse(versionMatchesCondition("1.3", "<1.3"));
		assertTrue(versionMatchesCondition("1.3", "<=1.3"));
		// Spaces are allowed after the operator, and 1.3.0 equals 1.3.
		assertTrue(versionMatchesCondition("1.3.0", "= 1.3"));
		// A bare version means equality.
		assertTrue(versionMatchesCondition("1.3", "1.3"));
		assertFalse(versionMatchesCondition("1.3.1", "1.3"));
		assertTrue(versionMatchesCondition("1.4", ">1.3"));
		assertFalse(versionMatchesCondition("1.3", ">1.3"));
		assertTrue(versionMatchesCondition("1.3", ">=1.3"));
		// ALL matches any string, even one that is not a version.
		assertTrue(versionMatchesCondition("anything", "ALL"));
	}

	@Test
	void rangesIncludeTheirBoundsOnly() {
		assertTrue(versionMatchesCondition("1.0", "range(1.0, 2.0)"));
		// Spaces are allowed around "range" and after the comma, and the upper bound is included.
		assertTrue(versionMatchesCondition("2.0.0", "range (1.0,2.0)"));
		assertFalse(versionMatchesCondition("0.9", "range(1.0, 2.0)"));
		assertFalse(versionMatchesCondition("2.0.1", "range(1.0, 2.0)"));
		// 2.5 lies above the one-part bound 2, so it is outside the range.
		assertFalse(versionMatchesCondition("2.5", "range(1, 2)"), "a bound of one part counts");
		assertTrue(versionMatchesCondition("1.5", "<2"));
	}

	@Test
	void rejectsInvalidInput() {
		// A version that cannot be parsed, an unknown operator, and an empty or null condition all
		// give false rather than throwing.
		assertFalse(versionMatchesCondition("1.a", "range(1.0, 2.0)"));
		assertFalse(versionMatchesCondition("1.a", ">1.0"));
		assertFalse(versionMatchesCondition("1.2", "~1.0"));
		assertFalse(versionMatchesCondition("1.2", ""));
		assertFalse(versionMatchesCondition("1.2", null));
	}
}
