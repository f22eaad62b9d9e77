/* Stand-in for the LormeTix SDK: what the SDK is started with. */
package com.lormetix.adn.managers;

import android.content.Context;

public class LormeTixAdSdkInitConfig {
    final Context context;
    final String appId;

    LormeTixAdSdkInitConfig(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static class Builder {
        private Context context;
        private String appId;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public LormeTixAdSdkInitConfig build() {
            return new LormeTixAdSdkInitConfig(context, appId);
        }
    }
}
