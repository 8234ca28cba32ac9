package com.pelvera.internal;

/**
 * The SDK's metrics, taken by each server request and put back when it fails or is rejected.
 */
final class Telemetry {

    private static MetricStorage sMetrics = new MetricStorage();

    private Telemetry() {
    }

    static synchronized void recordTiming(String name, long nanos) {
        sMetrics.addTiming(name, 1, nanos, nanos);
    }

    static synchronized MetricStorage copyAndClear() {
        MetricStorage metrics = sMetrics;
        sMetrics = new MetricStorage();
        return metrics;
    }

    static synchronized void merge(MetricStorage metrics) {
        if (metrics != null) {
            sMetrics.merge(metrics);
        }
    }
}
