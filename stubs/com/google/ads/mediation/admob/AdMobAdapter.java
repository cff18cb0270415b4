// Stand-in for Google Mobile Ads (not served here): an ad service, not rebuilt. See README.
package com.google.ads.mediation.admob;

/**
 * Names the AdMob network when a request carries extras for it ("npa" = "1": non-personalized).
 */
public final class AdMobAdapter {
}
