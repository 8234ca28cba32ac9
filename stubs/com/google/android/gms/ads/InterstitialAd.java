// Stand-in for the Mobile Ads interstitial: loadAd marks it loaded; show() displays nothing, tells its listener it opened, then closes it on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        adListener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
