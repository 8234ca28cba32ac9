package com.pelvera.internal;

/**
 * Interface which defines a getter for the current continuous visit, and the ability to
 * register and unregister VisitListeners to receive notification when visits start and end.
 */
public interface VisitProvider {
    /**
     * Returns the current ongoing visit, or null if there is none.
     *
     * @return The current ongoing location visit.
     */
    public Visit getCurrentVisit();

    /**
     * Add a visit listener.
     */
    public void addListener(VisitListener listener);

    /**
     * Remove a visit listener.
     */
    public void removeListener(VisitListener listener);
}
