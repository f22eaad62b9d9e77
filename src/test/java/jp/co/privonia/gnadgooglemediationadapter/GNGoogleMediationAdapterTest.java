/*
 * Checks the GN adapter end to end as Google Mobile Ads calls it. Every test follows the same
 * path: GNAdServer is loaded with banner lists or zone waterfalls, the adapter is asked to load
 * through a GNTestHost.Load that records each callback as a string, and waitFor polls until the
 * expected events appear. Banners are checked on the WebView or network view inside the ad view,
 * and full-screen ads on the Dialog shown. The waterfall and Ad Inspector tests reach into SDK
 * state through reflection and by walking view trees. The crash tests reset SDK singletons and
 * swap the JVM's default uncaught-exception handler, which setUp saves and tearDown restores.
 */
package jp.co.privonia.gnadgooglemediationadapter;

import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.serverParameters;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.source;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.waitFor;
import static jp.co.privonia.gnadgooglemediationadapter.GNTestHost.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import interstitial.InterstitialAdLoader;
import jp.co.privonia.gnadsdk.fullscreeninterstitial.GNSFullscreenInterstitialAd;
import jp.co.privonia.gnadsdk.inspector.GNSAdInspectorActivity;
import jp.co.privonia.gnadsdk.inspector.GNSWaterfallEntry;
import jp.co.privonia.gnadsdk.inspector.GNSZoneWaterfallInfo;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSInspectorBridge;
import standin.GNAdServer;

