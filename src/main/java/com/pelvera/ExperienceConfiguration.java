package com.pelvera;

import com.pelvera.internal.BaseExperienceConfiguration;

import java.io.Serializable;

public final class ExperienceConfiguration extends BaseExperienceConfiguration implements Serializable {

    /**
     * Indicates whether or not the listing's address value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean address = false;

    /**
     * Sets a value indicating whether or not the listing's address value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's address value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setAddress(boolean shouldRetrieveValue) {
        // Plain assignment with no validation. A later call overwrites an earlier one, so passing
        // false turns a flag back off.
        this.address = shouldRetrieveValue;
        // Returns the same instance rather than a copy, so a chain of setters changes one object.
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's address value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's address value should be included in
     * the ExperienceContent object.
     */
    public boolean willRetrieveAddress() {
        // Reports only the flag. It says nothing about whether loaded content actually holds an
        // address.
        return address;
    }

    /**
     * Indicates whether or not the listing's address2 value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean address2 = false;

    /**
     * Sets a value indicating whether or not the listing's address2 value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's address2 value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setAddress2(boolean shouldRetrieveValue) {
        // address2 is independent of address, and enabling one does not enable the other. It pairs
        // with ExperienceContent.getAddress2.
        this.address2 = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's address2 value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's address2 value should be included in
     * the ExperienceContent object.
     */
    public boolean willRetrieveAddress2() {
        return address2;
    }

    /**
     * Indicates whether or not the listing's city value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean city = false;

    /**
     * Sets a value indicating whether or not the listing's city value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's city value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setCity(boolean shouldRetrieveValue) {
        this.city = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's city value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @return A value indicating whether or not the listing's city value should be included in the
     * ExperienceContent object.
     */
    public boolean willRetrieveCity() {
        return city;
    }

    /**
     * Indicates whether or not the listing's state value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean state = false;

    /**
     * Sets a value indicating whether or not the listing's state value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's state value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setState(boolean shouldRetrieveValue) {
        this.state = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's state value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @return A value indicating whether or not the listing's state value should be included in the
     * ExperienceContent object.
     */
    public boolean willRetrieveState() {
        return state;
    }

    /**
     * Indicates whether or not the listing's postalCode value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean postalCode = false;

    /**
     * Sets a value indicating whether or not the listing's postalCode value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's postalCode value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setPostalCode(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getPostalCode, which returns a String rather than a number.
        this.postalCode = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's postalCode value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's postalCode value should be included
     * in the ExperienceContent object.
     */
    public boolean willRetrievePostalCode() {
        return postalCode;
    }

    /**
     * Indicates whether or not the listing's email value should be included in the ExperienceContent
     * object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean email = false;

    /**
     * Sets a value indicating whether or not the listing's email value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's email value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setEmail(boolean shouldRetrieveValue) {
        this.email = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's email value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @return A value indicating whether or not the listing's email value should be included in the
     * ExperienceContent object.
     */
    public boolean willRetrieveEmail() {
        return email;
    }

    /**
     * Indicates whether or not the listing's hours value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean hours = false;

    /**
     * Sets a value indicating whether or not the listing's hours value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's hours value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setHours(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getHours, which returns a LocationHours object rather than
        // a string.
        this.hours = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's hours value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @return A value indicating whether or not the listing's hours value should be included in the
     * ExperienceContent object.
     */
    public boolean willRetrieveHours() {
        return hours;
    }

