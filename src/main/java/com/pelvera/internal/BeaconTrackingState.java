package com.pelvera.internal;

import java.util.Map;

/**
 * What a scan cycler reads to choose its timings.
 */
interface BeaconTrackingState {
    int getPower();

    Map<Beacon, BeaconStatus> getBeaconsInside();
}
