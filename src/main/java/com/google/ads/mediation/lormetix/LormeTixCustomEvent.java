/*
 * Acts as the Google Mobile Ads mediation adapter for the LormeTix SDK. initialize starts the SDK
 * once per process, guarded by a static AtomicBoolean, unless an attempt fails, after which a
 * later call may retry. It reads an app_id from the JSON string under the "parameter" server
 * parameter of the supplied configurations, and first copies the framework's child-directed and
 * under-age tags into the LormeTix privacy setting. Each load method builds a format-specific
 * loader and calls its loadAd. The loaders call the static helpers here to read the ad unit id and
 * build the common AdConfig, and the two version methods turn dotted version strings into
 * VersionInfo values.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.LormeTixPrivacyConfiguration;
import com.lormetix.adn.managers.LormeTixAdSdk;
import com.lormetix.adn.managers.LormeTixAdSdkInitConfig;
import com.lormetix.adn.managers.OnStartListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeAdMapper;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LormeTix Mediation Adapter for Google Mobile Ads (AdMob).
 */
@Keep
public class LormeTixCustomEvent extends Adapter {

    /**
     * Keys looked up in the JSON object held in the "parameter" server parameter: initialize reads
     * app_id and parseAdUnitId reads ad_unit_id.
     */
    static final String KEY_APP_ID = "app_id";
    static final String KEY_AD_UNIT_ID = "ad_unit_id";

    private static final String ADAPTER_PATCH_VERSION = "0";
    private static final String ADAPTER_VERSION = LormeTixAdSdk.getSdkVersion() + "." + ADAPTER_PATCH_VERSION;

    protected static final String TAG = "LormeTixCustomEvent";

    /**
     * Static, so every adapter instance shares it; initialize sets it before starting the SDK and
     * clears it on each failure path so that a later call can try again.
     */
    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    private static final String MEDIATION_SOURCE_ADMOB = "AdMob";
    /**
     * Keys read from the mediation extras by buildCommonAdConfig and passed to the SDK as the
     * mediation ad unit id and trace id.
     */
    public static final String PARAM_MEDIATION_ADUNIT_ID = "mediation_adunit_id";
    public static final String PARAM_MEDIATION_UNIQUE_ID = "mediation_unique_id";
    /**
     * Optional boolean server parameter; when it is absent, the sound state stays at the SDK
     * default.
     */
    private static final String PARAM_IS_MUTED = "is_muted";


    /**
     * Holds the latest loader for each format; each load call replaces the previous reference for
     * its format.
     */
    private LormeTixBannerCustomEventLoader bannerLoader;
    private LormeTixInterstitialCustomEventLoader interstitialLoader;
    private LormeTixRewardedCustomEventLoader rewardedLoader;
    private LormeTixAppOpenCustomEventLoader appOpenLoader;
    private LormeTixNativeCustomEventLoader nativeLoader;

    public LormeTixCustomEvent() {
        Log.i(TAG, "LormeTixCustomEvent");
    }

    // ==============================================================================================
    // Shared utility methods (used by loader classes)
    // ==============================================================================================

    static AtomicBoolean getInitializedFlag() {
        // Returns the shared flag itself rather than its value, so a caller can both read and
        // change the initialization state.
        return sInitialized;
    }

    /**
     * Returns an unbuilt builder so a caller could add format-specific settings; the loaders shown
     * call build() right away.
     */
    static AdConfig.Builder buildCommonAdConfig(@NonNull MediationAdConfiguration configuration) {
        BaseBundle serverParams = configuration.getServerParameters();
        AdConfig.SoundState soundState;
        // Three-way choice: is_muted true gives MUTED, false gives UNMUTED, and no key at all
        // gives DEFAULT.
        if (serverParams.containsKey(PARAM_IS_MUTED)) {
            soundState = serverParams.getBoolean(PARAM_IS_MUTED)
                    ? AdConfig.SoundState.MUTED
                    : AdConfig.SoundState.UNMUTED;
        } else {
            soundState = AdConfig.SoundState.DEFAULT;
        }

        BaseBundle mediationExtras = configuration.getMediationExtras();
        String mediationAdUnitId = null;
        String mediationTraceId = null;
        // Without mediation extras, both ids stay null and are passed to the builder as null.
        if (mediationExtras != null) {
            mediationAdUnitId = mediationExtras.getString(PARAM_MEDIATION_ADUNIT_ID);
            mediationTraceId = mediationExtras.getString(PARAM_MEDIATION_UNIQUE_ID);
        }

        return new AdConfig.Builder()
                .mute(soundState)
                .mediationSource(MEDIATION_SOURCE_ADMOB)
                .mediationAdUnitId(mediationAdUnitId)
                .mediationTraceId(mediationTraceId);
    }

