// Stand-in for the Mobile Ads listener: the events the interstitial stand-in reports.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
