/*
 * Runs the GN adapter through one banner, one interstitial and one rewarded ad against GNAdServer,
 * printing each step so the flow can be read as a log. The run uploads a banner zone and two
 * waterfall zones, creates and initializes the adapter, and then handles each format in order.
 * Each load waits for its first recorded event. Showing and user actions follow only if an ad
 * arrived, so a failed load skips the rest of that format without ending the run. The interstitial
 * section also opens the Ad Inspector on the loaded ad before showing it. The server is stopped
 * and the printing flag lowered in finally, even when a step throws.
 */
package jp.co.privonia.gnadgooglemediationadapter;

import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.serverParameters;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.source;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.waitFor;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.zone;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import interstitial.InterstitialAdLoader;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorActivity;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorError;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorListener;
import standin.GNAdServer;

/**
 * Host example: plays Google Mobile Ads for the GN adapter against the stand-in GN ad server,
 * printing each callback. Run with
 * mvn -q -o -Dbuild.dir=/tmp/build-gn test -Dtest=GNHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GNHostExample {
    /**
     * True only while run executes; the finally block lowers it again even when a step throws.
     */
    static boolean printing = false;

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    @Test
    public void run() throws Exception {
        printing = true;
        GNAdServer server = GNTestHost.startServer("imt");
        try {
            // A single banner with a 30-second cycle, so no rotation happens during the short run.
            server.putBanners("1001", new JSONArray().put(new JSONObject().put("cycle", 30).put("browser_type", 1)
                    .put("detectblank", false).put("js_tag", URLEncoder.encode("<a href=\"https://advertiser.invalid/\">GN banner ad</a>", "UTF-8"))));
            // Two sources; the show step waits for the second source's impression URL, so the run
            // expects the first source to be passed over.
            server.putZone("2001", zone("2001", 10,
                    source("GNSAdapterVungleFullscreenInterstitialAd", "201", "VUNGLE_APP", "", server.impUrl("vungle")),
                    source("GNSAdapterUnityAdsFullscreenInterstitialAd", "202", "GAME1", "INTERSTITIAL1", server.impUrl("unity"))));
            // Type 9 with a reward of 10 coin.
            server.putZone("3001", zone("3001", 9,
                    source("GNSAdapterUnityAdsRewardVideoAd", "301", "GAME1", "REWARDED1", server.impUrl("reward")))
                    .put("reward_type", "coin").put("reward_amount", 10));
            print("GN ad server stand-in at " + server.zoneInfoUrl());

            Activity activity = GNTestHost.activity();
            Adapter adapter = GNTestHost.newAdapter();
            // Prints the adapter's version as major.minor.micro.
            print("loaded " + adapter.getClass().getName() + " version " + adapter.getVersionInfo().getMajorVersion() + "."
                    + adapter.getVersionInfo().getMinorVersion() + "." + adapter.getVersionInfo().getMicroVersion());
            // The callback only prints; the run does not wait for it and starts loading right
            // away, with an empty configuration list.
            adapter.initialize(activity, new InitializationCompleteCallback() {
                @Override
                public void onInitializationSucceeded() {
                    print("initialize: onInitializationSucceeded");
                }

                @Override
                public void onInitializationFailed(String message) {
                    print("initialize: onInitializationFailed " + message);
                }
            }, Collections.<MediationConfiguration>emptyList());

            // banner
            final GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> banner = new GNTestHost.Load<>("banner", MediationBannerAdCallback.class);
            adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, serverParameters("1001"), null, new AdSize(320, 50)), banner);
            // Waits for any first event, success or failure. The ad field is still null after a
            // failure, which is what the following check tests.
            waitFor(() -> !banner.events.isEmpty());
            if (banner.ad != null) {
                View shown = ((ViewGroup) banner.ad.getView()).getChildAt(0);
                print("banner: " + banner.ad.getView().getClass().getSimpleName() + " shows a WebView with "
                        + shadowOf((WebView) shown).getLastLoadDataWithBaseURL().data.replaceAll(".*<body>|</body>.*", ""));
                // Simulates a tap on the ad link. The adapter starts the browser intent, which
                // Robolectric records and the next line reads.
                shadowOf((WebView) shown).getWebViewClient().shouldOverrideUrlLoading((WebView) shown, "https://advertiser.invalid/");
                print("banner: user tapped the ad, browser intent " + shadowOf(activity).getNextStartedActivity().getDataString());
            }

            // interstitial
            final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                    new GNTestHost.Load<>("interstitial", MediationInterstitialAdCallback.class);
            adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, serverParameters("2001"), null), interstitial);
            waitFor(() -> !interstitial.events.isEmpty());
            if (interstitial.ad != null) {
                // Opened before showAd, so the inspector reports the waterfall of the ad that has
                // just loaded.
                openInspector(activity, (InterstitialAdLoader) interstitial.ad);
                interstitial.ad.showAd(activity);
                waitFor(() -> interstitial.has("onAdOpened"));
                // Assumes the full-screen layout: under the content frame a ViewGroup holds the
                // label at index 0 and the close control at index 1.
                ViewGroup ad = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
                print("interstitial: showing \"" + ((TextView) ad.getChildAt(0)).getText() + "\"; user taps Close");
                ad.getChildAt(1).performClick();
                waitFor(() -> interstitial.has("onAdClosed"));
                // The impression fetch is awaited after the close, since it goes to the server on
                // its own.
                waitFor(() -> server.requests().contains("GET /imp?n=unity"));
                print("interstitial: impression sent to the ad server (GET /imp?n=unity)");
            }

            // rewarded
            final GNTestHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                    new GNTestHost.Load<>("rewarded", MediationRewardedAdCallback.class);
            adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, serverParameters("3001"), null), rewarded);
            waitFor(() -> !rewarded.events.isEmpty());
            if (rewarded.ad != null) {
                rewarded.ad.showAd(activity);
                waitFor(() -> rewarded.has("onAdOpened"));
                ViewGroup ad = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
                print("rewarded: showing \"" + ((TextView) ad.getChildAt(0)).getText() + "\"; user watches to the end and taps Close");
                ad.getChildAt(1).performClick();
                waitFor(() -> rewarded.has("onAdClosed"));
            }
        } finally {
            server.stop();
            printing = false;
        }
    }

    /**
     * What an app developer's debug code does: opens the Ad Inspector on the loaded interstitial.
     */
    private static void openInspector(Activity activity, InterstitialAdLoader loader) {
        loader.interstitialAd.openAdInspector(activity, new GNSAdInspectorListener() {
            @Override
            public void onAdInspectorClosed(GNSAdInspectorError error) {
                print("inspector: onAdInspectorClosed " + (error != null ? error.getCode() + " " + error.getMessage() : "(no error)"));
            }
        });
        ActivityController<GNSAdInspectorActivity> inspector =
                Robolectric.buildActivity(GNSAdInspectorActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        List<String> texts = new ArrayList<>();
        collectTexts(inspector.get().getWindow().getDecorView(), texts);
        print("inspector: " + String.join(" | ", texts));
        inspector.get().finish();
        inspector.pause().stop().destroy();
    }

    /**
     * Collects non-empty TextView texts depth-first, a view before its children. It checks only
     * each view's own visibility, not its ancestors', so a visible text inside a hidden parent is
     * still printed.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
