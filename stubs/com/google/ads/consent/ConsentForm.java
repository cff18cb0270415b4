// Stand-in for Google's consent SDK (not served here): part of an ad service, not rebuilt. See README.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

/**
 * The consent form: a plain dialog asking for personalized or non-personalized ads. The answer
 * becomes the ConsentInformation status. load() tells the listener that the form loaded.
 */
public class ConsentForm {

    private final Context mContext;
    private final ConsentFormListener mListener;
    private final boolean mPersonalized, mNonPersonalized;

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
        mPersonalized = builder.mPersonalized;
        mNonPersonalized = builder.mNonPersonalized;
    }

    /**
     * Reports the form as loaded at once, whereas the Consent SDK first loads its form over the
     * network.
     */
    public void load() {
        if (mListener != null)
            mListener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                .setTitle("Ad consent")
                .setCancelable(false);
        if (mPersonalized)
            dialog.setPositiveButton("Personalized ads", answer(ConsentStatus.PERSONALIZED));
        if (mNonPersonalized)
            dialog.setNegativeButton("Non-personalized ads", answer(ConsentStatus.NON_PERSONALIZED));
        dialog.show();
    }

    private DialogInterface.OnClickListener answer(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the status is set here; the SDK's form also tells the listener through
                // onConsentFormClosed.
                ConsentInformation.getInstance(mContext).setConsentStatus(status);
            }
        };
    }

    public static class Builder {

        private final Context mContext;
        private ConsentFormListener mListener;
        private boolean mPersonalized, mNonPersonalized;

        /**
         * privacyUrl is ignored here.
         */
        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
