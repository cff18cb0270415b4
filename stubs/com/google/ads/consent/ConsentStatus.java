// Stand-in for Google's consent SDK (not served here): part of an ad service, not rebuilt. See README.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
