/*
 * Holds the three optional telemetry readings of one beacon, each null until known. The tracker
 * merges partial readings from separate packets through update, and toString prints each field or
 * "(null)".
 */
package com.pelvera.internal;

import com.pelvera.BeaconTelemetry;

class BeaconTelemetryImpl implements BeaconTelemetry {
    private Integer transmissionPower;
    private Integer batteryLevel;
    private Integer temperature;

    /**
     * Copies only the non-null fields of newTelemetry into this object and returns this, so newer
     * readings win and older ones fill the gaps. For example, a stored battery of 80 merged with a
     * packet holding only power -59 keeps both values. newTelemetry is dereferenced, so it must
     * not be null.
     */
    public BeaconTelemetryImpl update(BeaconTelemetryImpl newTelemetry) {
        if (newTelemetry.transmissionPower != null) {
            transmissionPower = newTelemetry.transmissionPower;
        }
        if (newTelemetry.batteryLevel != null) {
            batteryLevel = newTelemetry.batteryLevel;
        }
        if (newTelemetry.temperature != null) {
            temperature = newTelemetry.temperature;
        }
        return this;
    }

    @Override
    public String toString() {
        return "Power:" + (transmissionPower != null ? transmissionPower : "(null)")
                + " Battery:" + (batteryLevel != null ? batteryLevel : "(null)")
                + " Temp:" + (temperature != null ? temperature : "(null)");
    }

    @Override
    public Integer getTransmissionPower() {
        return transmissionPower;
    }

    public void setTransmissionPower(Integer transmissionPower) {
        this.transmissionPower = transmissionPower;
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }
}
