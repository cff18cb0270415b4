// Stand-in for Google Mobile Ads (not served here): an ad service, not rebuilt. See README.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. Here loadAd leaves the ad loaded at once, and show() ends as a user closing
 * the ad would: the listener hears onAdClosed and the ad is no longer loaded.
 */
public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;
    private AdRequest mLastRequest;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * No ad unit ID is needed here, whereas the SDK throws IllegalStateException if none was set
     * before loadAd.
     */
    public void loadAd(AdRequest adRequest) {
        mLastRequest = adRequest;
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * The request of the last loadAd, so that a caller can see what was asked for.
     */
    public AdRequest getLastRequest() {
        return mLastRequest;
    }

    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        if (mAdListener != null)
            mAdListener.onAdClosed();
    }
}
