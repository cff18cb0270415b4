// Stand-in for Google's consent SDK (not served here): part of an ad service, not rebuilt. See README.
package com.google.ads.consent;

import android.content.Context;

/**
 * The user's consent status, held for the process: UNKNOWN until set. The place is always
 * reported as in the EEA or unknown, so the consent rules always apply.
 */
public class ConsentInformation {

    private static ConsentInformation sInstance;
    private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ConsentInformation();
        return sInstance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers at once with the held status and ignores publisherIds, whereas the SDK first
        // asks its server.
        listener.onConsentInfoUpdated(mConsentStatus);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return mConsentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;
    }
}
