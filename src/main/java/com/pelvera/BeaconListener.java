package com.pelvera;

/**
 * Receives enter and exit of beacons matching the filters it was registered with, on the main
 * thread.
 */
public interface BeaconListener {
    void enteredIBeacon(IBeacon beacon, BeaconTelemetry telemetry);

    void exitedIBeacon(IBeacon beacon, BeaconTelemetry telemetry);
}
