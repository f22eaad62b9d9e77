package net.soltalin.sdk.adapter;

/**
 * Build-time configuration for the adapter library
 */
public final class BuildConfig {

    /**
     * Adapter version
     */
    public static final String ADAPTER_VERSION = "1.0.10";

    /**
     * Configuration API URL
     */
    public static final String CONFIG_API_URL = "https://config-api.example/get/config";

    /**
     * Library package name
     */
    public static final String LIBRARY_PACKAGE_NAME = "net.soltalin.sdk.adapter";

    /**
     * Debug mode flag
     */
    public static final boolean DEBUG = false;

    /**
     * Build type
     */
    public static final String BUILD_TYPE = "release";
}
