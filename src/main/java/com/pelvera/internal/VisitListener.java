package com.pelvera.internal;

/**
 * Listener interface for receiving notification of new and ended visits.
 */
public interface VisitListener {
    /**
     * Called when a new visit has started.
     *
     * @param newVisit The newly started visit.
     */
    public void visitStarted(Visit newVisit);

    /**
     * Called when a visit has ended.
     *
     * @param endVisit The completed visit.
     */
    public void visitEnded(Visit endVisit);
}
