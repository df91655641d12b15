package com.pelviza.efx.installfirmware;

import javafx.concurrent.Service;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public abstract class AbstractManager {

	protected Service<Void> service;
	
	protected Object lock;
	
	
	/**
	 * Starts the installation by restarting the service if it is not 
	 * already running.
	 * 
	 * @param now - not used, the service is always restarted.
	 */
	public void start(boolean now) {
		// A call while the service is running is ignored. New settings then apply only from the
		// next start.
		if (service != null && !service.isRunning()) {
			service.restart();
		}
	}
	
	/**
	 * Stops the installation.
	 */
	public void stop() {
		if (service != null)
			service.cancel();
	}
	
	public Service<Void> getService() {
		return service;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	public static Stage getStage() {
		MWindow mWindow = InstallFirmwareActivator.getEclipseContext().get(MWindow.class);
		// The widget wrapper is null until the window has been rendered, and then null is
		// returned.
		WWindow<?> wrapper = (WWindow<?>) mWindow.getWidget();
		
		if (wrapper == null)
			return null;
		
		return (Stage)wrapper.getWidget();
	}
}
