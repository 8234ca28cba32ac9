package com.gardelin.freegps;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Full-screen ad set up when the main screen is created and shown when a screen resumes. While it
 * is open it keeps the location updates running, as a screen does.
 */
public class InterstitialHelper {

	static InterstitialAd interstitial;

	/**
	 * Called from MainActivity.onCreate after MainActivity.mainActivity is set.
	 */
	public static void initializeInterstitialAds() {
		interstitial = new InterstitialAd(MainActivity.mainActivity);
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				// Same order as a screen's onResume: start before raising the flag.
				GPSInfo.startUpdates();
				GPSInfo.interstitialResponsibleForUpdates = true;
			}

			@Override
			public void onAdClosed() {
				GPSInfo.interstitialResponsibleForUpdates = false;
				GPSInfo.stopUpdates();
				// An interstitial shows only once, so the next one is loaded now.
				requestNewInterstitial();
			}
		});
		requestNewInterstitial();
	}

	static void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		interstitial.loadAd(adRequest);
	}

	public static void callInterstitialAd() {
		if (interstitial.isLoaded())
			interstitial.show();
	}

}
