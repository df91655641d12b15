/*
 * Stand-in for the host product's firmware definition parser (com.pelviza.xctung.firmware), which
 * is not served here. It reads the plainest definition format, which this stand-in defines:
 *
 *   <firmwares>
 *     <firmware name="..."/>
 *   </firmwares>
 *
 * Each firmware element gives one XBeeFirmware of that file.
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLFirmwareParser {

	static final String ITEM_FIRMWARES = "firmwares";
	static final String ITEM_FIRMWARE = "firmware";
	static final String ATTR_NAME = "name";

	/**
	 * Parses the given firmware definition file.
	 *
	 * @param file The XML definition file.
	 * @param flag Accepted as the callers pass it; this stand-in does not use it.
	 * @return The firmware defined in the file.
	 * @throws ParsingException If the file is not a firmware definition.
	 */
	public static ArrayList<XBeeFirmware> parseFile(File file, boolean flag) throws ParsingException {
		Document document;
		try {
			document = new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ParsingException("Could not read firmware definition " + file, e);
		}
		Element root = document.getRootElement();
		if (!ITEM_FIRMWARES.equals(root.getName()))
			throw new ParsingException(file + " is not a firmware definition", null);

		ArrayList<XBeeFirmware> firmware = new ArrayList<XBeeFirmware>();
		for (int i = 0; i < root.elements(ITEM_FIRMWARE).size(); i++)
			firmware.add(new XBeeFirmware(file.getAbsolutePath().replace('\\', '/')));
		return firmware;
	}
}
