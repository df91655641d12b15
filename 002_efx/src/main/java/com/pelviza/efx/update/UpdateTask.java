package com.pelviza.efx.update;

import com.pelviza.logger.AppLogger;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.fx.ui.services.restart.RestartService;

/**
 * Implementation of the update task to search and install updates from application repos
 */
public class UpdateTask extends Task<Void> {

	/** Listener to get properly notified about the update process */
	private IUpdateListener listener;
	/** Provisioning services retrieved from the Eclipse context */
	private IProvisioningAgent agent;
	private RestartService restartService;
	/** Flag that indicates if the user accepted to install the updates or not */
	private boolean update = false;
	/** Flag that indicates if the user choose to restart the application after updating */
	private boolean restart = false;
	/** Object to wait and notify (JavaFX status change is not suitable to be used here) */
	private Object lock = new Object();
	/** Flag that indicates if the provisioning job is done, so that a notification before the wait is not lost */
	private boolean jobDone = false;

	/**
	 * Create a new Update task for the specified {@link IUpdateListener}.
	 * 
	 * @param listener {@link IUpdateListener} Listener of the update process
	 */
	public UpdateTask(IUpdateListener listener) {
		// The context comes from UpdateActivator.init, which must have run before any task is
		// created.
		this.listener = listener;
		IEclipseContext eclipseContext = UpdateActivator.getEclipseContext();
		agent = eclipseContext.get(IProvisioningAgent.class);
		restartService = eclipseContext.get(RestartService.class);
	}

	@Override
	protected Void call() throws Exception {
		// Initialize message
		updateMessage(UpdateActivator.getBundle().getString("process.checking_updates"));
		// Start the update process
		listener.checkUpdatesStarted();
		AppLogger.logInfo("Start checking for updates.", getClass());
		// Get a progress monitor
		IProgressMonitor monitor = new IProgressMonitor() {
			// Total work count
			private int totalWork = 0;
			// Worked until this moment
			private int work = 0;

			@Override
			public void setTaskName(String name) {
			}

			@Override
			public void worked(int work) {
			}

			@Override
			public void setCanceled(boolean value) {
			}

			@Override
			public boolean isCanceled() {
				// The provisioning work is never cancelled through this monitor, even when the
				// task itself is cancelled.
				return false;
			}

			@Override
			public void internalWorked(double work) {
				// Progress accumulates across calls. For example, 30 worked out of a total of 120
				// reports 25 to the listener.
				this.work += work;
				updateProgress(this.work, totalWork);
				listener.updateProgress(this.work * 100 / totalWork);
			}

			@Override
			public void done() {
				synchronized (lock) {
					// This wakes the task thread blocked after job.schedule. It is how a
					// successful install ends the wait.
					jobDone = true;
					lock.notify();
				}
			}

			@Override
			public void beginTask(String name, int totalWork) {
				// The total is stored for the percentage in internalWorked; work done so far is
				// kept.
				this.totalWork = totalWork;
				updateMessage(name);
				updateProgress(work, totalWork);
				AppLogger.logDebug(String.format("Begin update task: %s.", name), getClass());
			}
			
			@Override
			public void subTask(String name) {
				updateMessage(name);
				AppLogger.logDebug(String.format("Begin update subtask: %s.", name), getClass());
			}
		};

		// Use p2 API to install updates
		ProvisioningSession session = new ProvisioningSession(agent);
		UpdateOperation operation = new UpdateOperation(session);
		configureUpdate(operation);

		// Check if there are updates
		IStatus status = operation.resolveModal(new NullProgressMonitor());
		// With nothing to update, the task ends here, still reporting updateFinished.
		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
			listener.updatesAvailable(false, null);
			listener.updateFinished();
			AppLogger.logInfo("No updates available.", getClass());
			return null;
		}
		
		// Create provisioning job
		ProvisioningJob job = operation.getProvisioningJob(monitor);
		// A null job is reported as an error, and the task ends without asking the user.
		if (job == null) {
			listener.updateFinished();
			listener.updateError(UpdateActivator.getBundle().getString("general.error"),
					UpdateActivator.getBundle().getString("error.launch_eclipse_message"));
			AppLogger.logError("The update process cannot be launched from within the Eclipse IDE.", getClass());
			return null;
		}
		
		// Get version to update if available
		String updateVersion = "<>";
		// The version comes from the first selected update. "<>" stays when there is none or it
		// has no replacement.
		if (operation.getSelectedUpdates().length > 0) {
			IInstallableUnit replacement = operation.getSelectedUpdates()[0].replacement;
			if (replacement != null)
				updateVersion = replacement.getVersion().toString();
		}
		listener.updatesAvailable(true, updateVersion);
		AppLogger.logInfo(String.format("Found version %s to update.", updateVersion), getClass());

		// Ask the listener if the updates should be installed
		update = listener.shouldUpdate(UpdateActivator.getBundle().getString("question.install_updates_title"),
				MessageFormat.format(UpdateActivator.getBundle().getString("question.install_updates_message"), updateVersion));
		// Check if the user wants to update
		if (update) {
			listener.updateStarted();
			AppLogger.logInfo("Start downloading and installing update.", getClass());
			// Configure the job
			configureProvisioningJob(job);
			// Schedule job and wait to finish
			job.schedule();
			// Blocks the task thread until the monitor's done() or the job's error path notifies
			// the lock.
			synchronized (lock) {
				try {
					while (!jobDone)
						lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Reported whether the user accepted or declined the update.
		listener.updateFinished();
		AppLogger.logInfo("Application update finished.", getClass());
		return null;
	}
	
	/**
	 * Configures the update operation instance with the update repositories
	 * 
	 * @param operation Operation itself
	 */
	private void configureUpdate(UpdateOperation operation) {
		ArrayList<URI> updateRepos = UpdateActivator.getUpdateRepos();
		// The same repositories serve for both artifacts and metadata.
		URI[] repos = updateRepos.toArray(new URI[updateRepos.size()]);
		operation.getProvisioningContext().setArtifactRepositories(repos);
		operation.getProvisioningContext().setMetadataRepositories(repos);
		AppLogger.logDebug(String.format("Configured update repos: %s.", Arrays.toString(repos)), getClass());
	}

	/**
	 * Configures the provisioning job with the changes needed.
	 * 
	 * @param job Provisioning job
	 */
	private void configureProvisioningJob(ProvisioningJob job) {
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// On success, the waiting task is released by the monitor's done(), not here.
				if (event.getResult().isOK()) {
					// Ask the listener if it should restart
					restart = listener.shouldRestart(UpdateActivator.getBundle().getString("question.restart_required_title"),
							UpdateActivator.getBundle().getString("question.restart_required_message"));					
					// Check if the application has to restart
					if (restart) {
						// Restart the application from the JavaFX Application Thread
						Platform.runLater(() -> {
							// The restart runs on the JavaFX thread, not on the job's thread.
							restartService.restart(true);
						});
					}
				} else {
					// Give the listener the error message
					listener.updateError(UpdateActivator.getBundle().getString("error.updating_application_title"),
							MessageFormat.format(UpdateActivator.getBundle().getString("error.updating_application_message"), event.getResult().toString()));
					AppLogger.logError(String.format("Error updating application: %s.", event.getResult().toString()), getClass());
					// Notify task if an error occurred
					synchronized (lock) {
						jobDone = true;
						lock.notify();
					}					
				}
				super.done(event);
			}
		});
	}
}
