/*
 * Reads the app manifest's meta-data into one process-wide instance and serves the values through
 * plain getters. Until setManifestMetaData runs, the getters return the field defaults: test mode
 * off, empty base URL, null connection type, network test mode off, crash reporting on,
 * crash-reporting test mode off. Each call re-reads every key. When the package info cannot be
 * read or has no meta-data, an empty Bundle is used, so every key falls back to its default.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * SDK settings from the app manifest's meta-data. GNAdSDK.TestMode with GNAdSDK.TestSdkBaseUrl
 * sends the zone-info and banner requests to that URL instead of the ad server.
 */
public class GNSEnv {

    private static final String TAG = "GNSEnv";
    private static final String META_TEST_MODE = "GNAdSDK.TestMode";
    private static final String META_TEST_SDK_BASE_URL = "GNAdSDK.TestSdkBaseUrl";
    private static final String META_CONNECTION_TYPE = "GNAdSDK.ConnectionType";
    private static final String META_ADNW_TEST_MODE = "GNAdSDK.AdnwTestMode";
    private static final String META_CRASH_REPORTING = "GNAdSDK.CrashReporting";
    private static final String META_CRASH_REPORTING_TEST_MODE = "GNAdSDK.CrashReportingTestMode";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static GNSEnv sInstance;

    private boolean mTestMode = false;
    private String mTestSdkBaseUrl = "";
    private String mConnectionType = null;
    private boolean mAdnwTestMode = false;
    /**
     * Defaults to true, so crash reporting stays on unless the manifest turns it off.
     */
    private boolean mCrashReportingEnabled = true;
    private boolean mCrashReportingTestMode = false;

    private GNSEnv() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GNSEnv getInstance() {
        if (sInstance == null) {
            sInstance = new GNSEnv();
        }
        return sInstance;
    }

    public synchronized void setManifestMetaData(Context context) {
        if (context == null) {
            return;
        }
        Bundle metaData = null;
        try {
            // GET_META_DATA is needed, otherwise ApplicationInfo.metaData is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            GNAdLogger.getInstance().w(TAG, "meta-data not readable: " + e.getMessage());
        }
        if (metaData == null) {
            // Reading from an empty Bundle returns each default below, so a missing block resets
            // earlier values instead of keeping them.
            metaData = new Bundle();
        }
        mTestMode = metaData.getBoolean(META_TEST_MODE, false);
        mTestSdkBaseUrl = metaData.getString(META_TEST_SDK_BASE_URL, "");
        // "imt" or "wifi" forces that mediator; anything else follows the network
        String type = metaData.getString(META_CONNECTION_TYPE);
        // A missing key or any other value, such as "lte", stores null.
        mConnectionType = ("imt".equals(type) || "wifi".equals(type)) ? type : null;
        mAdnwTestMode = metaData.getBoolean(META_ADNW_TEST_MODE, false);
        mCrashReportingEnabled = metaData.getBoolean(META_CRASH_REPORTING, true);
        mCrashReportingTestMode = metaData.getBoolean(META_CRASH_REPORTING_TEST_MODE, false);
    }

    public boolean getTestMode() {
        return mTestMode;
    }

    public String getTestSdkBaseUrl() {
        return mTestSdkBaseUrl;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public boolean getAdnwTestMode() {
        return mAdnwTestMode;
    }

    public boolean getCrashReportingEnabled() {
        return mCrashReportingEnabled;
    }

    public boolean getCrashReportingTestMode() {
        return mCrashReportingTestMode;
    }
}
