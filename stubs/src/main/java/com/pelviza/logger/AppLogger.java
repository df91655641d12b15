/*
 * Stand-in for the host product's logger (com.pelviza.logger), which is not served here.
 * It hands every message on to java.util.logging, under the name of the calling class.
 */
package com.pelviza.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {

	private static final String DEFAULT_LOGGER = "com.pelviza";

	public static void logInfo(String message, Class<?> source) {
		log(Level.INFO, message, source);
	}

	public static void logDebug(String message) {
		log(Level.FINE, message, null);
	}

	public static void logDebug(String message, Class<?> source) {
		log(Level.FINE, message, source);
	}

	public static void logTrace(String message, Class<?> source) {
		log(Level.FINEST, message, source);
	}

	public static void logError(String message, Class<?> source) {
		log(Level.SEVERE, message, source);
	}

	private static void log(Level level, String message, Class<?> source) {
		Logger.getLogger(source == null ? DEFAULT_LOGGER : source.getName()).log(level, message);
	}
}