    private void configurePrivacy() {
        // Reads the process-wide request configuration, so the tags applied are those set on
        // MobileAds at the time initialize runs.
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        int tagForChildDirectedTreatment = config.getTagForChildDirectedTreatment();
        int tagForUnderAgeOfConsent = config.getTagForUnderAgeOfConsent();

        Log.d(TAG, "configurePrivacy() | tagForChildDirectedTreatment=" + tagForChildDirectedTreatment
                + " | tagForUnderAgeOfConsent=" + tagForUnderAgeOfConsent);

        // A value of 1 in either tag wins, even if the other is 0. The flag is cleared only when
        // neither tag is 1 and one is 0. Any other values leave the LormeTix setting as it was.
        if (tagForChildDirectedTreatment == 1 || tagForUnderAgeOfConsent == 1) {
            LormeTixPrivacyConfiguration.setAgeRestrictedUser(true);
            Log.d(TAG, "Privacy: age restricted user = true (COPPA)");
        } else if (tagForChildDirectedTreatment == 0 || tagForUnderAgeOfConsent == 0) {
            LormeTixPrivacyConfiguration.setAgeRestrictedUser(false);
            Log.d(TAG, "Privacy: age restricted user = false");
        }
    }

    @Nullable
    static String parseAdUnitId(@NonNull MediationAdConfiguration configuration) {
        // Reads the ad unit id from the JSON in the "parameter" server parameter; for example,
        // {"ad_unit_id":"x"} yields "x". A missing or empty parameter, invalid JSON, or an absent
        // or empty ad_unit_id all give null, which the loaders report as a no-ad-id failure.
        String serverParameterStr = configuration.getServerParameters().getString("parameter");
        if (!TextUtils.isEmpty(serverParameterStr)) {
            try {
                JSONObject jsonObject = new JSONObject(serverParameterStr);
                String adUnitId = jsonObject.optString(KEY_AD_UNIT_ID);
                if (!TextUtils.isEmpty(adUnitId)) {
                    return adUnitId;
                }
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse server parameter JSON: " + serverParameterStr, e);
            }
        }
        return null;
    }

    // ==============================================================================================
    // Adapter version info
    // ==============================================================================================

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        String sdkVersion = LormeTixAdSdk.getSdkVersion();
        String[] split = sdkVersion.split("\\.");
        if (split.length >= 3) {
            int major = Integer.parseInt(split[0]);
            int minor = Integer.parseInt(split[1]);
            int micro = Integer.parseInt(split[2]);
            VersionInfo versionInfo = new VersionInfo(major, minor, micro);
            Log.d(TAG, "getSDKVersionInfo() | sdkVersion=" + sdkVersion + " -> " + versionInfo);
            return versionInfo;
        }
        Log.w(TAG, "getSDKVersionInfo() | unexpected version format: " + sdkVersion);
        return new VersionInfo(0, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        String[] split = ADAPTER_VERSION.split("\\.");
        // A three-part SDK version gives four parts here; a two-part one gives only three and
        // falls back to 0.0.0.
        if (split.length >= 4) {
            int major = Integer.parseInt(split[0]);
            int minor = Integer.parseInt(split[1]);
            int micro = Integer.parseInt(split[2]) * 100 + Integer.parseInt(split[3]);
            VersionInfo versionInfo = new VersionInfo(major, minor, micro);
            Log.d(TAG, "getVersionInfo() | adapterVersion=" + ADAPTER_VERSION + " -> " + versionInfo);
            return versionInfo;
        }
        Log.w(TAG, "getVersionInfo() | unexpected version format: " + ADAPTER_VERSION);
        return new VersionInfo(0, 0, 0);
    }

