package com.pelvera.internal;

/**
 * Acts as a dependency injector and handler for global dependencies to help break singleton
 * dependencies.
 */
interface GlobalDependencyProvider {
    /**
     * Returns the currently available {@link LocationProvider}. This is a stateful operation and
     * must be performed when the dependency is injected
     * @return the current available {@link LocationProvider}
     */
    LocationProvider getLocationProvider();
}
