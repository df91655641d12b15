package com.pelviza.efx.update;

/**
 * Interface for classes that want to get notified about the
 * state and evolution of the update process.
 */
public interface IUpdateListener {

    /**
     * Called from the update task's background thread, not the JavaFX thread.
     */
    public void checkUpdatesStarted();

    public void updatesAvailable(boolean available, String version);

    /**
     * Return true to install the update found.
     */
    public boolean shouldUpdate(String title, String message);

    public void updateStarted();

    public void updateProgress(int progress);

    /**
     * Return true to restart after a successful install.
     */
    public boolean shouldRestart(String title, String message);

    public void updateFinished();
    
    public void updateError(String title, String message);
}
