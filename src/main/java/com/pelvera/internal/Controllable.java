package com.pelvera.internal;

/**
 * A component that a Controller starts and stops.
 */
interface Controllable {
    public void start();
    public void stop();
}
