/*
 * Runs a waterfall of banner ad requests described by a semicolon-separated config string, and
 * keeps all of its state in static fields. initBanner must run first: it stores the activity,
 * container and track listener, reads the show time and parses the config into WaterfallAdEntry
 * items. Each request builds an item from the entry at currentIndex and advances the index.
 * Results come back through onBannerItemLoaded, which restarts the waterfall, and
 * onBannerItemLoadFail, which schedules the next request with backoff. Timer ticks and visibility
 * refreshes are posted to the UI thread, and package-private getters expose this state to the
 * package.
 */
package app.banner;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import util.Clock;
import util.ConcatLogger;
import util.CountLogger;
import util.ErrorLogger;
import util.ExceptionFormatter;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public abstract class BannerAdManager {
    private static final String TAG = "BannerAd";
    public static final int DEFAULT_INDEX = 0;
    private static long maxShowTime = 30000L;
    private static Activity activity = null;
    private static String adConfigStr = "";
    /**
     * Holds the WaterfallAdEntry objects in config order; currentIndex indexes into this list.
     */
    private static List adConfigItems = new ArrayList();
    /**
     * Holds items that were requested and not yet removed. A failed item leaves in
     * onBannerItemLoadFail, and clearBannerItems destroys and drops all of them.
     */
    private static List<AdItem> bannerItems = new ArrayList<>();
    private static FrameLayout bannerContainer = null;
    private static FrameLayout.LayoutParams bannerLayoutParams = null;
    private static AdmobBannerAdTrackListener trackListener = null;
    private static boolean bannerCanShow = true;
    private static boolean clickJumping = false;
    private static String emptyString = "";
    private static boolean bannerVisible = false;
    private static boolean bannerEnabled = false;
    private static boolean adConfigLoaded = false;
    private static boolean requestPaused = false;
    /**
     * Equals adConfigItems.size() once parsing finds an entry; advanceIndex takes currentIndex
     * modulo this value.
     */
    private static int adConfigCount = 0;
    private static int currentIndex = DEFAULT_INDEX;
    private static ScheduledFuture adsTimer;
    private static ScheduledFuture countdownTimer;
    /**
     * Clock time at which a backed-off retry is due, or 0 when no backoff is pending.
     */
    private static long retryTime = 0L;
    /**
     * Counts failures since the last successful load and sets the size of the backoff.
     */
    private static int loadFailCount = 0;
    private static com.google.android.gms.ads.AdSize adSize = null;

    /**
     * Allows showing again and refreshes at once, then clears clickJumping one second later
     * through a one-time timer task.
     */
    public static void onAdClickJump() {
        setBannerCanShow(true);
        delayResetClickFlag();
    }

    private static void delayResetClickFlag() {
        ToolsLogUtils.i(TAG, "delayResetIsClickAdAndJump");
        GameTimerMgr.addOneTimeTask(() -> {
            resetClickJump();
        }, 1000L, TAG);
    }

    public static void markClickJump() {
        clickJumping = true;
    }

    private static void resetClickJump() {
        clickJumping = false;
    }

    public static void pauseRequestAd() {
        ToolsLogUtils.i(TAG, "pauseRequestAd");
        requestPaused = true;
    }

    public static void resumeRequestAd() {
        ToolsLogUtils.i(TAG, "resumeRequestAd");
        requestPaused = false;
    }

    public static boolean isRequestPaused() {
        return requestPaused;
    }

    /**
     * Cancels any pending request timer first, so only the latest delay stays scheduled. When the
     * timer fires, onAdsTimerEnd posts AdsRequestTimer to the UI thread.
     */
    public static void startAdsTimer(long delay) {
        ToolsLogUtils.d(TAG, "startAdsTimer delay=" + delay);
        cancelAdsTimer();
        adsTimer = GameTimerMgr.addOneTimeTask(() -> {
            onAdsTimerEnd();
        }, delay, TAG);
    }

    private static void cancelAdsTimer() {
        ToolsLogUtils.d(TAG, "endAdsTimer");
        GameTimerMgr.cancelTimer(adsTimer);
    }

    private static void onAdsTimerEnd() {
        cancelAdsTimer();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new AdsRequestTimer());
    }

    /**
     * Destroys each item before emptying the list. Nulling bannerLayoutParams lets
     * initLayoutParams build fresh ones on the next initBanner.
     */
    public static void clearBannerItems() {
        Iterator iterator = bannerItems.iterator();
        while (iterator.hasNext()) {
            AdItem adItem = (AdItem) iterator.next();
            adItem.destroy();
        }
        bannerItems.clear();
        if (bannerLayoutParams != null) {
            bannerLayoutParams = null;
        }
    }

    public static void refreshBanner() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new BannerVisibilityUpdater());
    }

    /**
     * Replaces any running countdown with one that lasts delay ms and ticks every 1000 ms into
     * ShowCountdownTask. Scheduling errors are logged, not thrown.
     */
    private static void startShowCountdownTimer(long delay) {
        try {
            ToolsLogUtils.i(TAG, "startShowCountdownTimer delay=" + delay);
            cancelShowCountdown();
            countdownTimer = GameTimerMgr.addCountDownTask(0L, delay, 1000L, new ShowCountdownTask(), TAG);
        } catch (Exception e) {
            ErrorLogger.log(e, ExceptionFormatter.format(e, "startNativeUpdateTimer ex="), TAG);
        }
    }

    private static void cancelShowCountdown() {
        ToolsLogUtils.d(TAG, "endShowCountdownTimer");
        GameTimerMgr.cancelTimer(countdownTimer);
    }

    /**
     * Returns the first item in list order that is loaded and hidden but not yet pending display,
     * or null if there is none.
     */
    private static AdItem findReadyItem() {
        AdItem adItem = null;
        for (AdItem adItem2 : bannerItems) {
            if (adItem2.loaded && adItem2.hidden && !adItem2.pendingDisplay) {
                return adItem2;
            }
        }
        return adItem;
    }

    /**
     * Among loaded, hidden items that are pending display, picks the one with the lowest priority
     * value. The strict comparison keeps the earlier item on ties. Example: priorities 2 and 9999
     * give the item with 2.
     */
    private static AdItem findNearestLoadedItem() {
        float f = Integer.MAX_VALUE;
        AdItem adItem = null;
        for (AdItem item : bannerItems) {
            if (item.loaded && item.hidden && item.pendingDisplay && item.priority < f) {
                f = item.priority;
                adItem = item;
            }
        }
        return adItem;
    }

    /**
     * Returns true while any item has not been marked failed; an empty list gives false.
     */
    private static boolean hasUnreadyItem() {
        for (AdItem item : bannerItems) {
            if (!item.failed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first character of each ';'-separated entry picks the type: '0' is native, '3' is
     * normal, and any other entry is skipped. The ad id is the rest of the entry from its first
     * 'c'. Priority is the 1-based position, but the last entry always gets 9999, so four entries
     * give 1, 2, 3 and 9999.
     */
    private static void initAdsConfig() {
        String[] split = adConfigStr.split(";");
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            // 99 is 'c'; the ad id starts at its first occurrence
            int index = s.indexOf(99);
            // An entry with no 'c', or one whose first character is 'c', yields no item.
            if (index > 0) {
                String substring = s.substring(index);
                String substring2 = s.substring(0, 1);
                int priority = i + 1;
                if (priority == split.length) {
                    priority = 9999;
                }
                switch (substring2) {
                    case "0":
                        WaterfallAdEntry nativeConfig = new WaterfallAdEntry();
                        nativeConfig.type = AdType.Native;
                        nativeConfig.adId = substring;
                        nativeConfig.priority = (float) priority;
                        ToolsLogUtils.i(TAG, "initAdsConfig 0 item=" + nativeConfig);
                        adConfigItems.add(nativeConfig);
                        break;
                    case "3":
                        WaterfallAdEntry normalConfig = new WaterfallAdEntry();
                        normalConfig.type = AdType.Normal;
                        normalConfig.adId = substring;
                        normalConfig.priority = (float) priority;
                        ToolsLogUtils.i(TAG, "initAdsConfig 3 item=" + normalConfig);
                        adConfigItems.add(normalConfig);
                        break;
                }
            }
        }
        if (adConfigItems.size() > 0) {
            currentIndex = DEFAULT_INDEX;
            adConfigLoaded = true;
            adConfigCount = adConfigItems.size();
            CountLogger.log(new StringBuilder("initAdsConfig mAdConfigCount="), adConfigCount, TAG);
        }
    }

    private static void initLayoutParams() {
        if (bannerLayoutParams != null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        bannerLayoutParams = params;
        params.gravity = 81; //bottom, center horizontal
    }

    /**
     * Takes the remote string only when remote config is enabled. A null value, emptyString or "0"
     * falls back to the current maxShowTime. A value that does not parse as an int is logged, and
     * maxShowTime stays as it was.
     */
    private static void initShowTime() {
        String config = "";
        if (AdmobAdMgr.useRemoteConfig()) {
            config = RemoteConfigMgr.getString("bannershowtime");
        }
        ConcatLogger.log("initShowTime rcStr=", config, TAG);
        if (config == null || config.equals(emptyString) || config.equals("0")) {
            config = String.valueOf(maxShowTime);
            ConcatLogger.log("getConfigStr LocalConfig rcStr=", config, TAG);
        }
        try {
            maxShowTime = Integer.valueOf(config);
            ToolsLogUtils.i(TAG, "initShowTime mMaxShowTime=" + maxShowTime);
        } catch (Exception e) {
            ErrorLogger.log(e, ExceptionFormatter.format(e, "initShowTime fail. ex="), TAG);
        }
    }

    public static void setBannerCanShow(boolean canShow) {
        ToolsLogUtils.i(TAG, "setBannerCanShow b=" + canShow);
        bannerCanShow = canShow;
        refreshBanner();
    }

    static boolean isCanShow() {
        return bannerCanShow;
    }

    /**
     * Records a No_Banner_Ad event each time visibility is set while no item has loaded, whether
     * the banner is being shown or hidden.
     */
    public static void setBannerVisible(boolean visible) {
        ToolsLogUtils.i(TAG, "setBannerVisible b=" + visible);
        bannerVisible = visible;
        if (!isAnyItemLoaded()) {
            FirebaseAnalyticsMgr.trackEvent("No_Banner_Ad");
        }
        refreshBanner();
    }

    static boolean isBannerVisible() {
        return bannerVisible;
    }

    public static boolean isAnyItemLoaded() {
        Iterator iterator = bannerItems.iterator();
        while (iterator.hasNext()) {
            if (((AdItem) iterator.next()).loaded) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBannerEnabled() {
        return bannerEnabled;
    }

    /**
     * Starts an immediate request only on an off-to-on change. It also needs every item to have
     * failed, or no items to exist, and no item to be loaded and hidden. bannerEnabled is compared
     * before it is overwritten.
     */
    public static void setBannerEnabled(boolean enabled) {
        ToolsLogUtils.i(TAG, "setBannerEnabled enabled=" + enabled);
        if (enabled && !bannerEnabled && !hasUnreadyItem() && findNearestLoadedItem() == null && findReadyItem() == null) {
            startAdsTimer(0L);
        }
        bannerEnabled = enabled;
        refreshBanner();
    }

    public static boolean isClickJumping() {
        return clickJumping;
    }

    /**
     * Wraps around: with three entries the index runs 0, 1, 2, 0. This needs adConfigCount to be
     * above zero.
     */
    private static void advanceIndex() {
        currentIndex = (currentIndex + 1) % adConfigCount;
    }

    private static void resetIndex() {
        currentIndex = DEFAULT_INDEX;
    }

    /**
     * Builds an item from the entry at currentIndex and adds it to bannerItems before requesting.
     * It then advances the index so the next request uses the following entry.
     */
    private static void loadNativeItem() {
        NativeBannerAd nativeAd = new NativeBannerAd();
        WaterfallAdEntry config = (WaterfallAdEntry) adConfigItems.get(currentIndex);
        config.type = AdType.Native;
        int next = currentIndex;
        float score = config.priority;
        String adId = config.adId;
        // Only the last entry of the waterfall is enabled, and only enabled items trigger backoff
        // in onBannerItemLoadFail.
        if (next + 1 == adConfigCount) {
            nativeAd.enabled = true;
        }
        nativeAd.configure(activity, next, score, adId, bannerContainer, bannerLayoutParams, trackListener);
        bannerItems.add(nativeAd);
        nativeAd.requestAd();
        advanceIndex();
    }

    private static void loadNormalItem() {
        NormalBannerAd normalAd = new NormalBannerAd();
        WaterfallAdEntry config = (WaterfallAdEntry) adConfigItems.get(currentIndex);
        config.type = AdType.Normal;
        int next = currentIndex;
        float score = config.priority;
        String adId = config.adId;
        if (next + 1 == adConfigCount) {
            normalAd.enabled = true;
        }
        normalAd.configure(activity, next, score, adId, bannerContainer, bannerLayoutParams, trackListener);
        bannerItems.add(normalAd);
        normalAd.requestAd();
        advanceIndex();
    }

    public static void onBannerItemLoadFail(AdItem adItem) {
        ToolsLogUtils.i(TAG, "onBannerAdItemLoadFail adItem=" + adItem);
        loadFailCount++;
        long delayMs = 0L;
        // After a full round of failures, back off by 5 seconds per round, up to 60 seconds
        if (loadFailCount >= adConfigCount && adItem.enabled) {
            // Example: with 3 entries, the 6th failure gives a multiplier of 2 and a 10000 ms
            // delay. From 36 failures on, the delay stays at 60000 ms.
            int multiplier = loadFailCount / adConfigCount;
            long now = Clock.now();
            delayMs = Math.min(multiplier * 5, 60) * 1000;
            retryTime = now + delayMs;
        }
        // The failing item is removed before the next request is scheduled. Without backoff the
        // delay is 0, so the next entry is requested at once.
        bannerItems.remove(adItem);
        startAdsTimer(delayMs);
    }

    /**
     * A success clears the failure count and backoff, then restarts the waterfall from the first
     * entry before refreshing.
     */
    public static void onBannerItemLoaded(AdItem adItem) {
        ToolsLogUtils.i(TAG, "onBannerAdItemLoaded adItem=" + adItem);
        loadFailCount = 0;
        retryTime = 0L;
        resetIndex();
        refreshBanner();
    }

    /**
     * When no other loaded item is waiting to show, requests the next one immediately so a
     * replacement is ready.
     */
    public static void onBannerItemShow(AdItem adItem) {
        ToolsLogUtils.i(TAG, "onBannerAdItemShow adItem=" + adItem);
        if (findNearestLoadedItem() == null) {
            startAdsTimer(0L);
        }
    }

    /**
     * Order matters: the activity and layout params must be set before items are configured, and
     * the config must be parsed before any request reads adConfigCount. Re-applying the current
     * bannerEnabled never starts a request, because setBannerEnabled needs an off-to-on change; it
     * only refreshes.
     */
    public static void initBanner(Activity act, FrameLayout container, String configStr, AdmobBannerAdTrackListener listener) {
        activity = act;
        bannerContainer = container;
        adConfigStr = configStr;
        trackListener = listener;
        initLayoutParams();
        initShowTime();
        initAdsConfig();
        setBannerEnabled(bannerEnabled);
    }

    static boolean isConfigLoaded() {
        return adConfigLoaded;
    }

    /**
     * Returns 0x0 before initBanner. Otherwise it computes the anchored adaptive size once from
     * the window width in dp and caches it. Example: 1080 px at density 2.75 gives 392 dp.
     */
    public static com.google.android.gms.ads.AdSize getAdSize() {
        if (activity == null) {
            return new com.google.android.gms.ads.AdSize(0, 0);
        }
        com.google.android.gms.ads.AdSize cached = adSize;
        if (cached != null) {
            return cached;
        }
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            float density = activity.getResources().getDisplayMetrics().density;
            dm.widthPixels = bounds.width();
            dm.heightPixels = bounds.height();
            dm.density = density;
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        int adWidthDp = (int) (dm.widthPixels / dm.density);
        cached = com.google.android.gms.ads.AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidthDp);
        adSize = cached;
        return cached;
    }

    /**
     * Returns the height reported by the first normal item in the list, or 50 when there is none.
     */
    public static float getNormalItemRatio() {
        Iterator iterator = bannerItems.iterator();
        while (iterator.hasNext()) {
            AdItem item = (AdItem) iterator.next();
            if (item.type == AdType.Normal) {
                return ((NormalBannerAd) item).getBannerHeight();
            }
        }
        return 50.0F;
    }

    static int getAdConfigCount() {
        return adConfigCount;
    }

    static int getCurrentIndex() {
        return currentIndex;
    }

    static boolean isEnabled() {
        return bannerEnabled;
    }

    static boolean isAdsRequestPaused() {
        return requestPaused;
    }

    static long getShowTime() {
        return maxShowTime;
    }


    static AdItem getReadyItem() {
        return findReadyItem();
    }

    static AdItem getNearestItem() {
        return findNearestLoadedItem();
    }

    static void startCountdownTimer(long delay) {
        startShowCountdownTimer(delay);
    }

    static void stopCountdown() {
        cancelShowCountdown();
    }

    static void requestNativeLoad() {
        loadNativeItem();
    }

    static void requestNormalLoad() {
        loadNormalItem();
    }

    static List getAdConfigItems() {
        return adConfigItems;
    }

    static Activity getActivity() {
        return activity;
    }

    static List getBannerItems() {
        return bannerItems;
    }

    static long getLastRetryTime() {
        return retryTime;
    }
}
