package com.pelviza.efx.preferences.models;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import java.net.URL;

/**
 * This class holds the definition of a Preference page.
 */
public class PreferencePage {
	// Variables.
	private final String id;
	private final String name;
	private final String resourcesPath;
	/**
	 * The dialog uses the name as the key of its page maps and as the tree label, so names should
	 * be unique. A duplicate replaces the earlier page's entries.
	 */
	private final URL fxmlLayoutURL;
	private final int pageIndex;
	
	/**
	 * The dialog only null-checks this instance and takes its class loader; the controller it
	 * wires up is the one created by the FXML loader.
	 */
	private AbstractPreferencesPageController controller;
	
	/**
	 * Class constructor: Instantiates a new {@code PreferencePage} object with the given parameters.
	 * 
	 * @param id The page identifier.
	 * @param name The page name.
	 * @param resourcesPath The path of the resource bundle used by the page layout.
	 * @param fxmlLayoutURL The URL of the FXML layout that defines the page UI.
	 * @param controller The controller associated to the page that controls and handles the UI.
	 */
	public PreferencePage(String id, String name, String resourcesPath, URL fxmlLayoutURL, AbstractPreferencesPageController controller) {
		// -1 means no position was requested.
		this(id, name, resourcesPath, fxmlLayoutURL, controller, -1);
	}
	
	/**
	 * Class constructor: Instantiates a new {@code PreferencePage} object with the given parameters.
	 * 
	 * @param id The page identifier.
	 * @param name The page name.
	 * @param resourcesPath The path of the resource bundle used by the page layout.
	 * @param fxmlLayoutURL The URL of the FXML layout that defines the page UI.
	 * @param controller The controller associated to the page that controls and handles the UI.
	 * @param pageIndex The index within the preferences list.
	 */
	public PreferencePage(String id, String name, String resourcesPath, URL fxmlLayoutURL, AbstractPreferencesPageController controller, int pageIndex) {
		this.id = id;
		this.name = name;
		this.fxmlLayoutURL = fxmlLayoutURL;
		this.resourcesPath = resourcesPath;
		this.controller = controller;
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Returns the page identifier.
	 * 
	 * @return The page identifier.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the page name.
	 * 
	 * @return The page name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the resources path.
	 * 
	 * @return The resources path.
	 */
	public String getResourcesPath() {
		return resourcesPath;
	}
	
	/**
	 * Returns the page FXML layout URL.
	 * 
	 * @return The page FXML layout URL.
	 */
	public URL getFxmlLayoutURL() {
		return fxmlLayoutURL;
	}
	
	/**
	 * Returns the controller associated to the page.
	 * 
	 * @return The controller associated to the page.
	 */
	public AbstractPreferencesPageController getController() {
		return controller;
	}

	/**
	 * Returns the page index within the preferences list.
	 * 
	 * @return The page index.
	 */
	public int getPageIndex() {
		// The dialog adds pages in list order and does not read this value.
		return pageIndex;
	}
}
