package com.pelviza.efx.installfirmware.utils;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.installfirmware.models.ForceUpdate;
import com.pelviza.efx.installfirmware.models.ForceUpdateAction;
import com.pelviza.efx.installfirmware.models.ForceUpdatesTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Utility class that writes/reads a force update table to/from XML format.
 *
 */
public class ForceUpdatesTableUtils implements XMLForceUpdatesTableConstants {

	/* Patterns that match the forced update rows in the remote table. */
	private static final String FORCE_UPDATE_PATTERN = String.format("^(.+),(.+), ?(%s) ?(, ?\"(.*)\" ?)?$", ForceUpdateAction.getAllValues()); //$NON-NLS-1$

	/* Patterns considered as wildcards in the remote table. */
	public static final String PREFIX_WILDCARD_PATTERN = "^(.*\\/)(.*)\\*$"; //$NON-NLS-1$
	/**
	 * Groups: folder ending in '/', optional prefix ending in '-' or '_', a 3 to 5 digit hex
	 * version, then a trailing '+'. For example, "fw/app-1A3+" gives "fw/", "app-" and "1A3".
	 * Without a separator, the prefix ends in a character that is no hex digit: "fw/router9508+"
	 * gives "fw/", "router" and "9508".
	 */
	public static final String VERSION_WILDCARD_PATTERN = "^(.*\\/)(.+-|.+_|[^-_]*[^-_0-9a-fA-F])?([0-9a-fA-F]{3,5})\\+$"; //$NON-NLS-1$

	/**
	 * Pattern for the remote firmware files.
	 *
	 * The groups in the version file pattern are:
	 * 1- The folder path, ending with '/'.
	 * 2- The optional file name prefix, ending with '-' or '_'.
	 *    Without a separator, it ends with a character that is no hex digit.
	 * 3- The version (3 to 5 digit hex number).
	 * 4- The optional suffix, starting with '_' or '-', before the ".zip" extension.
	 *
	 */
	public static final String VERSION_FILE_PATTERN = "^(.*\\/)(.+-|.+_|[^-_]*[^-_0-9a-fA-F])?([0-9a-fA-F]{3,5})(_.*|-.*)?\\.zip$"; //$NON-NLS-1$

	/**
	 * Parses the given file looking for forced update rows and converts it to an
	 * {@link ForceUpdatesTable} object.
	 *
	 * @param timestamp The timestamp of the force updates table file.
	 * @param size The size of the force updates table file.
	 * @param file The force updates file to parse.
	 *
	 * @return An {@link ForceUpdatesTable} object containing all the forced updates detailed in
	 * the force update file.
	 */
	public static ForceUpdatesTable generateRemoteTable(long timestamp, long size, File file) {
		// The table is returned even if the file is missing or a read fails. It is then empty, or
		// holds the rows read before the failure.
		ForceUpdatesTable table = new ForceUpdatesTable(timestamp, size);

		BufferedReader reader = null;
		String inputLine = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while ((inputLine = reader.readLine()) != null) {
				// Create the pattern.
				Pattern pattern = Pattern.compile(FORCE_UPDATE_PATTERN);
				// Groups: 1 is the firmware path, 2 is the app version, 3 is an action from
				// ForceUpdateAction.getAllValues(), 4 is the whole optional message clause and 5
				// is the message text inside its quotes. Group 1 is greedy, so group 2 gets only
				// the last field before the action.
				Matcher patternMatcher = pattern.matcher(inputLine);
				// Check if the current line is a forced update entry, it if not just skip it.
				if (!patternMatcher.matches()) continue;

				// Try to create the firmware path from the group 1.
				String firmwarePath = patternMatcher.group(1).trim();

				// Try to create the min version for the app from the group 2.
				String appVersion = patternMatcher.group(2).trim();

				// Try to create the action from the group 3.
				ForceUpdateAction action = ForceUpdateAction.valueOf(patternMatcher.group(3).trim().toUpperCase());
				if (action == null) continue;

				// Try to create the message.
				String message = "";
				// Group 5 is null when the line has no quoted message, so the message stays empty.
				if (patternMatcher.group(5) != null)
					message = patternMatcher.group(5).trim();

				// Add the entry as a wildcard if it matches any wildcard pattern, otherwise as a forced update.
				if (Pattern.compile(PREFIX_WILDCARD_PATTERN).matcher(firmwarePath).matches())
					table.addWildcard(new ForceUpdate(firmwarePath, appVersion, action, message));
				else if (Pattern.compile(VERSION_WILDCARD_PATTERN).matcher(firmwarePath).matches()) {
					// Both kinds of wildcard go into the same list. mergeTables tells them apart
					// again by matching the same two patterns, prefix first.
					table.addWildcard(new ForceUpdate(firmwarePath, appVersion, action, message));
				} else
					table.addForceUpdate(new ForceUpdate(firmwarePath, appVersion, action, message));
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Closing in finally releases the file on every path. A failure to close is ignored.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}

		return table;
	}

