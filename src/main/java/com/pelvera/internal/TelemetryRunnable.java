package com.pelvera.internal;

/**
 * A task whose run time is recorded in Telemetry.
 */
abstract class TelemetryRunnable implements Runnable {

    @Override
    public void run() {
        long start = System.nanoTime();
        try {
            runTimed();
        } finally {
            Telemetry.recordTiming("serviceThreadTask", System.nanoTime() - start);
        }
    }

    protected abstract void runTimed();
}
