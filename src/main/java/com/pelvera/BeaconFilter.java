package com.pelvera;

import java.util.UUID;

/**
 * Filter for iBeacon advertisements: a proximity UUID, optionally narrowed by major and then by
 * minor. Each narrower value requires the broader one, so a major needs a UUID and a minor needs a
 * major.
 */
public class BeaconFilter {

    /**
     * The Proximity UUID to filter by.
     */
    private UUID mProximityUUID;

    /**
     * The iBeacon Major value to filter by.
     */
    private Integer mMajor;

    /**
     * The iBeacon Minor value to filter by.
     */
    private Integer mMinor;

    /**
     * Creates a new BeaconFilter with the specified proximity UUID.
     *
     * @param proximityUUID The Proximity UUID to filter by.
     */
    public BeaconFilter(UUID proximityUUID) {
        this(proximityUUID, null, null);
    }

    /**
     * Creates a new BeaconFilter with the specified proximity UUID, and specified Major value.
     *
     * @param proximityUUID The Proximity UUID to filter by.
     * @param major         The Major value to filter by.
     */
    public BeaconFilter(UUID proximityUUID, Integer major) {
        this(proximityUUID, major, null);
    }

    /**
     * Creates a new BeaconFilter with the specified proximity UUID, specified Major value and
     * specified Minor value.
     *
     * @param proximityUUID The Proximity UUID to filter by.
     * @param major         The Major value to filter by.
     * @param minor         The Minor value to filter by.
     * @throws IllegalArgumentException if the specified proximity UUID is null and a value for
     *                                  major is specified, if the specified proximity UUID is null
     *                                  and a value for minor is specified, or if the specified
     *                                  minor value is specified and the specified major is value not
     *                                  specified.
     */
    public BeaconFilter(UUID proximityUUID, Integer major, Integer minor) {
        // Given these checks, a null UUID is accepted only when major and minor are both null. A
        // filter with all three null is therefore allowed.
        this.mProximityUUID = proximityUUID;
        if (mProximityUUID == null && major != null) {
            throw new IllegalArgumentException("ProximityUUID must be specified if a major value is specified");
        }

        // Major and minor are 16-bit unsigned values, hence the range 0 to 65535 inclusive. For
        // example, 65536 or -1 throws.
        if (major != null && !isValidMajorOrMinor(major)) {
            throw new IllegalArgumentException("Major value must be null or between 0 and 65535");
        }
        this.mMajor = major;

        if (major == null && minor != null) {
            throw new IllegalArgumentException("Major value must be specified if a minor value is specified");
        }

        if (minor != null && !isValidMajorOrMinor(minor)) {
            throw new IllegalArgumentException("Minor value must be null or between 0 and 65535");
        }
        this.mMinor = minor;
    }

    /**
     * Returns the ProximityUUID value for this BeaconFilter.
     *
     * @return The ProximityUUID value for this BeaconFilter.
     */
    public UUID getProximityUUID() {
        return mProximityUUID;
    }

    /**
     * Returns the Major value for this BeaconFilter.
     *
     * @return The Major value for this BeaconFilter.
     */
    public Integer getMajor() {
        return mMajor;
    }

    /**
     * Returns the Minor value for this BeaconFilter.
     *
     * @return The Minor value for this BeaconFilter.
     */
    public Integer getMinor() {
        return mMinor;
    }

    /**
     * Returns the string representation of this BeaconFilter.
     *
     * @return the string representation of this BeaconFilter.
     */
    @Override
    public String toString() {
        // A null UUID, major or minor prints as "null".
        return String.format("ProximityUUID: %s, Major: %d, Minor: %d", getProximityUUID(), getMajor(), getMinor());
    }

    /**
     * Callers test for null before calling, because unboxing null here would throw.
     */
    private boolean isValidMajorOrMinor(Integer number) {
        return number >= 0 && number <= 65535;
    }
	
}