	/**
	 * Retrieves and converts the contents of the XML file into a {@link ForceUpdatesTable} object.
	 *
	 * @param file The {@link File} that contains the XML to retrieve.
	 *
	 * @return {@link ForceUpdatesTable} with the contents of the XML file or {@code null} if there was any error.
	 *
	 */
	public static ForceUpdatesTable readXMLTable(File file) {
		// Every failure here returns null, never a partial table.
		if (!file.exists())
			return null;

		Document document = null;
		SAXReader reader = new SAXReader();
		try {
			// Reject DOCTYPE declarations to prevent external entity expansion.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		} catch (SAXException e) {
		}

		try {
			document = reader.read(file);
			Element xmlTable = document.getRootElement();

			if (xmlTable == null || !xmlTable.getName().equals(ITEM_TABLE))
				return null;

			// Size and timestamp are required, and a missing one rejects the whole table. Entries
			// below are skipped one by one instead.
			if (xmlTable.element(ITEM_SIZE) == null || xmlTable.element(ITEM_TIMESTAMP) == null)
				return null;

			long size;
			long timestamp;
			// A non-numeric size or timestamp also rejects the whole table.
			try {
				size = Long.parseLong(xmlTable.element(ITEM_SIZE).getTextTrim());
				timestamp = Long.parseLong(xmlTable.element(ITEM_TIMESTAMP).getTextTrim());
			} catch (NumberFormatException e) {
				return null;
			}

			// Create table.
			ForceUpdatesTable table = new ForceUpdatesTable(timestamp, size);

			// Retrieve all wildcards.
			Element wildcardsElement = xmlTable.element(ITEM_WILDCARDS);
			if (wildcardsElement != null) {
				List<Element> wildcards = wildcardsElement.elements(ITEM_WILDCARD);
				for (Element forceUpdateElement : wildcards) {
					// Entries missing any of the four child elements are skipped. The min-app
					// element name comes from InstallFirmwareActivator.getItemMinApp(), so files
					// must be read with the same value they were written with.
					if (forceUpdateElement.element(ITEM_FIRMWARE_PATH) == null ||
							forceUpdateElement.element(InstallFirmwareActivator.getItemMinApp()) == null ||
							forceUpdateElement.element(ITEM_ACTION) == null ||
							forceUpdateElement.element(ITEM_MESSAGE) == null)
						continue;

					String firmwarePath = forceUpdateElement.element(ITEM_FIRMWARE_PATH).getTextTrim();
					String appVersion = forceUpdateElement.element(InstallFirmwareActivator.getItemMinApp()).getTextTrim();
					String message = forceUpdateElement.element(ITEM_MESSAGE).getTextTrim();
					ForceUpdateAction action = ForceUpdateAction.valueOf(forceUpdateElement.element(ITEM_ACTION).getTextTrim().toUpperCase());
					if (action == null) continue;

					table.addWildcard(new ForceUpdate(firmwarePath, appVersion, action, message));
				}
			}

			// Retrieve all force updates.
			Element forceUpdatesElement = xmlTable.element(ITEM_FORCE_UPDATES);
			if (forceUpdatesElement != null) {
				List<Element> forceUpdates = forceUpdatesElement.elements(ITEM_FORCE_UPDATE);
				for (Element forceUpdateElement : forceUpdates) {
					if (forceUpdateElement.element(ITEM_FIRMWARE_PATH) == null ||
							forceUpdateElement.element(InstallFirmwareActivator.getItemMinApp()) == null ||
							forceUpdateElement.element(ITEM_ACTION) == null ||
							forceUpdateElement.element(ITEM_MESSAGE) == null)
						continue;

					String firmwarePath = forceUpdateElement.element(ITEM_FIRMWARE_PATH).getTextTrim();
					String appVersion = forceUpdateElement.element(InstallFirmwareActivator.getItemMinApp()).getTextTrim();
					String message = forceUpdateElement.element(ITEM_MESSAGE).getTextTrim();
					ForceUpdateAction action = ForceUpdateAction.valueOf(forceUpdateElement.element(ITEM_ACTION).getTextTrim().toUpperCase());
					if (action == null) continue;

					ForceUpdate forceUpdate = new ForceUpdate(firmwarePath, appVersion, action, message);
					// from_wildcard and done are optional. Boolean.parseBoolean gives true only
					// for "true", in any case, and false for anything else.
					if (forceUpdateElement.element(ITEM_FROM_WILDCARD) != null)
						forceUpdate.setGeneratedFromWildcard(Boolean.parseBoolean(forceUpdateElement.element(ITEM_FROM_WILDCARD).getTextTrim()));

					if (forceUpdateElement.element(ITEM_DONE) != null)
						forceUpdate.setDone(Boolean.parseBoolean(forceUpdateElement.element(ITEM_DONE).getTextTrim()));

					table.addForceUpdate(forceUpdate);
				}
			}

			// Missing wildcards or force_updates sections leave those lists empty.
			return table;
		} catch (DocumentException e) {
			// Malformed XML ends up here, and so does a file rejected for its DOCTYPE.
			return null;
		}
	}

