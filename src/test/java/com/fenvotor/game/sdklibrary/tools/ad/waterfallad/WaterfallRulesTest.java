/*
 * Runs the game-facing AdmobAdMgr under Robolectric and checks the interstitial waterfall by what
 * reaches a Recorder. startAds resets the manager, sets up an online device with 4 GB of memory,
 * builds a Cocos2dxActivity, passes ToolsSDK a config with four interstitial entries plus a high
 * and a low entry, and waits for the init callback. Each test then steers load failures through
 * the static StandInAds.failNextLoads counter. It checks the Recorder's ordered, timestamped
 * events with await, which pumps the main looper while SDK timers run on their own threads.
 * stopAds clears the manager and the counter so no state reaches the next test.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsSDK;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobMgrListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The interstitial waterfall's rules, driven through AdmobAdMgr as the game calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaterfallRulesTest {
    private static final String PREFS = "GarnoVexPrefName";
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000";

    /** Host callbacks and waterfall track events in arrival order, each with its time. */
    static class Recorder implements AdmobMgrListener, AdmobFullAdTrackListener {
        private final List<String> events = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();

        synchronized void add(String event) {
            events.add(event);
            times.add(System.currentTimeMillis());
        }

        /**
         * Returns a copy, so a caller can scan it while new events keep arriving.
         */
        synchronized List<String> events() {
            return new ArrayList<>(events);
        }

        /**
         * Uses the first occurrence only. An event never recorded gives index -1 and get throws,
         * so call this only after await has seen the event.
         */
        synchronized long timeOf(String event) {
            return times.get(events.indexOf(event));
        }

        synchronized long timeAt(int index) {
            return times.get(index);
        }

        /**
         * Strips the kind and its colon: with kind loaded, the event loaded:103 yields 103.
         * Results keep arrival order and keep repeats.
         */
        synchronized List<String> units(String kind) {
            List<String> units = new ArrayList<>();
            for (String event : events) {
                if (event.startsWith(kind + ":")) {
                    units.add(event.substring(kind.length() + 1));
                }
            }
            return units;
        }

        /**
         * Keeps the last three characters of the unit id, so UNIT + 103 is recorded as 103. This
         * is why every entry in these tests ends in a distinct three-digit suffix.
         */
        private static String unit(AdmobWaterfallAdBaseItem item) {
            String id = item.getAdUnitId();
            return id.substring(id.length() - 3);
        }

        public void onAdRequest(AdmobWaterfallAdBaseItem item) { add("request:" + unit(item)); }
        public void onAdLoaded(AdmobWaterfallAdBaseItem item) { add("loaded:" + unit(item)); }
        public void onAdFailedToLoad(AdmobWaterfallAdBaseItem item, LoadAdError error) { add("failed:" + unit(item)); }
        public void onAdShow(AdmobWaterfallAdBaseItem item) { add("show:" + unit(item)); }

        public void onInterstitialClosedCallback() { add("closed"); }
        public void onInterstitialClickClosedCallback() { add("clickClosed"); }
        /**
         * Callbacks the waterfall tests don't check are left empty and record nothing.
         */
        public void onFullAdsLoadedCallback() { }
        public void onBannerLoadedCallback() { }
        public void onBannerShowCallback() { }
        public void onAdmobInitFinishCallback() { add("initFinish"); }
        public void onBeforeNativeAdHideCallback() { }
        public void onRewardedAdLoadedFinishCallback() { }
        public void onRewardedAdViewedCallback() { }
        public void onRewardedAdCanceledCallback() { }
        public void onNativeAdShowCallback() { }
        public void onNativeAppOpenAdsCloseCallback() { }
        public void onAppOpenAdsCompletedCallback() { }
        public void onPaidEvent(AdValue adValue, String adFormat, String adSource, ResponseInfo responseInfo) { }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void startAds() {
        // A clean ad manager, whatever an earlier test left behind.
        AdmobAdMgr.onDestroy();
        // No banner loads to take the failed loads meant for the waterfall.
        AdmobAdMgr.setBannerEnabled(false);
        // The counter is static and outlives a test, so it is zeroed before anything loads.
        StandInAds.failNextLoads = 0;
        Application app = RuntimeEnvironment.getApplication();
        // A stored country keeps the IP country lookup off the network.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("country_code_by_ip_who", "US").commit();
        // Points the lookup URL at the loopback address, so a lookup that runs despite the stored
        // country stays on this machine.
        System.setProperty(FunctionMgr.IP_WHO_URL_PROPERTY, "http://127.0.0.1:9/");
        // Online, on a device with more than 2048 MB, so the waterfall starts at its top entry.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4096 << 20 is 4096 × 1,048,576 = 4,294,967,296 bytes.
        memoryInfo.totalMem = 4096L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);

        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // The first child of the content view is the frame handed to ToolsSDK.initData.
        FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AdmobAdMgr.AdmobAdConfig config = new AdmobAdMgr.AdmobAdConfig();
        // Interstitial entries in config order 103, 101, 102, 104 (priorities 3, 1, 2, 4).
        config.fullLocalConfigStr = "{\"A\":[],\"B\":[],\"X\":\"1-3-" + UNIT + "103;1-1-" + UNIT + "101;1-2-"
                + UNIT + "102;1-4-" + UNIT + "104;\"}";
        // High and low entries, each with priority 99. The first test sees 199 as the guarantee ad
        // whose no-fill ends a round.
        config.highFullAdStr = "1-99-" + UNIT + "199";
        config.lowFullAdStr = "1-99-" + UNIT + "198";
        // The recorder goes in twice, as host listener and as waterfall track listener, so both
        // kinds of event land in one ordered list.
        ToolsSDK.initData(activity, PREFS, FunctionMgr.GameEngineType.GAME_ENGINE_COCOS, 0x7f160009, frame,
                recorder, config, null, null, recorder, null);
        AdmobAdMgr.initializeMobileAdsUIThread();
        // Tests begin only once initFinish is recorded, which makes it the first event each test
        // sees.
        await(() -> recorder.events().contains("initFinish"));
    }

    @After
    public void stopAds() {
        AdmobAdMgr.onDestroy();
        // The first test leaves 1000 queued failures, and zeroing here keeps them from reaching
        // the next test.
        StandInAds.failNextLoads = 0;
    }

    @Test
    public void loadsInPriorityOrderMovesOnAfterNoFillShowsTheBestAndRetriesTheRound() {
        // Nothing loaded yet: a show reports closed at once, without a timer.
        AdmobAdMgr.doShowFullAd("level_end");
        // Draining the looper lets any posted callback land before the exact event list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("initFinish", "closed"), recorder.events());

        // The top entry gets no fill; the next entry is asked at once.
        StandInAds.failNextLoads = 1;
        AdmobAdMgr.requestFullAds();
        // Waits on a count of loaded events rather than a fixed time, since loads complete on SDK
        // threads.
        await(() -> recorder.units("loaded").size() == 3);
        List<String> requests = recorder.units("request");
        // Entries go out by priority, not in config order, and 104 stays unasked once two ads are cached.
        assertEquals(Arrays.asList("101", "102", "103"), requests.subList(0, 3));
        assertFalse(requests.contains("104"));
        List<String> events = recorder.events();
        assertTrue(events.indexOf("request:103") > events.indexOf("failed:101"));
        // Under a second between the no-fill and the next request shows that moving on is not held
        // back by the 10 s round restart.
        assertTrue(recorder.timeOf("request:103") - recorder.timeOf("failed:101") < 1000);
        assertTrue(AdmobAdMgr.isFullAdLoaded());

        // A show takes the loaded ad with the best priority (101, loaded again after 102) and reports closed.
        AdmobAdMgr.doShowFullAd("level_end");
        // Two closed events: one from the empty show at the start, plus one for this show.
        await(() -> recorder.units("show").size() == 1 && count("closed") == 2);
        assertEquals(Arrays.asList("101"), recorder.units("show"));
        assertTrue(recorder.events().contains("clickClosed"));

        // Everything fails from now on: once the guarantee ad (199) gets no fill, the round restarts
        // from the top entry 10 s later.
        StandInAds.failNextLoads = 1000;
        AdmobAdMgr.doShowFullAd("level_end");
        AdmobAdMgr.doShowFullAd("level_end");
        await(() -> recorder.events().contains("failed:199"));
        int guaranteeFailed = recorder.events().indexOf("failed:199");
        await(() -> firstRequestAfter(guaranteeFailed) >= 0);
        int restart = firstRequestAfter(guaranteeFailed);
        assertEquals("request:101", recorder.events().get(restart));
        long delay = recorder.timeAt(restart) - recorder.timeAt(guaranteeFailed);
        // The window of 9500 to 12000 ms allows for the 10 ms polling sleep and looper work on
        // either side of the 10 s delay.
        assertTrue("restart after " + delay + " ms", delay >= 9500 && delay < 12000);
    }

    @Test
    public void theClickFollowUpWorkerSkipsARewardEntryAndAsksTheNext() {
        // Sets the waterfall entries directly instead of through a config string. 101 and 103 have
        // first field 1, while 102 has first field 2.
        SingleWaterfallAd.resetConfigs(Arrays.asList(
                AdmobWaterfallContainer.parseConfigItem("1-1-" + UNIT + "101"),
                AdmobWaterfallContainer.parseConfigItem("2-2-" + UNIT + "102"),
                AdmobWaterfallContainer.parseConfigItem("1-3-" + UNIT + "103")));
        // With one failure queued, 101 gets no fill and the worker must pass over 102 to reach
        // 103.
        StandInAds.failNextLoads = 1;
        SingleWaterfallAd.startRequest(0, 2, 0);
        await(() -> recorder.units("loaded").contains("103"));
        assertEquals(Arrays.asList("101", "103"), recorder.units("request"));
    }

    /**
     * Counts exact matches in a snapshot of the events.
     */
    private int count(String event) {
        int n = 0;
        for (String e : recorder.events()) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns -1 while no request has followed the given index, which lets await poll it until the
     * round restarts.
     */
    private int firstRequestAfter(int index) {
        List<String> events = recorder.events();
        for (int i = index + 1; i < events.size(); i++) {
            if (events.get(i).startsWith("request:")) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper until the condition holds; the SDK's timers run on their own threads. */
    private static void await(BooleanSupplier condition) {
        // Fifteen seconds covers the 10 s round restart in the first test with margin to spare.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each pass runs posted main-looper work, then sleeps 10 ms so threaded timers can
            // fire.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