/**
 * The GN adapter as Google Mobile Ads calls it, against the stand-in GN ad server and the
 * network SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GNGoogleMediationAdapterTest {

    private static final String FSI = "jp.co.privonia.gnsfullscreeninterstitialadapter.";

    private GNAdServer server;
    private Activity activity;
    private Adapter adapter;
    /**
     * The default uncaught-exception handler as it was before the test. The crash tests install
     * their own handler, and loading through the SDK chains its reporter onto whichever handler is
     * current, so it must be put back for later tests.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = GNTestHost.startServer("imt");
        activity = GNTestHost.activity();
        adapter = GNTestHost.newAdapter();
    }

    @After
    public void tearDown() {
        // Stops the server before the handler is restored; each test starts a fresh server in
        // setUp.
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    /**
     * Starts an interstitial load for a zone and returns at once. The same Load object is the GMA
     * load callback and also records later ad events, so callers wait on its events list rather
     * than on a return value.
     */
    private GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> loadInterstitial(String zoneId) {
        GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> load =
                new GNTestHost.Load<>("interstitial", MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, serverParameters(zoneId), null), load);
        return load;
    }

    /**
     * Encodes HTML the way the server's js_tag field carries it, as form URL encoding. For
     * example, a space becomes "+", and "<" and a double quote become %3C and %22.
     */
    private static String jsTag(String html) throws Exception {
        return URLEncoder.encode(html, "UTF-8");
    }

    /**
     * One banner entry of a zone. Here cycle is the number of seconds before the next banner of
     * the zone is fetched: the rotation test uses 15 and advances the clock by exactly that.
     */
    private static JSONObject bannerAd(String jsTag, int cycle) throws Exception {
        return new JSONObject().put("cycle", cycle).put("browser_type", 1).put("js_tag", jsTag).put("detectblank", false);
    }

    /**
     * Requests a 320x50 banner. A mediated network view is expected to report that same size in
     * its text.
     */
    private GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> loadBanner(String zoneId) {
        GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> load =
                new GNTestHost.Load<>("banner", MediationBannerAdCallback.class);
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, serverParameters(zoneId), null, new AdSize(320, 50)), load);
        return load;
    }

    /**
     * The banner's view is a container whose first child is the current creative, either a WebView
     * or a network view. Rotation replaces that child, so comparing it by identity detects a new
     * banner.
     */
    private static View content(View adView) {
        return ((ViewGroup) adView).getChildAt(0);
    }

    @Test
    public void bannerShowsTheServersHtmlAdRotatesAndReportsClicks() throws Exception {
        // The zone holds two entries with a 15-second cycle each, so A is shown first and B
        // replaces it after one cycle.
        server.putBanners("1001", new JSONArray()
                .put(bannerAd(jsTag("<a href=\"https://advertiser.invalid/a\">Ad A</a>"), 15))
                .put(bannerAd(jsTag("<a href=\"https://advertiser.invalid/b\">Ad B</a>"), 15)));
        final GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> load = loadBanner("1001");
        waitFor(() -> load.has("onSuccess"));

        WebView web = (WebView) content(load.ad.getView());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ad A"));
        // The first request to the server is the banner fetch, and it carries the zone id both as
        // zoneid and as app_id.
        assertTrue(server.requests().get(0).contains("zoneid=1001&app_id=1001&yield=1"));

        // a click opens the link in the browser and is reported to GMA
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.invalid/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://advertiser.invalid/a", browser.getDataString());
        assertTrue(load.has("reportAdClicked"));

        // after the cycle (15 s) the next banner of the zone is shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> content(load.ad.getView()) != web);
        assertTrue(shadowOf((WebView) content(load.ad.getView())).getLastLoadDataWithBaseURL().data.contains("Ad B"));
        // There are two requests: the first fetch and the one made when the cycle ran out.
        assertEquals(2, server.requests().size());
    }

    @Test
    public void mediationBannerTagIsShownThroughTheNetworkAdapterItNames() throws Exception {
        // The JSON names a banner network adapter class and its slot parameter.
        String json = new JSONObject().put("class", "jp.co.privonia.gnsbanneradapter.GNSAdapterPangleBannerAd")
                .put("parameter", "SLOT1").toString();
        // Wraps the encoded JSON between two copies of the marker string. jsTag then encodes the
        // whole tag again, so the JSON reaches the server encoded twice.
        String tag = "privonia_sdk_tagtype_mediation" + URLEncoder.encode(json, "UTF-8") + "privonia_sdk_tagtype_mediation";
        // Cycle 0, so this single entry does not rotate during the test.
        server.putBanners("1002", new JSONArray().put(bannerAd(jsTag(tag), 0)));
        final GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> load = loadBanner("1002");
        waitFor(() -> load.has("onSuccess"));

        TextView pangle = (TextView) content(load.ad.getView());
        // The mediated view's text holds the slot parameter and the 320x50 size from the request,
        // which shows both were passed through to the network adapter.
        assertTrue(pangle.getText().toString().startsWith("Pangle banner SLOT1 320x50"));
        pangle.performClick();
        assertTrue(load.has("reportAdClicked"));
    }

    @Test
    public void bannerFailsWhenTheZoneHasNoAds() throws Exception {
        // No banners were stored for zone 1003, so the first recorded event must be the failure
        // with code 3.
        final GNTestHost.Load<MediationBannerAd, MediationBannerAdCallback> load = loadBanner("1003");
        waitFor(() -> !load.events.isEmpty());
        assertEquals("onFailure 3", load.events.get(0));
    }

    @Test
    public void interstitialLoadsThroughANetworkAdapterShowsAndCloses() throws Exception {
        // A single source, so a load succeeds only through that network adapter, and its
        // impression URL is the one the show must hit.
        server.putZone("2001", zone("2001", 10,
                source("GNSAdapterUnityAdsFullscreenInterstitialAd", "201", "GAME1", "PLACEMENT1", server.impUrl("unity"))));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = loadInterstitial("2001");
        waitFor(() -> load.has("onSuccess"));

        load.ad.showAd(activity);
        // The impression is reported to GMA before the test checks onAdOpened, so both have
        // arrived once this wait ends.
        waitFor(() -> load.has("reportAdImpression"));
        assertTrue(load.has("onAdOpened"));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The network's impression URL is fetched on its own, so the test waits for it rather than
        // asserting it at once.
        waitFor(() -> server.requests().contains("GET /imp?n=unity"));

        ad.dismiss();
        waitFor(() -> load.has("onAdClosed"));
    }

    @Test
    public void aShowThatTheNetworkFailsStillCloses() throws Exception {
        server.putZone("2005", zone("2005", 10,
                source("GNSAdapterUnityAdsFullscreenInterstitialAd", "251", "GAME1", "PLACEMENT9", server.impUrl("u"))));
        // Both loads of the same zone succeed before either is shown, so each holds an ad from the
        // same single source.
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> first = loadInterstitial("2005");
        waitFor(() -> first.has("onSuccess"));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> second = loadInterstitial("2005");
        waitFor(() -> second.has("onSuccess"));
        first.ad.showAd(activity);
        waitFor(() -> first.has("onAdOpened"));
        ShadowDialog.getLatestDialog().dismiss();

        // the network played its one loaded placement already, so this show fails
        second.ad.showAd(activity);
        // Only onAdClosed is awaited, so a show that fails must still end with a close event to
        // GMA.
        waitFor(() -> second.has("onAdClosed"));
    }

    @Test
    public void sourcesAreTriedInPriorityOrderAndAFailingOrMissingOneMovesOn() throws Exception {
        // Four sources in priority order. The first names a class that does not exist, and the
        // second and third leave the placement empty. The waterfall entries below are indexed in
        // this same order.
        server.putZone("2002", zone("2002", 10,
                source("GNSAdapterNoSuchFullscreenInterstitialAd", "211", "X", "Y", server.impUrl("none")),
                source("GNSAdapterVungleFullscreenInterstitialAd", "212", "VAPP", "", server.impUrl("vungle")),
                source("GNSAdapterAppLovinFullscreenInterstitialAd", "213", "MAXUNIT", "", server.impUrl("applovin")),
                source("GNSAdapterUnityAdsFullscreenInterstitialAd", "214", "GAME1", "PLACEMENT2", server.impUrl("unity"))));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = loadInterstitial("2002");
        waitFor(() -> load.has("onSuccess"));

        GNSZoneWaterfallInfo waterfall = waterfallOf(load);
        assertTrue(waterfall.getEntries().get(0).getStatusMessage().startsWith("Code:80001"));
        assertEquals(GNSWaterfallEntry.TestStatus.NO_FILL, waterfall.getEntries().get(1).getStatus());
        assertTrue(waterfall.getEntries().get(1).getStatusMessage().startsWith("Code:80011"));
        // The third source wins; asid is the second argument given to source.
        assertEquals("213", waterfall.getWinnerAsid());
        // a source after the winner is not asked
        assertEquals(GNSWaterfallEntry.TestStatus.NOT_TESTED, waterfall.getEntries().get(3).getStatus());

        load.ad.showAd(activity);
        waitFor(() -> load.has("onAdOpened"));
        assertTrue(adLabel(ShadowDialog.getLatestDialog()).startsWith("AppLovin MAXUNIT"));
    }

    /**
     * Reads the SDK ad's private mMediator field by reflection and asks the inspector bridge for
     * its waterfall. Renaming that field, or changing what InterstitialAdLoader exposes as
     * interstitialAd, breaks this helper.
     */
    private static GNSZoneWaterfallInfo waterfallOf(GNTestHost.Load<MediationInterstitialAd, ?> load) throws Exception {
        Field mediator = GNSFullscreenInterstitialAd.class.getDeclaredField("mMediator");
        mediator.setAccessible(true);
        return GNSInspectorBridge.extractWaterfallInfo((GNSAdMediator) mediator.get(((InterstitialAdLoader) load.ad).interstitialAd));
    }

    /** The text of a network stand-in's full-screen ad. */
    private static String adLabel(Dialog dialog) {
        // Assumes the full-screen layout: a ViewGroup as the first child of the content frame,
        // with the label as its first child.
        ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void showCapAndShowRateRejectLaterLoads() throws Exception {
        JSONObject zone = zone("2003", 10, source("GNSAdapterUnityAdsFullscreenInterstitialAd", "221", "GAME1", "PLACEMENT3", server.impUrl("u")));
        // limit 1 allows one show for the zone.
        server.putZone("2003", zone.put("limit", 1));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> first = loadInterstitial("2003");
        waitFor(() -> first.has("onSuccess"));
        first.ad.showAd(activity);
        waitFor(() -> first.has("onAdOpened"));
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> first.has("onAdClosed"));

        // the one show allowed per hour is used up; this fetch also stores the zone's new rate
        server.putZone("2003", zone.put("rate", -1));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> second = loadInterstitial("2003");
        waitFor(() -> !second.events.isEmpty());
        // The second load must fail with code 10531 as its first event; the fetch it made has
        // still stored the new rate.
        assertEquals("onFailure 10531", second.events.get(0));

        // a rate below every draw refuses the next request before any fetch
        int requests = server.requests().size();
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> third = loadInterstitial("2003");
        waitFor(() -> !third.events.isEmpty());
        assertEquals("onFailure 10541", third.events.get(0));
        // An unchanged request count proves the third load was refused before any request went
        // out.
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void zoneInfoFailureIsRetried() throws Exception {
        server.putZone("2004", zone("2004", 10,
                source("GNSAdapterUnityAdsFullscreenInterstitialAd", "231", "GAME1", "PLACEMENT4", server.impUrl("u"))));
        // Makes the next zone-info request fail once, so only the retry can succeed.
        server.failZoneInfo(1);
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = loadInterstitial("2004");
        // the retry waits 2 s of the (Robolectric) clock
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 100 ms. The retry's 2 s delay passes
            // after about 20 polls; without this, the retry timer would never fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return load.has("onSuccess");
        });
        // Two requests: the failed zone-info fetch and its retry.
        assertEquals(2, server.requests().size());
    }

    /**
     * Stores a zone of type 9 with a reward of 10 coin, which the success path reports as
     * "onUserEarnedReward 10 coin". It then starts a rewarded load for it through the same
     * recording Load.
     */
    private GNTestHost.Load<MediationRewardedAd, MediationRewardedAdCallback> loadRewarded(String zoneId, JSONObject source) throws Exception {
        server.putZone(zoneId, zone(zoneId, 9, source).put("reward_type", "coin").put("reward_amount", 10));
        GNTestHost.Load<MediationRewardedAd, MediationRewardedAdCallback> load =
                new GNTestHost.Load<>("rewarded", MediationRewardedAdCallback.class);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, serverParameters(zoneId), null), load);
        return load;
    }

    @Test
    public void rewardedLoadsThroughTheUnityAdsAdapterShowsRewardsAndCloses() throws Exception {
        final GNTestHost.Load<MediationRewardedAd, MediationRewardedAdCallback> load =
                loadRewarded("3001", source("GNSAdapterUnityAdsRewardVideoAd", "301", "GAME1", "REWARD1", server.impUrl("r")));
        waitFor(() -> load.has("onSuccess"));

        load.ad.showAd(activity);
        waitFor(() -> load.has("reportAdImpression"));
        assertTrue(load.has("onAdOpened"));
        waitFor(() -> server.requests().contains("GET /imp?n=r"));

        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> load.has("onAdClosed"));
        // Slicing from onVideoComplete leaves out the load, open and impression events, so the
        // assertion checks only the order at the end: video complete, then the reward, then close.
        assertEquals(java.util.Arrays.asList("onVideoComplete", "onUserEarnedReward 10 coin", "onAdClosed"),
                load.events.subList(load.events.indexOf("onVideoComplete"), load.events.size()));
    }

    @Test
    public void rewardedSourceWithoutAnAdapterInTheAppFails() throws Exception {
        final GNTestHost.Load<MediationRewardedAd, MediationRewardedAdCallback> load =
                loadRewarded("3002", source("GNSAdapterVungleRewardVideoAd", "302", "VAPP", "VPLACE", server.impUrl("v")));
        waitFor(() -> !load.events.isEmpty());
        // With no other source, the load fails with code 81011 as its first event.
        assertEquals("onFailure 81011", load.events.get(0));
    }

    @Test
    public void adInspectorShowsTheZonesWaterfallAndReportAndAddsACustomNetwork() throws Exception {
        server.putZone("2010", zone("2010", 10,
                source("GNSAdapterUnityAdsFullscreenInterstitialAd", "241", "GAME1", "PLACEMENT5", server.impUrl("u"))));
        final GNTestHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = loadInterstitial("2010");
        waitFor(() -> load.has("onSuccess"));
        GNSFullscreenInterstitialAd ad = ((InterstitialAdLoader) load.ad).interstitialAd;
        // Custom networks are enabled so the inspector offers the Add Custom Ad Network button
        // used below.
        ad.setCustomAdNetworkEnabled(true);
        final List<String> closed = new ArrayList<>();
        ad.openAdInspector(activity, error -> closed.add("closed " + error));

        // Robolectric records the inspector intent without launching it, so the activity is built
        // from that intent and taken through setup.
        ActivityController<GNSAdInspectorActivity> inspector =
                Robolectric.buildActivity(GNSAdInspectorActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        View screen = inspector.get().getWindow().getDecorView();
        List<String> waterfall = texts(screen);
        assertTrue(waterfall.contains("Zone 2010  (FullscreenInterstitial)"));
        // Relies on the row's text order: the status text is the second shown text after the
        // network name.
        assertEquals("Loaded", waterfall.get(waterfall.indexOf("UnityAds") + 2));

        click(screen, "Diagnostics");
        String report = String.join("\n", texts(screen));
        assertTrue(report.contains("[Zone 2010] (FullscreenInterstitial)"));
        assertTrue(report.contains("#1 [OK] UnityAds WIN (asid: 241)"));

        click(screen, "Waterfall");
        click(screen, "+ Add Custom Ad Network");
        ShadowAlertDialog networks = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the list item whose label is the wanted network, whatever position it has in the
        // list.
        networks.clickOnItem(java.util.Arrays.asList(networks.getItems()).indexOf("Vungle"));
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collect(form, EditText.class, fields);
        // The form's edit fields are taken in tree order: the first is the app ID and the second
        // the placement reference.
        fields.get(0).setText("VAPP2");
        fields.get(1).setText("VPLACE2");
        click(form, "Save");
        List<String> withCustom = texts(screen);
        // A custom entry shows the CUSTOM tag as the next text after its network name.
        assertEquals("CUSTOM", withCustom.get(withCustom.indexOf("Vungle") + 1));
        assertTrue(withCustom.contains("App ID: VAPP2  |  Placement Ref ID: VPLACE2"));

        click(screen, "Close");
        inspector.pause().stop().destroy();
        // The listener must have run exactly once, with a null error, by the time the inspector is
        // destroyed after Close.
        assertEquals(java.util.Collections.singletonList("closed null"), closed);
        // Puts the setting back to its value before the test, as the last step.
        ad.setCustomAdNetworkEnabled(false);
    }

    /**
     * Returns the texts of the shown, non-empty TextViews in tree order. Tests work out positions
     * from this order, such as the status being two places after a network's name.
     */
    private static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView text : views) {
            if (text.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Walks the tree depth-first, adding a view before its children. Subclasses count as well, so
     * a search for TextView also collects EditTexts and Buttons.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Clicks the first shown TextView whose text equals the label exactly. It then idles the main
     * looper so work posted by the click, such as a tab switch or dialog, is done before the
     * caller reads the screen.
     */
    private static void click(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No match fails the test and names the missing label.
        throw new AssertionError("no " + text);
    }

    /** A fresh crash reporter that finds one report kept from an earlier run; returns that storage. */
    private static SharedPreferences crashReporterWithAKeptReport() throws Exception {
        // Each entry is a class under the SDK's internal package and a static field, split at '#'.
        // All three are set to null so that the next SDK use builds fresh instances that read the
        // stored reports again.
        for (String singleton : new String[]{"logreporter.GNSCrashReporter#mInstance",
                "logreporter.GNSConnectionManager#sInstance", "logreporter.GNSPreference#sInstance"}) {
            String[] parts = singleton.split("#");
            Field field = Class.forName("jp.co.privonia.gnadsdk.internal." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("privonia_crashlogs.dat", Context.MODE_PRIVATE);
        // The stored logs are a JSON array of strings, each string a JSON report. commit writes
        // synchronously, so the entry exists before the reporter is rebuilt.
        stored.edit().putString("GN_KEY_LOGS", new JSONArray().put("{\"crash_name\":\"kept\"}").toString()).commit();
        return stored;
    }

    private static void crashInTheSdk() {
        RuntimeException sdkCrash = new RuntimeException("sdk");
        // The only stack frame names an SDK class and method; the posted report is expected to
        // contain them as GNAdView.loadAd.
        sdkCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("jp.co.privonia.gnadsdk.banner.GNAdView", "loadAd", "GNAdView.java", 1)});
        // Hands the exception to the current default handler directly instead of throwing it.
        // After a load, that handler is the SDK's reporter chained onto the handler the test set.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), sdkCrash);
    }

    @Test
    public void crashReporterPostsSdkCrashesAndResendsKeptReports() throws Exception {
        crashReporterWithAKeptReport();
        final List<Throwable> forwarded = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        // The load is needed only so the SDK starts and installs its reporter. Zone 2005 is never
        // stored in this test.
        loadInterstitial("2005");

        crashInTheSdk();
        // the default handler, which may end the process, runs after the post
        assertEquals(1, server.crashLogs().size());

        // The kept report is sent later and asynchronously, so it arrives as the second post.
        waitFor(() -> server.crashLogs().size() == 2);
        assertTrue(server.crashLogs().get(0).contains("\"crash_detail\":\"sdk\""));
        assertTrue(server.crashLogs().get(0).contains("GNAdView.loadAd"));
        assertEquals("{\"crash_name\":\"kept\"}", server.crashLogs().get(1));
        // One forwarded exception shows the reporter passes the crash on to the handler it
        // replaced.
        assertEquals(1, forwarded.size());
    }

    @Test
    public void crashReporterKeepsTheReportsItCannotSend() throws Exception {
        SharedPreferences stored = crashReporterWithAKeptReport();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        int closedPort;
        // Binds a free port and closes it again, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the crash-log posts at the closed port, so every send fails.
        System.setProperty("gnadsdk.crashlog.url", "https://127.0.0.1:" + closedPort + "/androidCrashReport");
        loadInterstitial("2005");

        crashInTheSdk();
        JSONArray kept = new JSONArray(stored.getString("GN_KEY_LOGS", ""));
        // Right after the crash, the array holds the kept report first and the new one second.
        assertEquals(2, kept.length());
        assertTrue(kept.getString(1).contains("\"crash_detail\":\"sdk\""));
        // the drain takes the earlier report out, fails to send it and puts it back at the end
        waitFor(() -> stored.getString("GN_KEY_LOGS", "").endsWith(JSONObject.quote("{\"crash_name\":\"kept\"}") + "]"));
    }
}
