/*
 * Stand-in for the host product's firmware model (com.pelviza.xctung.firmware), which is not
 * served here. It holds only what the plug-ins read: the definition file the firmware came from.
 */
package com.pelviza.xctung.firmware.models;

public class XBeeFirmware {

	private final String definitionFileLocation;

	public XBeeFirmware(String definitionFileLocation) {
		this.definitionFileLocation = definitionFileLocation;
	}

	/**
	 * @return the absolute path of the XML definition file, with '/' as separator.
	 */
	public String getDefinitionFileLocation() {
		return definitionFileLocation;
	}
}
