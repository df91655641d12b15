/*
 * Stand-in for the host product's FTP settings (com.pelviza.xctung.ftp), which are not served
 * here. The settings are system properties:
 *   com.pelviza.xctung.fw.server            custom firmware server, used instead of the default one
 *   com.pelviza.xctung.fw.connectionTimeout connect timeout in ms (default 10000)
 *   com.pelviza.xctung.fw.readTimeout       read timeout in ms (default 60000)
 */
package com.pelviza.xctung.ftp;

public class FTPAddon {

	public static final String PROPERTY_CUSTOM_SERVER = "com.pelviza.xctung.fw.server";
	public static final String PROPERTY_CONNECTION_TIMEOUT = "com.pelviza.xctung.fw.connectionTimeout";
	public static final String PROPERTY_READ_TIMEOUT = "com.pelviza.xctung.fw.readTimeout";

	public static String getCustomFirmwareFTPServer() {
		return System.getProperty(PROPERTY_CUSTOM_SERVER);
	}

	public static int getFTPFwConnectionTimeout() {
		return Integer.getInteger(PROPERTY_CONNECTION_TIMEOUT, 10000);
	}

	public static int getFTPFwReadTimeout() {
		return Integer.getInteger(PROPERTY_READ_TIMEOUT, 60000);
	}
}
