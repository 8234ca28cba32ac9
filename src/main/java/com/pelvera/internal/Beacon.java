package com.pelvera.internal;

import com.pelvera.IBeacon;
import com.pelvera.internal.utilities.Objects;

import java.util.Locale;
import java.util.UUID;

/**
 * An iBeacon identity. The fields are also the JSON keys of the beacons sent in lookupBeacons and
 * read back from its response, so the UUID is kept as a String and there are no static fields.
 */
public class Beacon implements IBeacon {
    private String proximityUuid;
    private Integer major;
    private Integer minor;

    Beacon() {
        // no-arg constructor for deserialization
    }

    public Beacon(String proximityUuid, int major, int minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return proximityUuid + ":" + major + ":" + minor;
    }

    @Override
    public UUID getProximityUUID() {
        return proximityUuid == null ? null : UUID.fromString(proximityUuid);
    }

    @Override
    public Integer getMajor() {
        return major;
    }

    @Override
    public Integer getMinor() {
        return minor;
    }

    /**
     * UUIDs compare ignoring case, so an upper-case UUID from the server equals the parsed one.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return same(uuidKey(), other.uuidKey())
                && same(major, other.major) && same(minor, other.minor);
    }

    private String uuidKey() {
        return proximityUuid == null ? null : proximityUuid.toLowerCase(Locale.US);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuidKey(), major, minor);
    }

    @Override
    public String toString() {
        return "Beacon " + getIdentifier();
    }
}
