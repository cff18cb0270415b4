// Stand-in for Google's consent SDK (not served here): part of an ad service, not rebuilt. See README.
package com.google.ads.consent;

/**
 * Told what happens to a consent form. Does nothing unless overridden.
 */
public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }
}
