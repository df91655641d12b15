/*
 * Stand-in for the host product's firmware server constants (com.pelviza.xctung.ftp), which are
 * not served here. The default server name is a placeholder that never resolves; runs and tests
 * point the code at the firmware server stand-in with FTPAddon's custom server setting and the
 * port setting com.pelviza.xctung.fw.port.
 *
 * Server layout, under DIR_PATH_TO_DOWNLOAD (or DIR_PATH_XSTUDIO):
 *   DIR_NAME_TO_DOWNLOAD/<folder>/<firmware>.zip  firmware, and 93*.zip legacy release notes
 *   DIR_NAME_TO_DOWNLOAD/<remote table>           the force updates table
 *   DIR_NAME_BOOTLOADERS/<folder>/*.gbl           bootloaders
 *   DIR_NAME_RELEASE_NOTES/<folder>/93*.pdf       release notes
 *   DIR_NAME_REG_FIRMWARE, DIR_NAME_REG_RELEASE_NOTES  the regulatory ones, laid out the same way
 */
package com.pelviza.xctung.ftp.core;

public class DownloadFwMessages {

	public static final String PROPERTY_PORT = "com.pelviza.xctung.fw.port";

	public static final String FTP_SERVER = "firmware.pelviza.invalid";
	public static final String FTP_PORT = System.getProperty(PROPERTY_PORT, "21");
	public static final String FTP_LOGIN = "firmware";
	public static final String FTP_PASSWORD = "firmware";

	public static final String DIR_PATH_TO_DOWNLOAD = "/firmware";
	public static final String DIR_PATH_XSTUDIO = "/studio";
	public static final String DIR_NAME_TO_DOWNLOAD = "radio_firmwares";
	public static final String DIR_NAME_BOOTLOADERS = "bootloaders";
	public static final String DIR_NAME_RELEASE_NOTES = "release_notes";
	public static final String DIR_NAME_REG_FIRMWARE = "regulatory_firmwares";
	public static final String DIR_NAME_REG_RELEASE_NOTES = "regulatory_release_notes";
}