    // ==============================================================================================
    // Adapter lifecycle
    // ==============================================================================================

    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCallback,
            @NonNull List<MediationConfiguration> mediationConfigurations) {
        Log.i(TAG, "initialize() called | configCount=" + mediationConfigurations.size());
        for (int i = 0; i < mediationConfigurations.size(); i++) {
            MediationConfiguration config = mediationConfigurations.get(i);
            Log.d(TAG, "  config[" + i + "] serverParams=" + config.getServerParameters());
        }
        // compareAndSet lets only one caller start the SDK; any other call made while the flag is
        // set reports success at once, even if the first start is still running.
        if (!sInitialized.compareAndSet(false, true)) {
            Log.d(TAG, "LormeTix SDK already initialized.");
            initializationCallback.onInitializationSucceeded();
            return;
        }

        // Collect unique app_ids from all mediation configurations
        HashSet<String> appIdSet = new HashSet<>();
        // Configurations whose parameter is missing, empty or unparsable, or lacks app_id, are
        // skipped; the set drops duplicate ids.
        for (MediationConfiguration mediationConfiguration : mediationConfigurations) {
            String serverParameterStr = mediationConfiguration.getServerParameters().getString("parameter");
            if (!TextUtils.isEmpty(serverParameterStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(serverParameterStr);
                    String appId = jsonObject.optString(KEY_APP_ID);
                    if (!TextUtils.isEmpty(appId)) {
                        appIdSet.add(appId);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse server parameter JSON: " + serverParameterStr, e);
                }
            }
        }

        // Clears the flag before reporting failure so that a later initialize call can retry.
        if (appIdSet.isEmpty()) {
            String errorMessage = "Failed to initialize LormeTix SDK: missing or empty app_id.";
            Log.e(TAG, errorMessage);
            sInitialized.set(false);
            initializationCallback.onInitializationFailed(errorMessage);
            return;
        }

        // HashSet iteration order is unspecified, so when there are several ids, the one used does
        // not follow the order of the configurations.
        String appId = appIdSet.iterator().next();
        if (appIdSet.size() > 1) {
            Log.w(TAG, "Multiple app IDs found: " + appIdSet + ". Using: " + appId);
        }

        // Runs before init so that the LormeTix privacy setting is already in place when init is
        // called.
        configurePrivacy();

        LormeTixAdSdkInitConfig config = new LormeTixAdSdkInitConfig.Builder()
                .setContext(context.getApplicationContext())
                .setAppId(appId)
                .build();

        Log.d(TAG, "Initializing LormeTix SDK with app_id: " + appId);
        // Success or failure is reported only from this listener; on failure the flag is cleared
        // so that a later initialize call starts the SDK again.
        LormeTixAdSdk.getInstance().init(config, new OnStartListener() {
            @Override
            public void onStartComplete() {
                Log.d(TAG, "LormeTix SDK initialized successfully.");
                initializationCallback.onInitializationSucceeded();
            }

            @Override
            public void onStartFailed(LormeTixAdError error) {
                Log.e(TAG, "LormeTix SDK initialization failed: " + error.getErrorMsg());
                sInitialized.set(false);
                initializationCallback.onInitializationFailed(error.getErrorMsg());
            }
        });
    }

    // ==============================================================================================
    // Ad loading – delegates each format to its dedicated loader
    // ==============================================================================================

    @Override
    public void loadAppOpenAd(
            @NonNull MediationAppOpenAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> loadCallback) {
        Log.i(TAG, "loadAppOpenAd() called | serverParams=" + configuration.getServerParameters());
        // Each load creates a fresh loader, which parses its ad unit id in its constructor and
        // then requests the ad in loadAd.
        appOpenLoader = new LormeTixAppOpenCustomEventLoader(configuration, loadCallback);
        appOpenLoader.loadAd();
    }

    @Override
    public void loadBannerAd(
            @NonNull MediationBannerAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback) {
        // The ad size is only logged here; the banner loader builds its AdView without it.
        Log.i(TAG, "loadBannerAd() called | adSize=" + configuration.getAdSize() + " | serverParams=" + configuration.getServerParameters());
        bannerLoader = new LormeTixBannerCustomEventLoader(configuration, loadCallback);
        bannerLoader.loadAd();
    }

    @Override
    public void loadInterstitialAd(
            @NonNull MediationInterstitialAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback) {
        Log.i(TAG, "loadInterstitialAd() called | serverParams=" + configuration.getServerParameters());
        interstitialLoader = new LormeTixInterstitialCustomEventLoader(configuration, loadCallback);
        interstitialLoader.loadAd();
    }

    @Override
    public void loadNativeAdMapper(
            @NonNull MediationNativeAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback> loadCallback) {
        Log.i(TAG, "loadNativeAdMapper() called | serverParams=" + configuration.getServerParameters());
        nativeLoader = new LormeTixNativeCustomEventLoader(configuration, loadCallback);
        nativeLoader.loadAd();
    }

    @Override
    public void loadRewardedAd(
            @NonNull MediationRewardedAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        Log.i(TAG, "loadRewardedAd() called | serverParams=" + configuration.getServerParameters());
        rewardedLoader = new LormeTixRewardedCustomEventLoader(configuration, loadCallback);
        rewardedLoader.loadAd();
    }

    @Override
    public void loadRewardedInterstitialAd(
            @NonNull MediationRewardedAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        Log.i(TAG, "loadRewardedInterstitialAd() called | serverParams=" + configuration.getServerParameters());
        // Rewarded interstitial requests reuse the rewarded path with the same configuration and
        // callback, so both formats share the rewardedLoader field.
        loadRewardedAd(configuration, loadCallback);
    }
}
