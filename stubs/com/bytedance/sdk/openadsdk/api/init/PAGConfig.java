/*
 * Stand-in for the Pangle SDK configuration.
 */
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private final String appId;

    private PAGConfig(Builder builder) {
        appId = builder.appId;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;
        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Kept but never passed to PAGConfig; Pangle's SDK turns on debug logging.
         */
        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