	/**
	 * Writes the given {@link ForceUpdatesTable} to the given XML file.
	 *
	 * @param table The table to write to the file.
	 * @param file The XML file where the table will be written.
	 */
	public static void writeXMLTable(ForceUpdatesTable table, File file) {
		// Create document for write into xml.
		Document document = DocumentFactory.getInstance().createDocument();

		// Add table: <table>
		Element tableElement = document.addElement(ITEM_TABLE);

		// Add table timestamp: <timestamp>###</timestamp>
		tableElement.addElement(ITEM_TIMESTAMP).addText(String.valueOf(table.getTimestamp()));

		// Add table size: <size>###</size>
		tableElement.addElement(ITEM_SIZE).addText(String.valueOf(table.getSize()));

		// Add wildcards: <wildcards></wildcards>
		Element wildcardsElement = tableElement.addElement(ITEM_WILDCARDS);
		// Wildcards are written without from_wildcard and done, matching what readXMLTable reads
		// for them.
		for (ForceUpdate wildcard : table.getWildcards()) {
			// Add force update element: <wildcard></wildcard>
			Element wildcardElement = wildcardsElement.addElement(ITEM_WILDCARD);

			// Add firmware path: <firmware_path>path</firmware_path>
			wildcardElement.addElement(ITEM_FIRMWARE_PATH).addText(wildcard.getFirmwarePath());

			// Add minimum application version: <###>version</###>
			wildcardElement.addElement(InstallFirmwareActivator.getItemMinApp()).addText(wildcard.getAppVersion());

			// Add action: <action>ACTION_NAME</action>
			wildcardElement.addElement(ITEM_ACTION).addText(wildcard.getAction().name());

			// Add message: <message>message</message>
			wildcardElement.addElement(ITEM_MESSAGE).addText(wildcard.getMessage());
		}

		// Add force updates: <force_updates></force_updates>
		Element forceUpdatesElement = tableElement.addElement(ITEM_FORCE_UPDATES);
		// Force updates also store from_wildcard and done, so both flags survive a write and read.
		for (ForceUpdate forceUpdate : table.getForceUpdates()) {
			// Add force update element: <force_update></force_update>
			Element forceUpdateElement = forceUpdatesElement.addElement(ITEM_FORCE_UPDATE);

			// Add firmware path: <firmware_path>path</firmware_path>
			forceUpdateElement.addElement(ITEM_FIRMWARE_PATH).addText(forceUpdate.getFirmwarePath());

			// Add minimum application version: <###>version</###>
			forceUpdateElement.addElement(InstallFirmwareActivator.getItemMinApp()).addText(forceUpdate.getAppVersion());

			// Add action: <action>ACTION_NAME</action>
			forceUpdateElement.addElement(ITEM_ACTION).addText(forceUpdate.getAction().name());

			// Add message: <message>message</message>
			forceUpdateElement.addElement(ITEM_MESSAGE).addText(forceUpdate.getMessage());

			// Add from wildcard: <from_wildcard>from_wildcard</from_wildcard>
			forceUpdateElement.addElement(ITEM_FROM_WILDCARD).addText(forceUpdate.isGeneratedFromWildcard() + ""); //$NON-NLS-1$

			// Add done: <done>done</done>
			forceUpdateElement.addElement(ITEM_DONE).addText(forceUpdate.isDone() + ""); //$NON-NLS-1$
		}

		// Write.
		FileOutputStream outFile = null;
		XMLWriter writer = null;
		try {
			if (!file.exists())
				file.createNewFile();

			// Opening the stream truncates any existing content of the file.
			outFile = new FileOutputStream(file);
			OutputFormat format = OutputFormat.createPrettyPrint();
			writer = new XMLWriter(outFile, format);

			writer.write(document);
			writer.flush();

		} catch (FileNotFoundException e) {
			// Errors are only printed, so the caller cannot tell whether the write succeeded.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outFile != null) {
				try {
					outFile.close();
				} catch (IOException e) {
				}
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Merges the two given force updates tables following these criteria:
	 * <ul>
	 * <li>The wildcards in the right table update the left one</li>
	 * <li>The forced updates in the right table that don't exist in the left one, are added to the final table</li>
	 * <li>The forced updates in the left table that don't exist in the right one, are removed from the final table</li>
	 * </ul>
	 *
	 * @param localTable The table which will be modified.
	 * @param remoteTable The table to merge into the local one.
	 *
	 * @return {@code localTable} modified with the contents of {@code remoteTable}.
	 */
	public static ForceUpdatesTable mergeTables(ForceUpdatesTable localTable, ForceUpdatesTable remoteTable) {
		// A null remote table discards the local one, and the result is null.
		if (remoteTable == null)
			return null;

		// With no local table, the remote object itself is returned.
		if (localTable == null)
			return remoteTable;

		// Set the size and the timestamp.
		localTable.setSize(remoteTable.getSize());
		// The remote size and timestamp always replace the local ones.
		localTable.setTimestamp(remoteTable.getTimestamp());

		// Add the wildcards from the right table to the left one.
		for (ForceUpdate wildcard : remoteTable.getWildcards()) {
			// Remote wildcards already present by equals are not added twice.
			if (!localTable.getWildcards().contains(wildcard))
				localTable.addWildcard(wildcard);
		}

		/*
		 * Check the wildcards that does not exist in the right table in order to remove them and remove the forced updates
		 * that were generated from them.
		 */
		Iterator<ForceUpdate> localWildcardsIterator = localTable.getWildcards().iterator();
		// Only wildcards missing from the remote table are removed. The iterator's remove allows
		// dropping them during the loop.
		while (localWildcardsIterator.hasNext()) {
			ForceUpdate wildcard = localWildcardsIterator.next();
			if (!remoteTable.getWildcards().contains(wildcard)) {
				// Check if the wildcard is a prefix wildcard, then remove all the firmwares with that prefix.
				Matcher patternMatcher = Pattern.compile(PREFIX_WILDCARD_PATTERN).matcher(wildcard.getFirmwarePath());
				// For example, "fw/app*" removes force updates whose path starts with "fw/app".
				if (patternMatcher.matches())
					localTable.removeForceUpdatesWithPrefix(patternMatcher.group(1) + patternMatcher.group(2));
				else {
					// Check if the wildcard is a prefix and version wildcard.
					patternMatcher = Pattern.compile(VERSION_WILDCARD_PATTERN).matcher(wildcard.getFirmwarePath());
					// For example, "fw/app-1A3+" removes entries with prefix "fw/app-" and version
					// "1A3".
					if (patternMatcher.matches())
						localTable.removeForceUpdatesWithPrefixAndVersion(patternMatcher.group(1) + (patternMatcher.group(2) == null ? "" : patternMatcher.group(2)), patternMatcher.group(3));
				}
				// The wildcard is dropped even if neither pattern matched its path.
				localWildcardsIterator.remove();
			}
		}

		// Make an auxiliary list containing all the forced updates that are present in the right table but not in the left one.
		LinkedList<ForceUpdate> forceUpdatesToAdd = new LinkedList<ForceUpdate>();
		// Additions are collected first so the local list is not changed while it is being
		// iterated.
		for (ForceUpdate remoteForceUpdate : remoteTable.getForceUpdates()) {
			boolean found = false;
			for (ForceUpdate localForceUpdate : localTable.getForceUpdates()) {
				// Wildcard-generated local entries do not count as matches, so an equal remote
				// entry is still added as an explicit one.
				if (!localForceUpdate.isGeneratedFromWildcard() && localForceUpdate.equals(remoteForceUpdate)) {
					found = true;
					break;
				}
			}
			if (!found)
				forceUpdatesToAdd.add(remoteForceUpdate);
		}
		// Add the force updates that where not present in the left table.
		for (ForceUpdate forceUpdate : forceUpdatesToAdd)
			localTable.addForceUpdate(forceUpdate);

		// Make an auxiliary list containing all the forced updates that are present in the left table but not in the right one.
		LinkedList<ForceUpdate> forceUpdatesToRemove = new LinkedList<ForceUpdate>();
		// Removals are collected first for the same reason as the additions.
		for (ForceUpdate localForceUpdate : localTable.getForceUpdates()) {
			// Do not remove the forced updates that were created using a wildacard from the left table.
			if (localForceUpdate.isGeneratedFromWildcard()) continue;

			boolean found = false;
			for (ForceUpdate remoteForceUpdate : remoteTable.getForceUpdates()) {
				if (remoteForceUpdate.equals(localForceUpdate)) {
					found = true;
					break;
				}
			}
			if (!found)
				forceUpdatesToRemove.add(localForceUpdate);
		}
		// Remove the force updates that were not present in the right table.
		for (ForceUpdate forceUpdate : forceUpdatesToRemove)
			localTable.removeForceUpdate(forceUpdate);

		// This is the same localTable object, now modified in place.
		return localTable;
	}
}
