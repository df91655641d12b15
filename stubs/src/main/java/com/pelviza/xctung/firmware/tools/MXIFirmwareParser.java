/*
 * Plain stand-in for the host product's MXI firmware converter (com.pelviza.xctung.firmware),
 * which is not served here. It does not read the MXI format: for each .mxi file under the folder
 * it writes, beside it, a definition in the format XMLFirmwareParser reads, named after the file.
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.ftp.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.XMLWriter;

public class MXIFirmwareParser {

	private static final String MXI_EXTENSION = ".mxi";

	/**
	 * Generates an XML definition beside each .mxi file found under the given folder.
	 *
	 * @param folder The folder to look in, sub-folders included.
	 * @param flag Accepted as the callers pass it; this stand-in does not use it.
	 * @throws ParsingException If a definition cannot be written.
	 */
	public static void generateXMLFiles(String folder, boolean flag) throws ParsingException {
		for (File mxi : FileUtils.listFiles(new File(folder), MXI_EXTENSION)) {
			String name = mxi.getName().substring(0, mxi.getName().length() - MXI_EXTENSION.length());
			Document document = DocumentHelper.createDocument();
			document.addElement(XMLFirmwareParser.ITEM_FIRMWARES).addElement(XMLFirmwareParser.ITEM_FIRMWARE)
					.addAttribute(XMLFirmwareParser.ATTR_NAME, name);
			try (FileOutputStream out = new FileOutputStream(new File(mxi.getParentFile(), name + ".xml"))) {
				new XMLWriter(out).write(document);
			} catch (IOException e) {
				throw new ParsingException("Could not write the definition of " + mxi, e);
			}
		}
	}
}
