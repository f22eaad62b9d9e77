/*
 * Stand-in for the User Messaging Platform: the consent state of this app, in memory. An
 * update completes on the main looper; the user is treated as one who must consent (a form is
 * required until it is shown, and the privacy options stay available), unless the request is
 * tagged under the age of consent, where no consent form applies.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static final int UNKNOWN = 0;
    static final int NOT_REQUIRED = 1;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    private int consentStatus = UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, final ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener onSuccess,
                                         final OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (params.isTagForUnderAgeOfConsent()) {
                    consentStatus = NOT_REQUIRED;
                    privacyOptionsStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                } else {
                    if (consentStatus != OBTAINED) {
                        consentStatus = REQUIRED;
                    }
                    privacyOptionsStatus = PrivacyOptionsRequirementStatus.REQUIRED;
                }
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean canRequestAds() {
        return consentStatus == NOT_REQUIRED || consentStatus == OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsStatus;
    }

    /** Forgets the consent state, as after a fresh install (tests). */
    public void reset() {
        consentStatus = UNKNOWN;
        privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    int getConsentStatus() {
        return consentStatus;
    }

    void onConsentGiven() {
        consentStatus = OBTAINED;
    }
}
