/*
 * Holds the options passed to XoneManager.init, with setters that return this so calls can be
 * chained. By default redelivery and prefetch are on, the first-run opt-out is off, and a new
 * ExperienceConfiguration is used.
 */
package com.pelvera;

import java.io.Serializable;

public final class XoneConfiguration implements Serializable {

    private boolean redeliverEnterOnListenerChange = true;
    private boolean prefetchExperienceContent = true;
    private ExperienceConfiguration experienceConfiguration = new ExperienceConfiguration();
    private boolean optedOutOnFirstRun = false;

    public XoneConfiguration setRedeliverEnterOnListenerChange(boolean redeliverEnterOnListenerChange) {
        this.redeliverEnterOnListenerChange = redeliverEnterOnListenerChange;
        return this;
    }

    public boolean willRedeliverEnterOnListenerChange() {
        return redeliverEnterOnListenerChange;
    }

    public XoneConfiguration setPrefetchExperienceContent(boolean prefetchExperienceContent) {
        this.prefetchExperienceContent = prefetchExperienceContent;
        return this;
    }

    public boolean willPrefetchExperienceContent() {
        return prefetchExperienceContent;
    }

    public XoneConfiguration setExperienceConfiguration(ExperienceConfiguration experienceConfiguration) {
        // Null is replaced by a new default ExperienceConfiguration, so getExperienceConfiguration
        // never returns null.
        this.experienceConfiguration = experienceConfiguration == null
                ? new ExperienceConfiguration()
                : experienceConfiguration;
        return this;
    }

    public ExperienceConfiguration getExperienceConfiguration() {
        return experienceConfiguration;
    }

    /**
     * The parameter name differs from the field, but it sets the same flag that
     * willBeOptedOutOnFirstRun reads.
     */
    public XoneConfiguration setOptedOutOnFirstRun(boolean disabledOnFirstRun) {
        this.optedOutOnFirstRun = disabledOnFirstRun;
        return this;
    }

    public boolean willBeOptedOutOnFirstRun() {
        return optedOutOnFirstRun;
    }

}
