package com.pelviza.efx.installfirmware.models;

import java.util.Objects;

/**
 * Represents a force update entry.
 * 
 *
 */
public class ForceUpdate {

	private final String firmwarePath;
	private final String appVersion;
	private final ForceUpdateAction action;
	private final String message;
	/**
	 * Mutable flags. Equals and hashCode ignore them, so marking an entry done or
	 * wildcard-generated keeps it equal to the same entry without the flags.
	 */
	private boolean generatedFromWildcard = false;
	private boolean done = false;
	
	/**
	 * Creates a new instance of {@link ForceUpdate} with the provided parameters.
	 * 
	 * @param firmwarePath firmware file path.
	 * @param appVersion firmware version.
	 * @param action force update action.
	 * @param message force update message.
	 */
	public ForceUpdate(String firmwarePath, String appVersion, ForceUpdateAction action, String message) {
		// Entries built this way start neither wildcard-generated nor done.
		this(firmwarePath, appVersion, action, message, false, false);
	}
	
	/**
	 * Creates a new instance of {@link ForceUpdate} with the provided parameters.
	 * 
	 * @param firmwarePath firmware file path.
	 * @param appVersion firmware version.
	 * @param action force update action.
	 * @param message force update message.
	 * @param generatedFromWildcard Indicates whether this force update was generated from a wildcard.
	 * @param done Indicates whether the force update has been completed or not.
	 */
	public ForceUpdate(String firmwarePath, String appVersion, ForceUpdateAction action, String message, boolean generatedFromWildcard, boolean done) {
		this.firmwarePath = firmwarePath;
		this.appVersion = appVersion;
		this.action = action;
		this.message = message;
		this.generatedFromWildcard = generatedFromWildcard;
		this.done = done;
	}
	
	/**
	 * Retrieves whether this force update has been completed (installed) or not.
	 * 
	 * @return {@code True} if the force update has been completed, {@code false} otherwise.
	 */
	public boolean isDone() {
		return done;
	}
	
	/**
	 * Sets whether this force update has been completed (installed) or not.
	 * 
	 * @param done {@code True} if the force update has been completed, {@code false} otherwise.
	 */
	public void setDone(boolean done) {
		this.done = done;
	}
	
	/**
	 * Retrieves whether this force update has been generated from a wildcard or not.
	 * 
	 * @return {@code True} if the force update has been generated from a wildcard, {@code false} otherwise.
	 */
	public boolean isGeneratedFromWildcard() {
		return generatedFromWildcard;
	}
	
	/**
	 * Sets whether this force update has been generated from a wildcard or not.
	 * 
	 * @param generatedFromWildcard {@code True} if the force update has been generated from a wildcard, {@code false} otherwise.
	 */
	public void setGeneratedFromWildcard(boolean generatedFromWildcard) {
		this.generatedFromWildcard = generatedFromWildcard;
	}

	/**
	 * Retrieves the firmware path of this force update.
	 * 
	 * @return the firmwarePath Firmware path.
	 */
	public String getFirmwarePath() {
		return firmwarePath;
	}

	/**
	 * Retrieves the application version of this force update.
	 * 
	 * @return the appVersion Application version.
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Retrieves the action to perform in this force update.
	 * 
	 * @return the action Force update action.
	 */
	public ForceUpdateAction getAction() {
		return action;
	}

	/**
	 * Retrieves the message of this force update.
	 * 
	 * @return the message Force update message.
	 */
	public String getMessage() {
		return message;
	}
	
	@Override
	public int hashCode() {
		// Lower-cased so that entries equal under the case-insensitive equals hash alike. Path,
		// version and message must be non-null, or this throws NullPointerException.
		return Objects.hash(getFirmwarePath().toLowerCase(), getAppVersion().toLowerCase(), getMessage().toLowerCase(), getAction());
	}
	
	@Override
	public boolean equals(Object obj) {
		// The instanceof check also rejects null, so equals(null) returns false.
		if(!(obj instanceof ForceUpdate)) return false;
		if (obj == this) return true;
	    ForceUpdate fu = (ForceUpdate)obj;
	    // Text fields compare ignoring letter case, so two paths that differ only in case are the
	    // same entry. The action compares by identity because enum constants are singletons.
	    if (!fu.getFirmwarePath().equalsIgnoreCase(getFirmwarePath())) return false;
	    if (!fu.getAppVersion().equalsIgnoreCase(getAppVersion())) return false;
	    if (!fu.getMessage().equalsIgnoreCase(getMessage())) return false;
	    if (fu.getAction() != getAction()) return false;
	    return true;
	}
}
