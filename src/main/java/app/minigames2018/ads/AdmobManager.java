/*
 * Loads and throttles one AdMob interstitial. The constructor stores the context and the ad in
 * static fields, which all instances share, then starts the first load. requestNewInterstitial
 * chooses a personalized or non-personalized request from the user's consent status and location.
 * A failed load requests again straight away. adAvailable is a separate time gate based on
 * Common.INTERSTITIAL_ADS_INTERVAL, and it never looks at whether an ad is loaded.
 */
package app.minigames2018.ads;

import android.content.Context;
import android.os.Bundle;

import app.minigames2018.utils.Common;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobManager {

	private static Context mContext = null;
	private static InterstitialAd interstitialAd;
	private static long timeoutTime;

	public AdmobManager(Context context) {

		mContext = context;

		interstitialAd = new InterstitialAd(mContext);
	    interstitialAd.setAdUnitId(Common.ADMOB_INTERSTITIAL_ID);
	    interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();
	}

	public void resumeInterstitialAd() {

		if (interstitialAd != null && !interstitialAd.isLoaded()) {
            requestNewInterstitial();
        }

	}

    public void requestNewInterstitial() {

		// No request is made while an ad is already loaded, so a loaded ad is never replaced.
		if (interstitialAd != null && !interstitialAd.isLoaded()) {
			// Inside the EEA, or when the location is unknown, only the PERSONALIZED status gets
			// personalized ads, and any other status gets non-personalized ones. Outside the EEA,
			// requests are always personalized.
			if (ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown()) {
				if (ConsentInformation.getInstance(mContext).getConsentStatus().equals(ConsentStatus.PERSONALIZED)) {
					requestNewPersonalizedInterstitial();
				} else {
					requestNewNonPersonalizedInterstitial();
				}
			} else {
				requestNewPersonalizedInterstitial();
			}
		}
    }

	/**
	 * When called directly, this method skips the null and loaded checks and relies on the
	 * constructor having built the ad.
	 */
	public void requestNewPersonalizedInterstitial() {

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	public void requestNewNonPersonalizedInterstitial() {

		// "npa" = "1" asks AdMob for non-personalized ads
		Bundle bundle = new Bundle();
		bundle.putString("npa", "1");
		AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                .build();

		interstitialAd.loadAd(adRequest);
	}

	public InterstitialAd getAd() {
		return interstitialAd;
	}

	public boolean adAvailable() {

		long currentTime = System.currentTimeMillis();
		// The first call returns true because timeoutTime starts at zero. With an interval of 60,
		// a true result at time t blocks all calls until t plus 60 seconds.
		if (currentTime >= timeoutTime) {
			timeoutTime = currentTime + Common.INTERSTITIAL_ADS_INTERVAL*1000;
			return true;
		} else {
			return false;
		}
	}
}
