/*
 * Builds the GMA AdError objects that the LormeTix adapter reports. The adapter's own failures use
 * codes 101 to 103 under the adapter's domain. Errors from the LormeTix SDK keep their code and
 * message under the SDK domain, so the two sources can be told apart.
 */
package com.google.ads.mediation.lormetix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lormetix.adn.ads.LormeTixAdError;
import com.google.android.gms.ads.AdError;

/**
 * Errors the LormeTix adapter reports to GMA.
 */
public class LormeTixCustomEventError {

    public static final String CUSTOM_EVENT_ERROR_DOMAIN = "com.google.ads.mediation.lormetix";
    public static final String LORMETIX_SDK_ERROR_DOMAIN = "com.lormetix.adn";

    public static final int ERROR_NO_AD_UNIT_ID = 101;
    public static final int ERROR_AD_NOT_AVAILABLE = 102;
    public static final int ERROR_UNKNOWN_SDK_ERROR = 103;

    @NonNull
    static AdError createCustomEventNoAdIdError() {
        // Used when the configuration yields no ad unit id, before any SDK request is made.
        return new AdError(ERROR_NO_AD_UNIT_ID, "Ad unit id (ad_unit_id) is empty or missing.",
                CUSTOM_EVENT_ERROR_DOMAIN);
    }

    @NonNull
    static AdError createCustomEventAdNotAvailableError() {
        return new AdError(ERROR_AD_NOT_AVAILABLE, "Ad is not loaded or no longer valid.",
                CUSTOM_EVENT_ERROR_DOMAIN);
    }

    /** A null LormeTix error becomes an unknown error of the adapter. */
    @NonNull
    static AdError createLormeTixSdkError(@Nullable LormeTixAdError error) {
        if (error == null) {
            return new AdError(ERROR_UNKNOWN_SDK_ERROR, "Unknown LormeTix SDK error.", CUSTOM_EVENT_ERROR_DOMAIN);
        }
        // The SDK error code is passed through unchanged, and only the domain separates it from
        // the adapter's own codes.
        return new AdError(error.getErrorCode(), error.getErrorMsg(), LORMETIX_SDK_ERROR_DOMAIN);
    }
}
