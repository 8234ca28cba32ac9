/*
 * Holds a parsed venue lookup reply, filled by Json.deserialize: venues, each with an optional
 * description and a list of beacon regions, plus beacons to suppress.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.Name;

import java.util.List;

class VenueResponse {
    public static class RegionInfo {
        public String id;

        public Beacon beacon;

        public ProximityCondition proximityCondition;

        @Override
        public String toString() {
            // Null-safe so a region without a beacon can still be logged.
            return beacon == null ? "null" : beacon.toString();
        }
    }

    public static class VenueInfo {
        public Integer yextLocationId;
        public Integer xoneId;
        public String partnerListingId;
        public String name;
        @Name("lat") public Double latitude;
        @Name("long") public Double longitude;
        public String listingUrl;
        public String updateUrl;
        public Boolean experienceEnabled;
    }

    public static class Venue {
        public String id;
        public VenueInfo description;
        public List<RegionInfo> regions;

        @Override
        public String toString() {
            // Tolerates a missing description or region list.
            return String.format("%s: %s (%s)", id, (description != null) ? description.name : "[No Description]",
                    (regions == null) ? "no regions" : regions.toString());
        }
    }

    public List<Venue> venues;
    public Double distanceThreshold;
    public List<Beacon> suppress;
}
