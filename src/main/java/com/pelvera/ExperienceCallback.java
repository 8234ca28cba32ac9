package com.pelvera;

/**
 * Receives the result of LocationContext.loadExperienceContent. Exactly one of the methods is
 * called, once, on the main thread.
 */
public interface ExperienceCallback {

    /**
     * Called when the ExperienceContent has been loaded.
     *
     * @param locationContext The LocationContext whose ExperienceContent is now available.
     */
	void onSuccess(LocationContext locationContext);

    /**
     * Called when the ExperienceContent could not be loaded.
     *
     * @param exception The cause of the failure.
     */
	void onError(Exception exception);
}
