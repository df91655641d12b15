/*
 * Supplies the force-updates service: each restart creates a new ForceUpdatesTask with this
 * manager as listener and whatever lock is set at that moment.
 */
package com.pelviza.efx.installfirmware;

import com.pelviza.efx.installfirmware.listeners.IForceUpdatesListener;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public abstract class AbstractForceUpdatesManager extends AbstractManager implements IForceUpdatesListener {

	protected AbstractForceUpdatesManager() {
		super();
		
		service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new ForceUpdatesTask(AbstractForceUpdatesManager.this, lock);
			}
		};
	}

}
