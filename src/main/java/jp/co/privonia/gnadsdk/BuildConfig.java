package jp.co.privonia.gnadsdk;

/**
 * Build facts of the GN ad SDK.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "8.9.0";
}
