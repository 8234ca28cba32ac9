package com.pelvera.internal;

/**
 * Decides when the Controllable it is handed runs, and starts and stops it accordingly.
 */
interface Controller {
    public void control(Controllable controllable);
}
