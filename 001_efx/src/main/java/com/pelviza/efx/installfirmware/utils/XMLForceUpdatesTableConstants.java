/*
 * Names the XML elements that ForceUpdatesTableUtils reads and writes for a force updates table;
 * the minimum app version element name comes from InstallFirmwareActivator instead.
 */
package com.pelviza.efx.installfirmware.utils;

public interface XMLForceUpdatesTableConstants {
	/* XML elements. */
	public static final String ITEM_TABLE			= "table"; //$NON-NLS-1$
	public static final String ITEM_FORCE_UPDATES	= "force_updates"; //$NON-NLS-1$
	public static final String ITEM_FORCE_UPDATE	= "force_update"; //$NON-NLS-1$
	/**
	 * Size and timestamp must both be present and parse as long, or reading returns null.
	 */
	public static final String ITEM_SIZE			= "size"; //$NON-NLS-1$
	public static final String ITEM_TIMESTAMP		= "timestamp"; //$NON-NLS-1$
	public static final String ITEM_FIRMWARE_PATH	= "firmware_path"; //$NON-NLS-1$
	public static final String ITEM_ACTION			= "action"; //$NON-NLS-1$
	/**
	 * Done and from_wildcard appear only under force_update entries and are optional when read.
	 */
	public static final String ITEM_DONE			= "done"; //$NON-NLS-1$
	public static final String ITEM_MESSAGE			= "message"; //$NON-NLS-1$
	public static final String ITEM_FROM_WILDCARD	= "from_wildcard"; //$NON-NLS-1$
	public static final String ITEM_WILDCARDS		= "wildcards"; //$NON-NLS-1$
	public static final String ITEM_WILDCARD		= "wildcard"; //$NON-NLS-1$
}
