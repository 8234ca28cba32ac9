package com.pelvera;

/**
 * Readings a beacon advertised; each is null until a packet carrying it arrives.
 */
public interface BeaconTelemetry {
    Integer getTransmissionPower();

    Integer getBatteryLevel();

    Integer getTemperature();
}
