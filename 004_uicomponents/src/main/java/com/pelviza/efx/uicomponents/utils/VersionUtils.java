package com.pelviza.efx.uicomponents.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {

	/**
	 * Requires at least two numeric parts, so "1" alone is rejected.
	 */
	private static final String VERSION_PATTERN = "([0-9]+)(\\.[0-9]+)+";
	/**
	 * Groups 1 to 3 are the comparison form, with the operator in 2 and the version in 3. Groups 4
	 * to 6 are the range form, with the bounds in 5 and 6. versionMatchesCondition depends on this
	 * numbering.
	 */
	private static final String VERSION_CONDITION_PATTERN = "^(([<>]=?|=)? *([\\d]+(?:\\.[\\d]+){0,2}))|(range *\\((?:([\\d]+(?:\\.[\\d]+){0,2}), *([\\d]+(?:\\.[\\d]+){0,2}))\\))$";
	private static final String VERSION_CONDITION_ALL = "all";

	private static final char OPERAND_LESSER_THAN = '<';
	private static final char OPERAND_EQUALS = '=';
	private static final char OPERAND_GREATER_THAN = '>';

	/**
	 * Compare the versions given as parameter. Version must follow this pattern:
	 * {@code ([0-9]+)(\\.[0-9]+)+}
	 *
	 * @param version1 The 1st version string to compare.
	 * @param version2 The 2nd version string to compare.
	 *
	 * @return {@code 0} if both version were the same.<br>{@code 1} if the 1st
	 * version is newer than the 2nd version.<br>{@code 2} if the 2nd version
	 * is newer than the 1st version.<br>{@code -1} if one of the version is not
	 * correct.
	 */
	public static int compareVersions(String version1, String version2) {
		if (!isVersionString(version1) || !isVersionString(version2))
			return -1;

		String[] v1Array = version1.split("\\.");
		String[] v2Array = version2.split("\\.");

		// The shorter version is padded with zeros, so "1.2" equals "1.2.0".
		int maxLength = Math.max(v1Array.length, v2Array.length);
		int[] v1Int = new int[maxLength];
		int[] v2Int = new int[maxLength];
		for (int i=0; i<maxLength; i++) {
			v1Int[i] = 0;
			v2Int[i] = 0;
		}

		// A part too large for an int passes the pattern but makes parseInt throw
		// NumberFormatException.
		for (int i=0; i<v1Array.length; i++)
			v1Int[i] = Integer.parseInt(v1Array[i]);
		for (int i=0; i<v2Array.length; i++)
			v2Int[i] = Integer.parseInt(v2Array[i]);

		// The first differing part decides, compared as numbers: "1.10" vs "1.9" gives 10 > 9, so
		// it returns 1.
		for (int i=0; i<v1Int.length; i++) {
			if (v1Int[i] > v2Int[i])
				return 1;
			if (v1Int[i] < v2Int[i])
				return 2;
		}
		return 0;
	}

	/**
	 * Check if the string given as parameter is a valid version. Valid versions
	 * follow this pattern: {@code ([0-9]+)(\\.[0-9]+)+}
	 *
	 * @param version The version string to check.
	 *
	 * @return {@code true} if it is a valid version {@code false} otherwise.
	 */
	public static boolean isVersionString(String version) {
		// The whole string must match. A null version throws NullPointerException.
		return Pattern.matches(VERSION_PATTERN, version);
	}

	/**
	 * Check if the given version match the condition.
	 * 
	 * @param version The version.
	 * @param condition The condition of the specified version. Valid conditions
	 * must follow this pattern:
	 * {@code "^(([<>]=?|=)? *([\\d]+(?:\\.[\\d]+){0,2}))|(range *\\((?:([\\d]+(?:\\.[\\d]+){0,2}), *([\\d]+(?:\\.[\\d]+){0,2}))\\))$"}
	 * @return {@code true} if the version matches the condition, {@code false}
	 * otherwise.
	 */
	public static boolean versionMatchesCondition(String version, String condition) {
		if (condition == null || condition.isEmpty())
			return false;

		// "all" in any letter case accepts every version, even one that is not a valid version
		// string.
		if (condition.toLowerCase().equals(VERSION_CONDITION_ALL))
			return true;

		Pattern pattern = Pattern.compile(VERSION_CONDITION_PATTERN);
		Matcher matcher = pattern.matcher(condition);
		if (!matcher.matches())
			return false;

		if (matcher.group(1) != null) {
			// Condition by version comparison.
			String comparator = matcher.group(2);
			// A bound may have a single part, which ".0" makes a version string of the same value.
			String baseVersion = matcher.group(3) + ".0";

			// If there is no comparator, it is the same as "=".
			if (comparator == null || comparator.isEmpty()) {
				// Equality is symmetric, so the swapped argument order does not matter here.
				if (compareVersions(baseVersion, version) == 0)
					return true;
				return false;
			}
			// For "<=" and ">=", equality is checked first. Otherwise the strict test on the first
			// character decides. For example, ">=1.2" accepts "1.2" here.
			if (comparator.length() == 2 && compareVersions(version, baseVersion) == 0)
				return true;

			switch (comparator.charAt(0)) {
			case OPERAND_GREATER_THAN:
				// An invalid version makes compareVersions return -1, which matches none of these
				// cases, so the condition is false.
				return compareVersions(version, baseVersion) == 1;
			case OPERAND_EQUALS:
				return compareVersions(version, baseVersion) == 0;
			case OPERAND_LESSER_THAN:
				return compareVersions(version, baseVersion) == 2;
			default:
				return false;
			}
		}
		if (matcher.group(4) != null) {
			// Condition by version range.
			String baseVersion1 = matcher.group(5) + ".0";
			String baseVersion2 = matcher.group(6) + ".0";

			// Both bounds are inclusive: range(1.0, 2.0) accepts 1.0 and 2.0 and rejects 0.9 and
			// 2.1.
			// An invalid version is in no range.
			if (!isVersionString(version) || compareVersions(version, baseVersion1) == 2 || compareVersions(version, baseVersion2) == 1)
				return false;
			return true;
		}

		return false;
	}
}
