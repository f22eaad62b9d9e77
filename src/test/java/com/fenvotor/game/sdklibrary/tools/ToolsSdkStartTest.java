/*
 * Starts the tools SDK the way the app does and follows one path through ad setup. The steps are
 * onCreate at process start, activity creation, initData with a config of ad unit strings, then
 * the Mobile Ads start. After that, fullscreen, rewarded, banner, native and hot-start app-open
 * ads are each loaded or shown. Host callbacks land in a RecordingListener, and await polls for
 * them while idling the main looper. The ad manager's state is static, so the before and after
 * methods destroy it around the test.
 */
package com.fenvotor.game.sdklibrary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.AdjustThirdPartySharing;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobMgrListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.BannerAdMgr;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.RewardedAdManager;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.UserMessagingPlatform;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the tools SDK as the app does and checks that every ad format is set up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolsSdkStartTest {
    /**
     * Preferences file name handed to initData; the stored IP country is written to this file so
     * the SDK finds it there.
     */
    private static final String PREFS = "GarnoVexPrefName";

    /** Records the host callbacks by name. */
    static class RecordingListener implements AdmobMgrListener {
        /**
         * Copy-on-write because await reads the list while callbacks may be added from other
         * threads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        public void onInterstitialClosedCallback() { calls.add("interstitialClosed"); }
        public void onInterstitialClickClosedCallback() { calls.add("interstitialClickClosed"); }
        public void onFullAdsLoadedCallback() { calls.add("fullAdsLoaded"); }
        public void onBannerLoadedCallback() { calls.add("bannerLoaded"); }
        public void onBannerShowCallback() { calls.add("bannerShow"); }
        public void onAdmobInitFinishCallback() { calls.add("admobInitFinish"); }
        public void onBeforeNativeAdHideCallback() { calls.add("beforeNativeAdHide"); }
        public void onRewardedAdLoadedFinishCallback() { calls.add("rewardedLoaded"); }
        public void onRewardedAdViewedCallback() { calls.add("rewardedViewed"); }
        public void onRewardedAdCanceledCallback() { calls.add("rewardedCanceled"); }
        public void onNativeAdShowCallback() { calls.add("nativeAdShow"); }
        public void onNativeAppOpenAdsCloseCallback() { calls.add("appOpenClose"); }
        public void onAppOpenAdsCompletedCallback() { calls.add("appOpenCompleted"); }
        public void onPaidEvent(AdValue adValue, String adFormat, String adSource, ResponseInfo responseInfo) {
            // Paid events are logged with their ad format only, so one entry per format and event.
            calls.add("paid:" + adFormat);
        }
    }

    /**
     * The ad manager's state is static: each test starts and leaves it clean, resumed as the
     * app's activity resumes it.
     */
    @Before
    public void resetAds() {
        // onDestroy clears what an earlier test left behind, and onResume then puts the manager in
        // the resumed state the app's activity would give it.
        AdmobAdMgr.onDestroy();
        AdmobAdMgr.onResume();
    }

    @After
    public void stopAds() {
        // Leaves the static ad state cleared for the next test.
        AdmobAdMgr.onDestroy();
    }

    @Test
    public void startsSdkAndSetsUpEveryAdFormat() {
        Application app = RuntimeEnvironment.getApplication();
        // A stored country keeps the IP country lookup off the network.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("country_code_by_ip_who", "US").commit();
        // The lookup URL points at a local address, so a request made despite the stored country
        // stays on this machine.
        System.setProperty(FunctionMgr.IP_WHO_URL_PROPERTY, "http://127.0.0.1:9/");
        // The device is online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // NET_CAPABILITY_INTERNET on the active network makes the device count as online.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Runs before the activity exists, in the same order as the app's start-up.
        ToolsSDK.onCreate(app, new AdjustThirdPartySharing(null), "test_adjust_token", "");
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // The first child of the content view is the game frame. The SDK places ad views in it,
        // and findOpenAdView searches it later.
        FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        AdmobAdMgr.AdmobAdConfig config = new AdmobAdMgr.AdmobAdConfig();
        // The waterfall's list is a country JSON: B[i] for the countries in A[i], else X.
        config.fullLocalConfigStr = "{\"A\":[\"JP\"],\"B\":[\"1-1-ca-app-pub-0000000000000000/0000000009;\"],"
                + "\"X\":\"0-1-ca-app-pub-0000000000000000/0000000001;0-2-ca-app-pub-0000000000000000/0000000002;\"}";
        config.highFullAdStr = "1-99-ca-app-pub-0000000000000000/0000000003";
        config.lowFullAdStr = "1-99-ca-app-pub-0000000000000000/0000000004";
        config.videoLocalConfigStr = "2-1.5-ca-app-pub-0000000000000000/0000000011;";
        config.highVideoAdStr = "2-99-ca-app-pub-0000000000000000/0000000012;";
        config.lowVideoAdStr = "2-99-ca-app-pub-0000000000000000/0000000013;";
        config.bannerLocalConfigStr = "3-ca-app-pub-0000000000000000/0000000021;";
        RecordingListener listener = new RecordingListener();

        // Passes the frame, the listener, the config, and a runnable whose run is logged as
        // appOpenTrackShow. The remaining optional arguments are null.
        ToolsSDK.initData(activity, PREFS, FunctionMgr.GameEngineType.GAME_ENGINE_COCOS, 0x7f160009, frame,
                listener, config, () -> listener.calls.add("appOpenTrackShow"), null, null, null, null, null, null, null);
        // Starting Mobile Ads is a separate call after initData; the test waits for
        // admobInitFinish before checking consent and the configured formats.
        AdmobAdMgr.initializeMobileAdsUIThread();
        await(() -> listener.calls.contains("admobInitFinish"));

        // Consent was given through the form, then the SDK started and the formats were set up.
        assertTrue(UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
        assertEquals(MobileAds.getVersion().toString(), AdmobAdMgr.getAdmobVersion());
        // The current rewarded unit comes from videoLocalConfigStr, not from the high or low video
        // strings.
        assertEquals("ca-app-pub-0000000000000000/0000000011", RewardedAdManager.getCurrentAdUnitId());
        // A positive width shows that a banner size was computed for the device.
        assertTrue(BannerAdMgr.getAdSize().getWidth() > 0);

        // Each format loads from its configured units.
        AdmobAdMgr.requestFullAds();
        AdmobAdMgr.requestRewardedAds();
        AdmobAdMgr.setBannerEnabled(true);
        AdmobAdMgr.setBannerVisible(true);
        await(() -> listener.calls.containsAll(Arrays.asList(
                "fullAdsLoaded", "rewardedLoaded", "bannerLoaded", "bannerShow")));
        // The native ad loads through the waterfall container without a listener callback, so the
        // container's own flag is polled.
        await(AdmobWaterfallContainer::isNativeAdLoaded);

        // The hot-start app-open ad shows the waterfall's native ad over the game and closes on
        // its return button.
        AdmobAdMgr.setIsShowAppOpenAds(true);
        // Opens the ad as a NativeAdView in the game frame, found by its back button. A click on
        // that button must close it and fire the track, close and completed callbacks.
        AdmobAdMgr.showHotStartAppOpenAd("");
        await(() -> findOpenAdView(frame) != null);
        View openAd = findOpenAdView(frame);
        openAd.findViewById(ResourceIds.id.btn_back).performClick();
        await(() -> listener.calls.containsAll(Arrays.asList("appOpenTrackShow", "appOpenClose", "appOpenCompleted")));
    }

    private static View findOpenAdView(FrameLayout frame) {
        // Checks only direct children of the frame and returns the first NativeAdView holding a
        // back button. Null means the open ad has not been added yet.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof NativeAdView && child.findViewById(ResourceIds.id.btn_back) != null) {
                return child;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; the SDK's timers run on their own threads. */
    private static void await(BooleanSupplier condition) {
        // Ten-second deadline on the wall clock. The condition is checked before each idle, so a
        // condition that is already true returns at once without running the looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Idling runs what the SDK posted to the main thread, and the sleep gives its other
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
