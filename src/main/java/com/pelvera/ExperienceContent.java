package com.pelvera;

/**
 * Read-only view of the listing values loaded for a location. Each getter matches the flag of the
 * same name in ExperienceConfiguration. getFacebookPageUrl matches facebookPageUrl, despite the
 * 'facebookUrl' wording in its documentation. getHours and getCoordinate return objects. getPhotos
 * and getVideos return Iterables of URL strings, and every other getter returns a String. No
 * setters are declared, so values can only be read through this type. Nothing here states what an
 * unrequested value returns, so callers should not rely on non-null results.
 */
public interface ExperienceContent {

    /**
     * Returns the 'address' value for the current ExperienceContent.
     *
     * @return The 'address' value for the current ExperienceContent.
     */
	String getAddress();

    /**
     * Returns the 'address2' value for the current ExperienceContent.
     *
     * @return The 'address2' value for the current ExperienceContent.
     */
	String getAddress2();

    /**
     * Returns the 'city' value for the current ExperienceContent.
     *
     * @return The 'city' value for the current ExperienceContent.
     */
	String getCity();

    /**
     * Returns the 'state' value for the current ExperienceContent.
     *
     * @return The 'state' value for the current ExperienceContent.
     */
    String getState();

    /**
     * Returns the 'postalCode' value for the current ExperienceContent.
     *
     * @return The 'postalCode' value for the current ExperienceContent.
     */
	String getPostalCode();

    /**
     * Returns the 'email' value for the current ExperienceContent.
     *
     * @return The 'email' value for the current ExperienceContent.
     */
	String getEmail();

    /**
     * Returns the LocationHours Object associated with the current ExperienceContent. The
     * LocationHours Object provides an interface for retrieving hours operational information for
     * the location associated with the current ExperienceContent.
     *
     * @return The LocationHours Object for the current ExperienceContent.
     * @see LocationHours
     */
	LocationHours getHours();

    /**
     * Returns the LocationCoordinate Object associated with the current ExperienceContent. The
     * LocationCoordinate Object provides an interface for retrieving the location coordinate of the
     * location associated with the current ExperienceContent.
     *
     * @return The LocationCoordinate Object for the current ExperienceContent.
     * @see LocationCoordinate
     */
	LocationCoordinate getCoordinate();

    /**
     * Returns the 'phone' value for the current ExperienceContent.
     *
     * @return The 'phone' value for the current ExperienceContent.
     */
	String getPhone();

    /**
     * Returns the 'featuredMessage' value for the current ExperienceContent.
     *
     * @return The 'featuredMessage' value for the current ExperienceContent.
     */
	String getFeaturedMessage();

    /**
     * Returns the 'locationDescription' value for the current ExperienceContent.
     *
     * @return The 'locationDescription' value for the current ExperienceContent.
     */
	String getLocationDescription();

    /**
     * Returns the 'businessLogoUrl' value for the current ExperienceContent.
     *
     * @return The 'businessLogoUrl' value for the current ExperienceContent.
     */
	String getBusinessLogoUrl();

    /**
     * Returns an iterable list of the 'photoUrls' for the current ExperienceContent.
     *
     * @return An iterable list of the 'photoUrls' for the current ExperienceContent.
     */
	Iterable<String> getPhotos();

    /**
     * Returns an iterable list of the 'videoUrls' for the current ExperienceContent.
     *
     * @return An iterable list of the 'videoUrls' for the current ExperienceContent.
     */
	Iterable<String> getVideos();

    /**
     * Returns the 'websiteUrl' for the current ExperienceContent.
     *
     * @return The 'websiteUrl' for the current ExperienceContent.
     */
	String getWebsiteUrl();

    /**
     * Returns the 'iosAppUrl' for the current ExperienceContent.
     *
     * @return The 'iosAppUrl' for the current ExperienceContent.
     */
	String getIosAppUrl();

    /**
     * Returns the 'androidAppUrl' for the current ExperienceContent.
     *
     * @return The 'androidAppUrl' for the current ExperienceContent.
     */
	String getAndroidAppUrl();

    /**
     * Returns the 'facebookUrl' for the current ExperienceContent.
     *
     * @return The 'facebookUrl' for the current ExperienceContent.
     */
	String getFacebookPageUrl();

    /**
     * Returns the 'twitterHandle' for the current ExperienceContent.
     *
     * @return The 'twitterHandle' for the current ExperienceContent.
     */
	String getTwitterHandle();

    /**
     * Returns the 'instagramHandle' for the current ExperienceContent.
     *
     * @return The 'instagramHandle' for the current ExperienceContent.
     */
	String getInstagramHandle();

    /**
     * Returns the 'wifiName' value for the current ExperienceContent.
     *
     * @return The 'wifiName' value for the current ExperienceContent.
     */
	String getWifiName();

    /**
     * Returns the 'wifiPassword' value for the current ExperienceContent.
     *
     * @return The 'wifiPassword' value for the current ExperienceContent.
     */
	String getWifiPassword();

    /**
     * Returns the 'inStoreWelcome' value for the current ExperienceContent.
     *
     * @return The 'inStoreWelcome' value for the current ExperienceContent.
     */
	String getInStoreWelcome() ;

    /**
     * Returns the 'inStoreWelcomeBack' value for the current ExperienceContent.
     *
     * @return The 'inStoreWelcomeBack' value for the current ExperienceContent.
     */
	String getInStoreWelcomeBack();

}
