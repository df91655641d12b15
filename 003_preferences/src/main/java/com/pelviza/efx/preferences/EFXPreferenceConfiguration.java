/*
 * Builds the list of preference pages contributed under PREFS_PAGE_XP in the injected extension
 * registry, and caches it for later calls. Each "page" element that has the required attributes
 * gets its controller instantiated and its FXML path turned into a platform URL. Its resource path
 * has the ".properties" suffix removed. The result is sorted by name. The registry must be
 * injected before the first call to getPreferencePages.
 */
package com.pelviza.efx.preferences;

import com.pelviza.efx.preferences.models.PreferencePage;
import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class EFXPreferenceConfiguration {

	public static final String PREFS_PAGE_XP = "com.pelviza.efx.preferences.eFXPreferencePages"; //$NON-NLS-1$
	private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$
	
	private static final String ELMT_PAGE = "page"; //$NON-NLS-1$
	private static final String ATTR_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_FXML_PAGE = "fxml_page"; //$NON-NLS-1$
	private static final String ATTR_CONTROLLER = "controller_class"; //$NON-NLS-1$
	private static final String ATTR_RESOURCES = "resources_file"; //$NON-NLS-1$

	
	@Inject protected IExtensionRegistry registry;
	@Inject protected IEclipseContext context;

	private ArrayList<PreferencePage> preferencePages;
	
	
	public EFXPreferenceConfiguration() {
		super();
	}

	public ArrayList<PreferencePage> getPreferencePages() {
		// The list is built only once; later calls return the same instance, so contributions
		// added to the registry after the first call are not picked up.
		if (preferencePages != null) {
			return preferencePages;
		}
		
		preferencePages = new ArrayList<PreferencePage>();
		
		final IConfigurationElement[] configurationElements =
				registry.getConfigurationElementsFor(PREFS_PAGE_XP);
		for (IConfigurationElement configElement : configurationElements) {
			if (!configElement.getName().equals(ELMT_PAGE)) {
				continue;
			}
			String id = configElement.getAttribute(ATTR_ID);
			String name = configElement.getAttribute(ATTR_NAME);
			String fxmlPage = configElement.getAttribute(ATTR_FXML_PAGE);
			String controllerClass = configElement.getAttribute(ATTR_CONTROLLER);
			String resources = configElement.getAttribute(ATTR_RESOURCES);
			// Elements whose id, name, fxml_page or controller_class is missing or blank are
			// skipped; resources_file is optional and may stay null.
			if (id == null || id.trim().length() == 0 || name == null || name.trim().length() == 0
					|| fxmlPage == null || fxmlPage.trim().length() == 0
					|| controllerClass == null || controllerClass.trim().length() == 0) {
				continue;
			}
			String namespace = configElement.getNamespaceIdentifier();
			// try to create executable controller element
			AbstractPreferencesPageController controller = null;
			try {
				// Instantiates the class named in controller_class; an object that is not a
				// preferences page controller, or a CoreException, drops this element.
				Object obj = configElement.createExecutableExtension(ATTR_CONTROLLER);
				if (obj instanceof AbstractPreferencesPageController) {
					controller = (AbstractPreferencesPageController)obj;
				} else {
					continue;
				}
			} catch (CoreException e) {
				e.printStackTrace();
				continue;
			}
			
			// create URL for FXML page
			URL fxmlurl = null;
			try {
				fxmlurl = getFXMLURL(namespace, fxmlPage);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				continue;
			}
			
			if (resources != null) {
				// Removes every ".properties" occurrence, e.g. "i18n/prefs.properties" becomes
				// "i18n/prefs", the base-name form ResourceBundle.getBundle expects.
				resources = resources.replace(PROPERTIES_SUFFIX, ""); //$NON-NLS-1$
			}
			
			preferencePages.add(new PreferencePage(id, name, resources, fxmlurl, controller));
		}
		
		// sort the values
		Collections.sort(preferencePages, new Comparator<PreferencePage>() {
			@Override
			public int compare(PreferencePage o1, PreferencePage o2) {
				// Ordering ignores case, so a page named "apple" sorts before one named "Banner".
				return o1.getName().compareToIgnoreCase(o2.getName());
			}			
		});
		
		return preferencePages;
	}
	
	private URL getFXMLURL(String namespace, String fxmlPage) throws MalformedURLException {
		String pageURL = fxmlPage;
		// A relative path is resolved inside the contributing bundle, e.g. namespace
		// "org.example.prefs" with "view/Page.fxml" gives
		// "platform:/plugin/org.example.prefs/view/Page.fxml"; values already starting with
		// "platform:" are used unchanged.
		if (!pageURL.startsWith("platform:")) { //$NON-NLS-1$
			pageURL = "platform:/plugin/"+namespace+'/'+pageURL;			 //$NON-NLS-1$
		}
		return new URL(pageURL);
	}
}
