/*
 * Single-method callback that takes one TrackedItem at a time.
 */
package com.pelvera.internal;

interface TrackedItemConsumer {
    public void consume(TrackedItem item);
}
