/*
 * Stand-in for the host product's firmware tools (com.pelviza.xctung.firmware), which are not
 * served here: the error raised when a firmware file cannot be parsed.
 */
package com.pelviza.xctung.firmware.exceptions;

public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
