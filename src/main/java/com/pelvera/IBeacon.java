package com.pelvera;

import java.util.UUID;

/**
 * An iBeacon identity: proximity UUID, major and minor.
 */
public interface IBeacon {
    UUID getProximityUUID();

    Integer getMajor();

    Integer getMinor();
}
