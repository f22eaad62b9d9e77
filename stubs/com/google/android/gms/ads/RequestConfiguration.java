/* Stand-in for Google Mobile Ads: the global request settings (no child or age tags set). */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;

    private RequestConfiguration() {
    }

    public int getTagForChildDirectedTreatment() {
        return TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
    }

    public int getTagForUnderAgeOfConsent() {
        return TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
    }

    public static class Builder {
        /**
         * The ids are dropped here; the SDK's builder keeps them in the built configuration.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