    /**
     * Indicates whether or not the listing's coordinate value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean coordinate = false;

    /**
     * Sets a value indicating whether or not the listing's coordinate value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's coordinate value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     * @see LocationCoordinate
     */
    public ExperienceConfiguration setCoordinate(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getCoordinate, which returns a LocationCoordinate object.
        this.coordinate = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's coordinate value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's coordinate value should be included
     * in the ExperienceContent object.
     * @see LocationCoordinate
     */
    public boolean willRetrieveCoordinate() {
        return coordinate;
    }

    /**
     * Indicates whether or not the listing's phone value should be included in the ExperienceContent
     * object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean phone = false;

    /**
     * Sets a value indicating whether or not the listing's phone value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's phone value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setPhone(boolean shouldRetrieveValue) {
        this.phone = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's phone value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @return A value indicating whether or not the listing's phone value should be included in the
     * ExperienceContent object.
     */
    public boolean willRetrievePhone() {
        return phone;
    }

    /**
     * Indicates whether or not the listing's featuredMessage value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean featuredMessage = false;

    /**
     * Sets a value indicating whether or not the listing's featuredMessage value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's featuredMessage
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setFeaturedMessage(boolean shouldRetrieveValue) {
        this.featuredMessage = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's featuredMessage value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's featuredMessage value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveFeaturedMessage() {
        return featuredMessage;
    }

    /**
     * Indicates whether or not the listing's locationDescription value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean locationDescription = false;

    /**
     * Sets a value indicating whether or not the listing's locationDescription value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's locationDescription
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setLocationDescription(boolean shouldRetrieveValue) {
        this.locationDescription = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's locationDescription value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's locationDescription value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveLocationDescription() {
        return locationDescription;
    }

    /**
     * Indicates whether or not the listing's businessLogoUrl value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean businessLogoUrl = false;

    /**
     * Sets a value indicating whether or not the listing's businessLogoUrl value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's businessLogoUrl
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setBusinessLogoUrl(boolean shouldRetrieveValue) {
        this.businessLogoUrl = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's businessLogoUrl value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's businessLogoUrl value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveBusinessLogoUrl() {
        return businessLogoUrl;
    }

    /**
     * Indicates whether or not the listing's photos value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean photos = false;

    /**
     * Sets a value indicating whether or not the listing's photos value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's photos value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setPhotos(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getPhotos, which returns an Iterable of URL strings rather
        // than a single value.
        this.photos = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's photos value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's photos value should be included in
     * the ExperienceContent object.
     */
    public boolean willRetrievePhotos() {
        return photos;
    }

    /**
     * Indicates whether or not the listing's videos value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean videos = false;

    /**
     * Sets a value indicating whether or not the listing's videos value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's videos value should
     *                            be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setVideos(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getVideos, which also returns an Iterable of URL strings.
        this.videos = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's videos value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's videos value should be included in
     * the ExperienceContent object.
     */
    public boolean willRetrieveVideos() {
        return videos;
    }

    /**
     * Indicates whether or not the listing's websiteUrl value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean websiteUrl = false;

    /**
     * Sets a value indicating whether or not the listing's websiteUrl value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's websiteUrl value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setWebsiteUrl(boolean shouldRetrieveValue) {
        this.websiteUrl = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's websiteUrl value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's websiteUrl value should be included
     * in the ExperienceContent object.
     */
    public boolean willRetrieveWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Indicates whether or not the listing's iosAppUrl value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean iosAppUrl = false;

    /**
     * Sets a value indicating whether or not the listing's iosAppUrl value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's iosAppUrl value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setIosAppUrl(boolean shouldRetrieveValue) {
        // The iOS and Android app URL flags are independent, and either can be requested on any
        // platform.
        this.iosAppUrl = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's iosAppUrl value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's iosAppUrl value should be included
     * in the ExperienceContent object.
     */
    public boolean willRetrieveIosAppUrl() {
        return iosAppUrl;
    }

    /**
     * Indicates whether or not the listing's androidAppUrl value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean androidAppUrl = false;

    /**
     * Sets a value indicating whether or not the listing's androidAppUrl value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's androidAppUrl
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setAndroidAppUrl(boolean shouldRetrieveValue) {
        this.androidAppUrl = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's androidAppUrl value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's androidAppUrl value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveAndroidAppUrl() {
        return androidAppUrl;
    }

    /**
     * Indicates whether or not the listing's facebookPageUrl value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean facebookPageUrl = false;

    /**
     * Sets a value indicating whether or not the listing's facebookPageUrl value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's facebookPageUrl
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setFacebookPageUrl(boolean shouldRetrieveValue) {
        // Pairs with ExperienceContent.getFacebookPageUrl, even though that getter's documentation
        // calls the value 'facebookUrl'.
        this.facebookPageUrl = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's facebookPageUrl value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's facebookPageUrl value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveFacebookPageUrl() {
        return facebookPageUrl;
    }

    /**
     * Indicates whether or not the listing's twitterHandle value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean twitterHandle = false;

    /**
     * Sets a value indicating whether or not the listing's twitterHandle value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's twitterHandle value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setTwitterHandle(boolean shouldRetrieveValue) {
        this.twitterHandle = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's twitterHandle value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's twitterHandle value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveTwitterHandle() {
        return twitterHandle;
    }

    /**
     * Indicates whether or not the listing's instagramHandle value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean instagramHandle = false;

    /**
     * Sets a value indicating whether or not the listing's instagramHandle value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's instagramHandle
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setInstagramHandle(boolean shouldRetrieveValue) {
        this.instagramHandle = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's instagramHandle value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's instagramHandle value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveInstagramHandle() {
        return instagramHandle;
    }

    /**
     * Indicates whether or not the listing's wifiName value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean wifiName = false;

    /**
     * Sets a value indicating whether or not the listing's wifiName value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's wifiName value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setWifiName(boolean shouldRetrieveValue) {
        this.wifiName = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's wifiName value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's wifiName value should be included in
     * the ExperienceContent object.
     */
    public boolean willRetrieveWifiName() {
        return wifiName;
    }

    /**
     * Indicates whether or not the listing's wifiPassword value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean wifiPassword = false;

    /**
     * Sets a value indicating whether or not the listing's wifiPassword value should be included in
     * the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's wifiPassword value
     *                            should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setWifiPassword(boolean shouldRetrieveValue) {
        // Independent of wifiName, so the password can be requested with or without the network
        // name.
        this.wifiPassword = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's wifiPassword value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's wifiPassword value should be included
     * in the ExperienceContent object.
     */
    public boolean willRetrieveWifiPassword() {
        return wifiPassword;
    }

    /**
     * Indicates whether or not the listing's inStoreWelcome value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean inStoreWelcome = false;

    /**
     * Sets a value indicating whether or not the listing's inStoreWelcome value should be included
     * in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's inStoreWelcome
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setInStoreWelcome(boolean shouldRetrieveValue) {
        // Independent of inStoreWelcomeBack; each message has its own flag.
        this.inStoreWelcome = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's inStoreWelcome value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's inStoreWelcome value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveInStoreWelcome() {
        return inStoreWelcome;
    }

    /**
     * Indicates whether or not the listing's inStoreWelcomeBack value should be included in the
     * ExperienceContent object retrieved via the loadExperienceContent method on LocationContext.
     */
    @ExperienceConfigurationField
    private boolean inStoreWelcomeBack = false;

    /**
     * Sets a value indicating whether or not the listing's inStoreWelcomeBack value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @param shouldRetrieveValue A value indicating whether or not the listing's inStoreWelcomeBack
     *                            value should be included.
     * @return The current ExperienceConfiguration.
     */
    public ExperienceConfiguration setInStoreWelcomeBack(boolean shouldRetrieveValue) {
        this.inStoreWelcomeBack = shouldRetrieveValue;
        return this;
    }

    /**
     * Returns a value indicating whether or not the listing's inStoreWelcomeBack value should be
     * included in the ExperienceContent object retrieved via the loadExperienceContent method on
     * LocationContext.
     *
     * @return A value indicating whether or not the listing's inStoreWelcomeBack value should be
     * included in the ExperienceContent object.
     */
    public boolean willRetrieveInStoreWelcomeBack() {
        return inStoreWelcomeBack;
    }
	
}
