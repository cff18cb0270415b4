// Stand-in for Google Mobile Ads (not served here): an ad service, not rebuilt. See README.
package com.google.android.gms.ads;

/**
 * Told what happens to an interstitial. Every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
