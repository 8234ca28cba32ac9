package com.pelvera;

/**
 * Receives the top-level enter and exit of Xone locations. Both callbacks run on the main thread.
 */
public interface XoneListener {

    /**
     * Called when the device has entered a Xone location.
     *
     * @param locationContext The LocationContext of the location that was entered.
     */
	void onEnteredXoneLocation(LocationContext locationContext);

    /**
     * Called when the device has left a Xone location.
     *
     * @param locationContext The LocationContext of the location that was left.
     */
	void onExitedXoneLocation(LocationContext locationContext);
}
