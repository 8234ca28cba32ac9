/*
 * Holds one location's identifying data (IDs, name, content and update URLs, coordinates) plus its
 * cached listing HTML, content options and listing web view wrapper. Experience content is loaded
 * through ExperienceContentCache on the service thread, and the result is reported once on the
 * main looper. listenForUpdates starts a TurboUpdater. Its callback copies in non-null venue
 * fields that differ and replaces experience content when it differs. It then refreshes
 * VenueCache, ExperienceContentCache and WebContentLoader, and notifies the update listener on the
 * main thread. Equality and hashing use the identifier when one is set.
 */
package com.pelvera.internal;

import android.os.Handler;
import android.os.Looper;

import com.pelvera.ExperienceCallback;
import com.pelvera.ExperienceContent;
import com.pelvera.LocationContext;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class LocationContextImpl implements LocationContext {
    private static final String TAG = "LocationContextImpl";

    private String mIdentifier;
    private String mPartnerListingId;

    private String mHtml;
    private Map<String, String> mContentOptions;

    private boolean mRecordedTipShown;

    /**
     * Set true only by the identifier-only constructor; the no-argument constructor leaves it
     * false.
     */
    private boolean mIsEmpty;

    private Integer mYextLocationId;
    private Integer mXoneId;
    private String mLocationName;
    private String mContentUrl;
    private String mUpdateUrl;
    private LatLong mLatLong;

    private ListingWebViewWrapper mListingWebViewWrapper;
    /**
     * Null while no updates run; listenForUpdates replaces it and stopUpdates clears it.
     */
    private TurboUpdater mTurboUpdater = null;
    /**
     * Run on the main looper after a Turbo update changes venue fields or experience content.
     */
    private Runnable mUpdateListener = null;

    /**
     * May be null; getExperienceEnabled reads null as false.
     */
    private Boolean mExperienceEnabled;
    /**
     * Starts as a default instance, so getExperienceContent returns an object when enabled even
     * before any load finishes.
     */
    private ExperienceContentImpl mExperienceContent = new ExperienceContentImpl();
    /**
     * Set once a cache load finishes without a parse error; it stops further loads and decides
     * whether listenForUpdates asks for experience fields.
     */
    private boolean mExperienceContentLoaded = false;

    private boolean mDismissedByUser;

    LocationContextImpl() {}

    /**
     * Marks the context empty; every other field stays null or false.
     */
    LocationContextImpl(String identifier) {
        mIdentifier = identifier;
        mIsEmpty = true;
    }

    LocationContextImpl(String identifier, Integer yextLocationId, String partnerListingId, Integer xoneId, String locationName, String contentUrl, String updateUrl, LatLong latLong, Boolean experienceEnabled) {
        mIsEmpty = false;

        mIdentifier = identifier;
        mYextLocationId = yextLocationId;
        mPartnerListingId = partnerListingId;
        mXoneId = xoneId;
        mLocationName = locationName;
        mContentUrl = contentUrl;
        mUpdateUrl = updateUrl;
        mLatLong = latLong;
        mExperienceEnabled = experienceEnabled;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * @return the Yext location ID for this LocationContextImpl or null if not known.
     */
    public Integer getYextLocationId() {
        return mYextLocationId;
    }

    /**
     * @return the partner listing ID for this LocationContextImpl or null if not known.
     */
    public String getPartnerListingId() {
        return mPartnerListingId;
    }


    public Integer getXoneId() {
        return mXoneId;
    }


    /**
     * @return the human readable location name associated with this LocationContextImpl or null if not known.
     */
    public String getLocationName() {
        return mLocationName;
    }


    public boolean getExperienceEnabled() {
        return mExperienceEnabled != null ? mExperienceEnabled.booleanValue() : false;
    }

    public ExperienceContent getExperienceContent() {
        // Returns null when experience is disabled, including when the flag was never set.
        return getExperienceEnabled() ? mExperienceContent : null;
    }

    public void loadExperienceContent(final ExperienceCallback experienceCallback) {
        // The decision and the cache request run on the service thread; every outcome is posted to
        // the main looper.
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Each post checks this flag, so at most one of onSuccess or onError reaches the
                // caller per call, even if the cache reports more than once.
                final AtomicBoolean callbackSent = new AtomicBoolean(false);
                final Handler handler = new Handler(Looper.getMainLooper());

                // Succeeds at once with the current content when no fields are enabled, experience
                // is off, there is no Xone ID, or content is already loaded.
                if (!XoneService.getInstance().getExperienceConfiguration().hasEnabledFields() || !getExperienceEnabled() || mXoneId == null || mExperienceContentLoaded) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callbackSent.compareAndSet(false, true)) {
                                experienceCallback.onSuccess(LocationContextImpl.this);
                            }
                        }
                    });
                } else {
                    ExperienceContentCache.getInstance().load(mXoneId, new ExperienceContentCache.Callback() {
                        @Override
                        public void loaded(JSONObject contentJSON) {
                            // A null JSON object counts as success: the previous content is kept
                            // and the context is marked loaded.
                            if (contentJSON != null) {
                                try {
                                    mExperienceContent = ExperienceContentImpl.fromJson(contentJSON);
                                } catch (JSONException | MalformedURLException e) {
                                    new TrackedError(e).record();

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callbackSent.compareAndSet(false, true)) {
                                                experienceCallback.onError(e);
                                            }
                                        }
                                    });
                                    // Returning here leaves mExperienceContentLoaded false, so a
                                    // later call asks the cache again.
                                    return;
                                }
                            }
                            mExperienceContentLoaded = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbackSent.compareAndSet(false, true)) {
                                        experienceCallback.onSuccess(LocationContextImpl.this);
                                    }
                                }
                            });
                        }

                        @Override
                        public void error(final Exception e) {
                            // The error path also leaves the context unloaded, so it can be
                            // retried.
                            DebugLog.e(TAG, "Exception requesting experience content", e);

                            new TrackedError(e).record();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callbackSent.compareAndSet(false, true)) {
                                        experienceCallback.onError(e);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }


    /**
     * @return whether the user dismissed this LocationContextImpl.
     */
    public boolean getDismissedByUser() {
        return mDismissedByUser;
    }

    public void setDismissedByUser(boolean isDismissed){
        mDismissedByUser = isDismissed;
    }


    public void setUpdateListener(Runnable callback) {
        mUpdateListener = callback;
    }


    public int hashCode() {
        // Falls back to identity hashing when there is no identifier, matching equals, which then
        // falls back to identity too.
        if (mIdentifier == null) {
            return super.hashCode();
        } else {
            return mIdentifier.hashCode();
        }
    }

    String getIdentifier() {
        return mIdentifier;
    }

    String getContentUrl() {
        return mContentUrl;
    }

    LatLong getLatLong() {
        return mLatLong;
    }

    String getHtml() {
        return mHtml;
    }

    void setHtml(final String html) {
        mHtml = html;
    }

    Map<String, String> getContentOptions() {
        return mContentOptions;
    }

    void setContentOptions(Map<String, String> contentOptions) {
        mContentOptions = contentOptions;
    }

    ListingWebViewWrapper getWebViewWrapper() {
        return mListingWebViewWrapper;
    }

    void setWebViewWrapper(final ListingWebViewWrapper listingWebViewWrapper) {
        mListingWebViewWrapper = listingWebViewWrapper;
    }

    void preloadListing() {
        // Does nothing when a wrapper already exists.
        if (mListingWebViewWrapper == null) {
            Runnable loader = new Runnable() {
                public void run() {
                    try {
                        ListingWebViewWrapper.create(XoneService.getInstance(), LocationContextImpl.this);
                    } catch (IOException e) {
                        // The failure is recorded on the service thread rather than the thread
                        // that ran the loader.
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                new TrackedError(e).record();
                            }
                        });
                    }
                }
            };
            // The wrapper is created on the main thread: inline if already there, otherwise posted
            // to the main looper.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                loader.run();
            } else {
                new Handler(Looper.getMainLooper()).post(loader);
            }
        }
    }

    void cleanupListing() {
        if (mListingWebViewWrapper != null) {
            // Hands the wrapper back through releaseFromContext; the field itself is not cleared
            // here.
            mListingWebViewWrapper.releaseFromContext();
        }
    }

    boolean hasRecordedTipShown() {
        return mRecordedTipShown;
    }

    void recordedTipShown() {
        mRecordedTipShown = true;
    }

    void listenForUpdates() {
        // Stopping first keeps at most one updater per context, even when called twice.
        stopUpdates();
        if (mUpdateUrl == null) {
            // Don't try and do updates
            DebugLog.i(TAG, "No update URL, so we won't do Turbo updates");
            return;
        }

        String experienceFieldList = null;
        // Experience fields are requested only once content has loaded; otherwise the updater gets
        // a null field list.
        if (getExperienceEnabled() && mExperienceContentLoaded) {
            experienceFieldList = XoneService.getInstance().getExperienceConfiguration().enabledFields();
        }

        mTurboUpdater = new TurboUpdater(mUpdateUrl, experienceFieldList, new TurboUpdater.Callback() {
            @Override
            public void onUpdate(String html, Map<String, String> contentOptions, VenueResponse.VenueInfo venueInfo, JSONObject experienceContentJSON) {

                // Each venue field is overwritten only when the response carries a non-null value
                // that differs, so a missing value keeps the old one.
                boolean venueChanged = false;
                if (venueInfo != null) {
                    if (LocationContextImpl.changed(venueInfo.yextLocationId, mYextLocationId)) {
                        venueChanged = true;
                        mYextLocationId = venueInfo.yextLocationId;
                    }
                    if (LocationContextImpl.changed(venueInfo.partnerListingId, mPartnerListingId)) {
                        venueChanged = true;
                        mPartnerListingId = venueInfo.partnerListingId;
                    }
                    if (LocationContextImpl.changed(venueInfo.name, mLocationName)) {
                        venueChanged = true;
                        mLocationName = venueInfo.name;
                    }
                    if (LocationContextImpl.changed(venueInfo.listingUrl, mContentUrl)) {
                        venueChanged = true;
                        mContentUrl = venueInfo.listingUrl;
                    }
                    if (LocationContextImpl.changed(venueInfo.updateUrl, mUpdateUrl)) {
                        venueChanged = true;
                        mUpdateUrl = venueInfo.updateUrl;
                    }
                }

                boolean experienceContentChanged = false;
                if (experienceContentJSON != null) {
                    try {
                        ExperienceContentImpl newExperienceContent = ExperienceContentImpl.fromJson(experienceContentJSON);
                        // Compared with ExperienceContentImpl.equals, so content that parses to an
                        // equal object neither touches the cache nor triggers a notification.
                        if (LocationContextImpl.changed(newExperienceContent, mExperienceContent)) {
                            mExperienceContent = newExperienceContent;
                            // The cache entry is keyed by mXoneId, the same key
                            // loadExperienceContent reads with.
                            ExperienceContentCache.getInstance().update(mXoneId, experienceContentJSON);
                            experienceContentChanged = true;
                        }
                    } catch (JSONException|MalformedURLException e) {
                        // A parse failure is recorded and leaves the current content in place;
                        // venue changes and HTML from the same update are still applied.
                        new TrackedError(e).record();
                    }
                }

                if (venueChanged) {
                    // The cached copy carries only the identifying fields, not HTML, options,
                    // wrapper or experience content.
                    VenueCache.getInstance().update(copyWithoutContent());
                }

                if (venueChanged || experienceContentChanged) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Posted to the main looper. The listener runs first, then the current listing
                    // wrapper is released.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpdateListener != null) {
                                mUpdateListener.run();
                            }
                            cleanupListing();
                        }
                    });
                }

                // The WebContentLoader cache is keyed by mContentUrl, which by now already holds
                // the new listing URL if this update changed it.
                if (html != null) {
                    mHtml = html;
                    mContentOptions = contentOptions;

                    WebContentLoader.getInstance().updateCache(mContentUrl, html, contentOptions);

                }
            }
        });
        mTurboUpdater.start();
    }

    private static <T> boolean changed(T newValue, T oldValue) {
        // For example changed(6, 5) is true and changed(5, null) is true, while changed(5, 5) and
        // changed(null, 5) are both false.
        return newValue != null && !newValue.equals(oldValue);
    }

    void stopUpdates() {
        if (mTurboUpdater != null) {
            mTurboUpdater.stop();
            // Cleared so a later listenForUpdates or stopUpdates doesn't stop the same updater
            // twice.
            mTurboUpdater = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocationContextImpl)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            LocationContextImpl locationContextImpl = (LocationContextImpl) obj;
            // Two contexts without identifiers are equal only if they are the same object. A null
            // identifier on this side against a non-null one on the other gives false. Otherwise
            // the identifiers are compared as strings, so "a" equals "a" whatever their other
            // fields.
            if (mIdentifier == null && locationContextImpl.mIdentifier == null) {
                return super.equals(locationContextImpl);
            } else if (mIdentifier != null) {
                return mIdentifier.equals(locationContextImpl.mIdentifier);
            }
            return false;
        }
    }

    public LocationContextImpl copyWithoutContent() {
        // Passes the nine identifying fields to the full constructor, so the copy is non-empty.
        // HTML, options, wrapper, listener, experience content and the dismissal and tip flags
        // start fresh.
        return new LocationContextImpl(mIdentifier, mYextLocationId, mPartnerListingId, mXoneId, mLocationName, mContentUrl, mUpdateUrl, mLatLong, mExperienceEnabled);
    }

    public static class LatLong {
        /**
         * Public mutable fields with no validation; both default to 0.0.
         */
        public double latitude;
        public double longitude;
    }
}
