/*
 * Host stand-in: the part of the e4 application that loads these plug-ins, and no more. The
 * application itself (its workbench and product) is not served here.
 *
 * It creates the main window, an Eclipse context holding the extension registry (with the
 * plugin.xml of every plug-in and its own), the window model, the p2 agent stand-in and the
 * restart service stand-in; it gives the 'platform:' URLs that OSGi would give, runs the
 * contributed preference initializers and the plug-ins' activators, and runs the plug-ins'
 * handlers from its menu as e4 does.
 *
 * Settings (system properties):
 *   com.pelviza.efx.host.firmwareFolder  firmware folder (default ~/efx-host/radio_firmwares)
 *   com.pelviza.efx.host.productId       id of the product's installed unit (default com.pelviza.efx.product)
 *   com.pelviza.efx.host.productVersion  version of the product (default 1.0.0)
 *   com.pelviza.efx.host.regulatoryFirmware  whether regulatory firmware is wanted (default false)
 *   com.pelviza.efx.host.updateRepo      update repository (default ~/efx-host/repository)
 *   com.pelviza.efx.host.changeLogUrl, com.pelviza.efx.host.feedbackUrl  pages of the Help dialogs
 */
package com.pelviza.efx.host;

import com.pelviza.efx.installfirmware.InstallFirmwareActivator;
import com.pelviza.efx.installfirmware.handler.ForceUpdatesHandler;
import com.pelviza.efx.installfirmware.handler.InstallFirmwareHandler;
import com.pelviza.efx.preferences.handler.PreferencesHandler;
import com.pelviza.efx.uicomponents.dialogs.ChangeLogDialog;
import com.pelviza.efx.uicomponents.dialogs.FeedbackDialog;
import com.pelviza.efx.update.UpdateActivator;
import com.pelviza.efx.update.handler.CheckUpdatesHandler;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;
import com.pelviza.xctung.ftp.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.fx.ui.services.restart.RestartService;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class Host {

	public static final String PROPERTY_FIRMWARE_FOLDER = "com.pelviza.efx.host.firmwareFolder";
	public static final String PROPERTY_PRODUCT_ID = "com.pelviza.efx.host.productId";
	public static final String PROPERTY_PRODUCT_VERSION = "com.pelviza.efx.host.productVersion";
	public static final String PROPERTY_REGULATORY_FIRMWARE = "com.pelviza.efx.host.regulatoryFirmware";
	public static final String PROPERTY_UPDATE_REPO = "com.pelviza.efx.host.updateRepo";
	public static final String PROPERTY_CHANGE_LOG_URL = "com.pelviza.efx.host.changeLogUrl";
	public static final String PROPERTY_FEEDBACK_URL = "com.pelviza.efx.host.feedbackUrl";

	private static final String HOST_ID = "com.pelviza.efx.host";
	private static final String[] PLUGIN_IDS = { "com.pelviza.efx.preferences", "com.pelviza.efx.installfirmware", "com.pelviza.efx.update", HOST_ID };
	private static final String PREFERENCES_XP = "org.eclipse.core.runtime.preferences";
	private static final File HOME = new File(System.getProperty("user.home"), "efx-host");

	private static final Logger LOG = Logger.getLogger(HOST_ID);

	/** The firmware templates of the product's library. */
	private static final List<XBeeFirmware> templates = Collections.synchronizedList(new ArrayList<XBeeFirmware>());

	private static Stage stage;
	private static Label statusLine;
	private static boolean urlsRegistered;

	public static void main(String[] args) {
		Platform.startup(() -> {
			Stage mainStage = new Stage();
			start(mainStage);
			mainStage.show();
		});
	}

	/**
	 * Starts the host in the given main window; to be called on the JavaFX thread.
	 *
	 * @return The application context.
	 */
	public static IEclipseContext start(Stage mainStage) {
		stage = mainStage;
		statusLine = new Label();
		// The installed product has its firmware folder.
		getFirmwareFolder().mkdirs();
		registerPlatformURLs();

		IEclipseContext context = EclipseContextFactory.create();
		IExtensionRegistry registry = createRegistry();
		MWindow window = MBasicFactory.INSTANCE.createTrimmedWindow();
		window.setWidget((WWindow<Stage>) () -> stage);
		context.set(IExtensionRegistry.class, registry);
		context.set(MWindow.class, window);
		context.set(IProvisioningAgent.class, new HostProvisioningAgent(System.getProperty(PROPERTY_PRODUCT_ID, "com.pelviza.efx.product"), getProductVersion()));
		context.set(RestartService.class, clearPersistedState -> {
			status("Restarting the application.");
			stage.close();
		});

		stage.setTitle("eFX host");
		stage.setScene(new Scene(new BorderPane(null, createMenu(context), null, statusLine, null), 640, 400));

		for (IConfigurationElement element : registry.getConfigurationElementsFor(PREFERENCES_XP)) {
			try {
				((AbstractPreferenceInitializer) element.createExecutableExtension("class")).initializeDefaultPreferences();
			} catch (CoreException e) {
				LOG.log(Level.SEVERE, "Could not run a preference initializer", e);
			}
		}
		InstallFirmwareActivator.init(context);
		UpdateActivator.init(context);
		return context;
	}

	/**
	 * Gives 'platform:/plugin/ID/PATH' URLs, which open resource PATH, as OSGi would.
	 */
	private static void registerPlatformURLs() {
		if (urlsRegistered)
			return;
		URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				String path = url.getPath().replaceFirst("^/plugin/[^/]+/", "");
				URL resource = Host.class.getClassLoader().getResource(path);
				if (resource == null)
					throw new IOException("No resource for " + url);
				return resource.openConnection();
			}
		});
		urlsRegistered = true;
	}

	private static IExtensionRegistry createRegistry() {
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		for (String id : PLUGIN_IDS) {
			try (InputStream in = Host.class.getResourceAsStream("/plugins/" + id + "/plugin.xml")) {
				String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
						.replace("${firmwareFolder}", getFirmwareFolder().getAbsolutePath())
						.replace("${updateRepo}", new File(System.getProperty(PROPERTY_UPDATE_REPO, new File(HOME, "repository").getPath())).toURI().toString());
				registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
						ContributorFactorySimple.createContributor(id), false, id, null, token);
			} catch (IOException e) {
				throw new IllegalStateException("Could not read the plugin.xml of " + id, e);
			}
		}
		return registry;
	}

	private static MenuBar createMenu(IEclipseContext context) {
		Menu firmware = new Menu("Firmware", null,
				handlerItem("Update firmware library...", new InstallFirmwareHandler(), context),
				handlerItem("Force updates", new ForceUpdatesHandler(), context));
		Menu window = new Menu("Window", null, handlerItem("Preferences...", new PreferencesHandler(), context));
		MenuItem changeLog = new MenuItem("Change log");
		changeLog.setOnAction(e -> new ChangeLogDialog(page(PROPERTY_CHANGE_LOG_URL, "change_log.html")).show(stage));
		MenuItem feedback = new MenuItem("Feedback");
		feedback.setOnAction(e -> new FeedbackDialog(page(PROPERTY_FEEDBACK_URL, "feedback.html")).show(stage));
		MenuItem controls = new MenuItem("Controls");
		controls.setOnAction(e -> ControlsWindow.create(stage, page(PROPERTY_CHANGE_LOG_URL, "change_log.html")).show());
		Menu help = new Menu("Help", null, handlerItem("Check for updates", new CheckUpdatesHandler(), context), changeLog, feedback, controls);
		return new MenuBar(firmware, window, help);
	}

	/**
	 * A menu item that runs the given handler as e4 runs it.
	 */
	private static MenuItem handlerItem(String text, Object handler, IEclipseContext context) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(e -> ContextInjectionFactory.invoke(handler, Execute.class, context));
		return item;
	}

	private static String page(String property, String resource) {
		return System.getProperty(property, Host.class.getResource("/host/" + resource).toExternalForm());
	}

	public static File getFirmwareFolder() {
		return new File(System.getProperty(PROPERTY_FIRMWARE_FOLDER, new File(HOME, "radio_firmwares").getPath()));
	}

	public static String getProductVersion() {
		return System.getProperty(PROPERTY_PRODUCT_VERSION, "1.0.0");
	}

	public static List<XBeeFirmware> getTemplates() {
		return templates;
	}

	/**
	 * Loads the firmware templates defined under the given folder; files that are not firmware
	 * definitions are skipped.
	 */
	static ArrayList<XBeeFirmware> loadTemplates(File folder) {
		ArrayList<XBeeFirmware> loaded = new ArrayList<XBeeFirmware>();
		for (File file : FileUtils.listFiles(folder, ".xml")) {
			try {
				loaded.addAll(XMLFirmwareParser.parseFile(file, false));
			} catch (ParsingException e) {
				LOG.fine(e.getMessage());
			}
		}
		return loaded;
	}

	/**
	 * Adds the template to the library unless one of the same definition file is there.
	 */
	static void addTemplate(XBeeFirmware firmware) {
		synchronized (templates) {
			if (templates.stream().noneMatch(t -> t.getDefinitionFileLocation().equals(firmware.getDefinitionFileLocation())))
				templates.add(firmware);
		}
	}

	/**
	 * Shows the message in the status line and logs it.
	 */
	static void status(String message) {
		LOG.info(message);
		Platform.runLater(() -> statusLine.setText(message));
	}

	static void error(String title, String message) {
		LOG.severe(title + ": " + message);
		Platform.runLater(() -> statusLine.setText(title + ": " + message));
	}

	/**
	 * Shows the information to the user and waits until it is closed.
	 */
	static void inform(String title, String message) {
		onFxThread(() -> alert(Alert.AlertType.INFORMATION, title, message, ButtonType.OK));
	}

	/**
	 * Asks the user the question and waits for the answer.
	 *
	 * @return {@code true} if the answer is 'Yes'.
	 */
	static boolean ask(String title, String question) {
		return onFxThread(() -> alert(Alert.AlertType.CONFIRMATION, title, question, ButtonType.YES, ButtonType.NO) == ButtonType.YES);
	}

	private static ButtonType alert(Alert.AlertType type, String title, String text, ButtonType... buttons) {
		Alert alert = new Alert(type, text, buttons);
		alert.initOwner(stage);
		alert.setTitle(title);
		alert.setHeaderText(null);
		return alert.showAndWait().orElse(ButtonType.CANCEL);
	}

	private static <T> T onFxThread(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
