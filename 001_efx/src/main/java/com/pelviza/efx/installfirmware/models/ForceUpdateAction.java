package com.pelviza.efx.installfirmware.models;

import java.util.HashMap;

/**
 * Force update actions enumerator.
 * 
 *
 */
public enum ForceUpdateAction {
	REINSTALL(0, "Re-install firmware"), //$NON-NLS-1$
	REMOVE(1, "Remove firmware"); //$NON-NLS-1$
	
	private final int id;
	private final String description;
	
	/**
	 * Maps numeric IDs to constants for get(int). It is filled once, when the enum class
	 * initializes.
	 */
	private static final HashMap<Integer, ForceUpdateAction> lookupTable = new HashMap<Integer, ForceUpdateAction>();

	static {
		// IDs must be unique. A duplicate would make the later constant replace the earlier one in
		// the table.
		for (ForceUpdateAction action : values())
			lookupTable.put(action.getID(), action);
	}
	
	/**
	 * Creates a new instance of {@link ForceUpdateAction} with the provided parameters.
	 * 
	 * @param id The identifier of the action.
	 * @param description The action description.
	 */
	ForceUpdateAction(int id, String description) {
		this.id = id;
		this.description = description;
	}
	
	/**
	 * Retrieves the identifier of the action.
	 * 
	 * @return The identifier of the action.
	 */
	public int getID() {
		return id;
	}
	
	/**
	 * Retrieves the description of the action.
	 * 
	 * @return The description of the action.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Retrieves an instance of the available force update actions according to the given
	 * identifier.
	 * 
	 * @param i The identifier of the action to look for.
	 * @return The force update action with the given identifier, {@code null} if there is
	 *         no action for the given identifier.
	 * 
	 * @see #getID()
	 */
	public static ForceUpdateAction get(int i) {
		// An unknown ID, for example 2, returns null rather than throwing.
		if (lookupTable.containsKey(i))
			return lookupTable.get(i);
		return null;
	}
	
	/**
	 * Retrieves all the available force update actions separated by '|' characters.
	 * 
	 * @return A string containing all available force updates actions. The resulting
	 *         string follows this format: 'ACTION_1|ACTION_2|...|ACTION_N'.
	 */
	public static String getAllValues() {
		StringBuilder s = new StringBuilder();
		// Joins constant names, not descriptions, giving "REINSTALL|REMOVE". No separator follows
		// the last name.
		for (int i = 0; i < ForceUpdateAction.values().length; i++) {
			s.append(ForceUpdateAction.values()[i].toString());
			if (i + 1 < ForceUpdateAction.values().length)
				s.append("|"); //$NON-NLS-1$
		}
		return s.toString();
	}
}
