package com.pelviza.efx.update;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Base class to manage the updates for the application, notified
 * through {@link IUpdateListener}
 */
public abstract class AbstractUpdateManager implements IUpdateListener {

    /** Service to run the updates */
	private static Service<Void> updateService;
    
    /**
     * Create a new instance of {@link AbstractUpdateManager}
     */
    protected AbstractUpdateManager() {
		// The service is static, so every new manager replaces the shared one; getService returns
		// the latest. Each restart creates a fresh UpdateTask reporting to this manager.
		updateService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new UpdateTask(AbstractUpdateManager.this);
			}
		};
	}
    
    /**
     * Starts the update service if it is not already running
     * 
     * @param silent Whether the update should run without user interaction
     */
    public void start(boolean silent) {
    	// A request made while a check is already running is ignored.
    	if (updateService != null && !updateService.isRunning())
    		updateService.restart();
	}
	
    /**
     * Cancels the update service
     */
	public void stop() {
    	if (updateService != null)
    		updateService.cancel();
	}

    /**
     * Gets the update service that runs the update task
     * 
     * @return {@link Service} The update service
     */
	public static Service<Void> getService() {
		return updateService;
	}
	
	/**
	 * Returns the primary stage of the application
	 * 
	 * @return {@link Stage} The primary stage
	 */
	public static Stage getStage() {
		// Retrieve the main window stage
		WWindow mainWindow = (WWindow) ((MWindow) UpdateActivator.getEclipseContext().get(MWindow.class)).getWidget();
		// Null when the main window has no widget yet.
		if (mainWindow == null)
			return null;
		Stage stage = (Stage) mainWindow.getWidget();
		return stage;
	}
}
