package com.pelvera;

/**
 * Describes a single location: its identifiers, its name, whether the user has dismissed its
 * content, and access to its ExperienceContent. The location ID getter returns a boxed Integer so
 * that null can mark a location with no such ID. getExperienceContent returns content directly,
 * while loadExperienceContent delivers it through a callback.
 */
public interface LocationContext {

    /**
     * Returns the associated Integer Yext location ID, if it exists, for the current
     * LocationContext, or null if there is no associated Yext location ID.
     *
     * @return The Integer Yext location ID for the current LocationContext, or null if there is no
     * associated Yext location ID.
     */
	Integer getYextLocationId();

    /**
     * Returns the partner listing ID associated with the current LocationContext.
     *
     * @return The partner listing ID associated with the current LocationContext.
     */
	String getPartnerListingId();

    /**
     * Returns the string value of the name of the location associated with the current
     * LocationContext.
     *
     * @return The string value of the name of the location associated with the current
     * LocationContext.
     */
	String getLocationName();

    /**
     * Returns a value indicating whether or not the ExperienceContent object for the current
     * location has been dismissed by the user.
     *
     * @return A value indicating whether or not the ExperienceContent object for the current
     * location has been dismissed by the user.
     */
	boolean getDismissedByUser();

    /**
     * Sets a value indicating whether or not the ExperienceContent object for the current location
     * has been dismissed by the user.
     *
     * @param dismissed A boolean value of whether or not the ExperienceContent object for the
     *                  current location has been dismissed by the user.
     */
	void setDismissedByUser(boolean dismissed);

    /**
     * Returns the ExperienceContent object associated with the current LocationContext.
     *
     * @return The ExperienceContent object associated with the current LocationContext.
     */
	ExperienceContent getExperienceContent();

    /**
     * Loads the ExperienceContent object associated with the current LocationContext.
     *
     * @param callback An ExperienceCallback Object that is invoked when the ExperienceContent is
     *                 loaded.
     * @see ExperienceConfiguration
     * @see ExperienceCallback
     */
	void loadExperienceContent(ExperienceCallback callback);

    /**
     * Returns a value indicating if there are Experience Content Responses for this LocationContext
     * object.
     *
     * @return a value indicating if there are Experience Content Responses for this LocationContext
     * object.
     */
	boolean getExperienceEnabled();

    /**
     * Sets the Runnable that will be executed upon LocationContext updates.
     *
     * @param updateListener A Runnable Object that will be executed upon location updates.
     */
	void setUpdateListener(Runnable updateListener);

}
