package com.pelvera.internal;

/**
 * Interface for dealing with XoneService shutting down.
 */
interface XoneServiceShutdownListener {
    /**
     * Called when XoneService shuts down; listeners stop their work here.
     */
    public void onServiceShutdown();
}
