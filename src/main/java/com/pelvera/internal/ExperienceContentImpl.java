/*
 * Parses one experience-content JSON section into an immutable value object and exposes its
 * location, media, social and in-store fields through the ExperienceContent getters. The static
 * fromJson factory is the only code that fills the fields; the public no-argument constructor
 * leaves every field null. The equals and hashCode methods both cover the same set of fields, so
 * two instances parsed from equivalent JSON compare equal and hash alike.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.ExperienceContent;
import com.pelvera.LocationCoordinate;
import com.pelvera.LocationHours;

import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * java.util.Objects, used by equals and hashCode, first appeared in API level 19, which is why the
 * class is marked for KitKat.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class ExperienceContentImpl implements ExperienceContent
{
    /**
     * Every field stays null when its key is absent from the parsed JSON, so callers of the
     * getters must expect null for any value.
     */
    private String address;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    private String email;
    private LocationHours hours;
    private LocationCoordinate coordinate;
    private String phone;
    private String featuredMessage;
    private String locationDescription;
    private String businessLogoUrl;
    private Iterable<String> photos;
    private Iterable<String> videos;
    private String websiteUrl;
    private String iosAppUrl;
    private String androidAppUrl;
    private String facebookPageUrl;
    private String twitterHandle;
    private String instagramHandle;
    private String wifiName;
    private String wifiPassword;
    private String inStoreWelcome;
    private String inStoreWelcomeBack;

    /**
     * Leaves every field null; fromJson starts from this empty instance and assigns the fields
     * directly.
     */
    public ExperienceContentImpl() { }

    /**
     * Reads each key independently, so a section with only some keys yields an object with only
     * those fields set. It throws JSONException when a present "hours", "coordinate", "photos" or
     * "videos" value has the wrong JSON type, and no partial object is returned in that case.
     */
    static ExperienceContentImpl fromJson(JSONObject experienceContentSection) throws JSONException, MalformedURLException {
        ExperienceContentImpl ec = new ExperienceContentImpl();
        // optString with a null fallback returns null for a missing key rather than an empty
        // string.
        ec.address = experienceContentSection.optString("address", null);
        ec.address2 = experienceContentSection.optString("address2", null);
        ec.city = experienceContentSection.optString("city", null);
        ec.state = experienceContentSection.optString("state", null);
        ec.postalCode = experienceContentSection.optString("postalCode", null);
        ec.email = experienceContentSection.optString("email", null);
        // Hours parsing is delegated to LocationHoursParser and runs only when the key is present;
        // otherwise hours stays null.
        if (experienceContentSection.has("hours")) {
            ec.hours = LocationHoursParser.parseHours(experienceContentSection.getJSONObject("hours"));
        }
        if (experienceContentSection.has("coordinate")) {
            // Both latitude and longitude must be present and numeric; for example {"latitude":
            // 40.7} alone makes getDouble("longitude") throw, and the whole parse fails.
            JSONObject coord = experienceContentSection.getJSONObject("coordinate");
            ec.coordinate = new LocationCoordinateImpl(coord.getDouble("latitude"), coord.getDouble("longitude"));
        }
        ec.phone = experienceContentSection.optString("phone", null);
        ec.featuredMessage = experienceContentSection.optString("featuredMessage", null);
        ec.locationDescription = experienceContentSection.optString("locationDescription", null);
        ec.businessLogoUrl = experienceContentSection.optString("businessLogoUrl", null);
        // Photos and videos stay null when their keys are absent, but become an empty list when
        // the key holds an empty array.
        if (experienceContentSection.has("photos")) {
            ec.photos = parseArrayOfUrls(experienceContentSection.getJSONArray("photos"));
        }
        if (experienceContentSection.has("videos")) {
            ec.videos = parseArrayOfUrls(experienceContentSection.getJSONArray("videos"));
        }
        ec.websiteUrl = experienceContentSection.optString("websiteUrl", null);
        ec.iosAppUrl = experienceContentSection.optString("iosAppUrl", null);
        ec.androidAppUrl = experienceContentSection.optString("androidAppUrl", null);
        ec.facebookPageUrl = experienceContentSection.optString("facebookPageUrl", null);
        ec.twitterHandle = experienceContentSection.optString("twitterHandle", null);
        ec.instagramHandle = experienceContentSection.optString("instagramHandle", null);
        ec.wifiName = experienceContentSection.optString("wifiName", null);
        ec.wifiPassword = experienceContentSection.optString("wifiPassword", null);
        ec.inStoreWelcome = experienceContentSection.optString("inStoreWelcome", null);
        ec.inStoreWelcomeBack = experienceContentSection.optString("inStoreWelcomeBack", null);
        return ec;
    }

    /**
     * Copies each array element in index order into a new list, so the returned Iterable keeps the
     * JSON order; getString throws JSONException if an element cannot be read as a string.
     */
    private static Iterable<String> parseArrayOfUrls(JSONArray arr) throws JSONException, MalformedURLException {
        List<String> urls = new LinkedList<String>();
        for (int i = 0; i < arr.length(); i++) {
            urls.add(arr.getString(i));
        }
        return urls;
    }

    @Override
    public boolean equals(Object obj) {
        // The class check comes before the identity check; both must pass before the cast below.
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        ExperienceContentImpl other = (ExperienceContentImpl) obj;
        // Compares every field with Objects.equals, which treats two nulls as equal; the photo and
        // video lists compare element by element in order, so the same URLs in a different order
        // make the objects unequal.
        return Objects.equals(this.address, other.address) &&
                Objects.equals(this.address2, other.address2) &&
                Objects.equals(this.city, other.city) &&
                Objects.equals(this.state, other.state) &&
                Objects.equals(this.postalCode, other.postalCode) &&
                Objects.equals(this.email, other.email) &&
                Objects.equals(this.hours, other.hours) &&
                Objects.equals(this.coordinate, other.coordinate) &&
                Objects.equals(this.phone, other.phone) &&
                Objects.equals(this.featuredMessage, other.featuredMessage) &&
                Objects.equals(this.locationDescription, other.locationDescription) &&
                Objects.equals(this.businessLogoUrl, other.businessLogoUrl) &&
                Objects.equals(this.photos, other.photos) &&
                Objects.equals(this.videos, other.videos) &&
                Objects.equals(this.websiteUrl, other.websiteUrl) &&
                Objects.equals(this.iosAppUrl, other.iosAppUrl) &&
                Objects.equals(this.androidAppUrl, other.androidAppUrl) &&
                Objects.equals(this.facebookPageUrl, other.facebookPageUrl) &&
                Objects.equals(this.twitterHandle, other.twitterHandle) &&
                Objects.equals(this.instagramHandle, other.instagramHandle) &&
                Objects.equals(this.wifiName, other.wifiName) &&
                Objects.equals(this.wifiPassword, other.wifiPassword) &&
                Objects.equals(this.inStoreWelcome, other.inStoreWelcome) &&
                Objects.equals(this.inStoreWelcomeBack, other.inStoreWelcomeBack);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the contract that equal instances
        // give equal hash codes.
        return Objects.hash(address, address2, city, state, postalCode, email,
                hours, coordinate, phone, featuredMessage, locationDescription,
                businessLogoUrl, photos, videos, websiteUrl, iosAppUrl,
                androidAppUrl, facebookPageUrl, twitterHandle, instagramHandle,
                wifiName, wifiPassword, inStoreWelcome, inStoreWelcomeBack);
    }

    /// Getters
    @Override
    public String getAddress() { return address; }



    @Override
    public String getAddress2() { return address2; }

    @Override
    public String getCity() { return city; }

    @Override
    public String getState() { return state; }

    @Override
    public String getPostalCode() { return postalCode; }

    @Override
    public String getEmail() { return email; }

    @Override
    public LocationHours getHours() { return hours; }

    @Override
    public LocationCoordinate getCoordinate() { return coordinate; }

    @Override
    public String getPhone() { return phone; }

    @Override
    public String getFeaturedMessage() { return featuredMessage; }

    @Override
    public String getLocationDescription() { return locationDescription; }

    @Override
    public String getBusinessLogoUrl() { return businessLogoUrl; }

    /**
     * Returns the list built by parseArrayOfUrls directly, or null if the JSON had no "photos"
     * key.
     */
    @Override
    public Iterable<String> getPhotos() { return photos; }

    @Override
    public Iterable<String> getVideos() { return videos; }

    @Override
    public String getWebsiteUrl() { return websiteUrl; }

    @Override
    public String getIosAppUrl() { return iosAppUrl; }

    @Override
    public String getAndroidAppUrl() { return androidAppUrl; }

    @Override
    public String getFacebookPageUrl() { return facebookPageUrl; }

    @Override
    public String getTwitterHandle() { return twitterHandle; }

    @Override
    public String getInstagramHandle() { return instagramHandle; }

    @Override
    public String getWifiName() { return wifiName; }

    @Override
    public String getWifiPassword() { return wifiPassword; }

    @Override
    public String getInStoreWelcome() { return inStoreWelcome; }

    @Override
    public String getInStoreWelcomeBack() { return inStoreWelcomeBack; }

}
