package com.pelviza.efx.installfirmware.listeners;

/**
 * Listener that notifies the graphical interface implementations of process
 * execution events.
 * 
 *
 */
public interface IGeneralProcessListener {
	
	/**
	 * Called when the process has started.
	 */
	public void processStarted();
	
	/**
	 * Called when the progress of the process has been updated.
	 * 
	 * @param work New progress work. 
	 */
	public void updateProgress(int work);
	
	/**
	 * Called when the progress title has been updated.
	 * @param title New progress title.
	 */
	public void updateTitle(String title);

	/**
	 * Called when the progress task has been updated.
	 * 
	 * @param message New progress message.
	 */
	public void updateMessage(String message);
	
	/**
	 * Called when the process has finished.
	 */
	public void processFinished();

	/**
	 * Called when an error occurred during the installation. 
	 * 
	 * @param title The error title.
	 * @param message The error message.
	 */
	public void updateError(String title, String message);
}
