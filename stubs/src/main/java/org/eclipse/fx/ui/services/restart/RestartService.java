/*
 * Stand-in for e(fx)clipse's restart service, which is not served here. Only the member that the
 * update plug-in calls is declared.
 */
package org.eclipse.fx.ui.services.restart;

public interface RestartService {

	/**
	 * Restarts the application.
	 *
	 * @param clearPersistedState whether the persisted workbench state is cleared on restart.
	 */
	void restart(boolean clearPersistedState);
}
