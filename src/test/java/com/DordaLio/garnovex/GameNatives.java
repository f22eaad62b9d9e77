/*
 * Replaces the static native callbacks of five toolkit classes with Robolectric shadows that log
 * each call into one shared list, so the native handlers never run. Every shadow method passes its
 * own name and arguments to record. record appends a string of the form method(arg1,arg2) to
 * calls. A test can then assert which callbacks fired, in what order and with which values. The
 * list is static and shared by all shadows, and it is a copy-on-write list so that callbacks fired
 * on other threads can be appended while a test thread iterates it.
 */
package com.DordaLio.garnovex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the game callbacks (the toolkit's static natives) as "method(args)"; robolectric.properties
 * instruments cn.garnovex.toolkit and installs these shadows for every test.
 */
public final class GameNatives {
    /**
     * Shared log of every recorded callback, oldest first. Nothing in this class clears it, so a
     * test that needs a fresh log must clear it itself.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Private because the class only holds the log and the nested shadows.
     */
    private GameNatives() {
    }

    /**
     * Writes no separator before the first argument and a comma before each later one, then closes
     * with a parenthesis. For example, record("onPurchaseCompleted", "gem", true) stores
     * onPurchaseCompleted(gem,true), and a call with no arguments stores onBannerLoaded().
     * Arguments go through StringBuilder.append(Object), so a null argument appears as the text
     * null, and a comma inside a string argument is not escaped.
     */
    private static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ",").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implements(cn.garnovex.toolkit.AdmobLibrary.class)
    public static class ShadowAdmobLibrary {
        @Implementation
        protected static void onAdmobInitFinish() {
            record("onAdmobInitFinish");
        }
        @Implementation
        protected static void onInterstitialClosed() {
            record("onInterstitialClosed");
        }
        @Implementation
        protected static void onInterstitialClickClosed() {
            record("onInterstitialClickClosed");
        }
        @Implementation
        protected static void onFullAdsLoaded() {
            record("onFullAdsLoaded");
        }
        @Implementation
        protected static void onBannerLoaded() {
            record("onBannerLoaded");
        }
        @Implementation
        protected static void onBannerShow() {
            record("onBannerShow");
        }
        @Implementation
        protected static void onBeforeNativeAdHide() {
            record("onBeforeNativeAdHide");
        }
        @Implementation
        protected static void onNativeAdShow() {
            record("onNativeAdShow");
        }
        @Implementation
        protected static void onRewardedAdLoadedFinish() {
            record("onRewardedAdLoadedFinish");
        }
        @Implementation
        protected static void onRewardedAdViewed() {
            record("onRewardedAdViewed");
        }
        @Implementation
        protected static void onRewardedAdCanceled() {
            record("onRewardedAdCanceled");
        }
        @Implementation
        protected static void onNativeAppOpenAdsClose() {
            record("onNativeAppOpenAdsClose");
        }
        @Implementation
        protected static void onAppOpenAdsCompleted() {
            record("onAppOpenAdsCompleted");
        }
    }

    /**
     * Purchase callbacks keep their arguments in the entry; a failed setup, for example, is logged
     * as onIAPSetupCompleted(false).
     */
    @Implements(cn.garnovex.toolkit.IAPServiceLibrary.class)
    public static class ShadowIAPServiceLibrary {
        @Implementation
        protected static void onIAPSetupCompleted(boolean success) {
            record("onIAPSetupCompleted", success);
        }
        @Implementation
        protected static void onProductsSyncCompleted() {
            record("onProductsSyncCompleted");
        }
        @Implementation
        protected static void onPurchaseCompleted(String productId, boolean success) {
            record("onPurchaseCompleted", productId, success);
        }
        @Implementation
        protected static void onPlayPassSkuUpdate() {
            record("onPlayPassSkuUpdate");
        }
        @Implementation
        protected static void onPriceInit() {
            record("onPriceInit");
        }
    }

    /**
     * Server client callbacks. String payloads such as login JSON are logged verbatim, so any
     * commas inside them mix with the argument separators.
     */
    @Implements(cn.garnovex.toolkit.GamemamaClientLibrary.class)
    public static class ShadowGamemamaClientLibrary {
        @Implementation
        protected static void onInitDataSuccess() {
            record("onInitDataSuccess");
        }
        @Implementation
        protected static void onInitDataFail() {
            record("onInitDataFail");
        }
        @Implementation
        protected static void onLoginServerSuccess(String loginStr) {
            record("onLoginServerSuccess", loginStr);
        }
        @Implementation
        protected static void onLoginServerFail() {
            record("onLoginServerFail");
        }
        @Implementation
        protected static void onGetActivityInfoSuccess(String activityInfoStr) {
            record("onGetActivityInfoSuccess", activityInfoStr);
        }
        @Implementation
        protected static void onGetActivityInfoFail() {
            record("onGetActivityInfoFail");
        }
        @Implementation
        protected static void onSavePlayerInfoSuccess() {
            record("onSavePlayerInfoSuccess");
        }
        @Implementation
        protected static void onSavePlayerInfoFail() {
            record("onSavePlayerInfoFail");
        }
        @Implementation
        protected static void onLogoutServerSuccess(String logoutStr) {
            record("onLogoutServerSuccess", logoutStr);
        }
        @Implementation
        protected static void onLogoutServerFail() {
            record("onLogoutServerFail");
        }
        /**
         * The long timestamp is appended in decimal, for example
         * onGetServerTimeSuccess(1700000000).
         */
        @Implementation
        protected static void onGetServerTimeSuccess(long timestamp) {
            record("onGetServerTimeSuccess", timestamp);
        }
        @Implementation
        protected static void onGetServerTimeFail() {
            record("onGetServerTimeFail");
        }
        @Implementation
        protected static void onDeleteAccountSuccess() {
            record("onDeleteAccountSuccess");
        }
        @Implementation
        protected static void onDeleteAccountFail() {
            record("onDeleteAccountFail");
        }
        @Implementation
        protected static void onLeaderboardSettlementRecords(String jsonStr) {
            record("onLeaderboardSettlementRecords", jsonStr);
        }
        @Implementation
        protected static void onConfirmLeaderboardSettlementRecords(boolean result) {
            record("onConfirmLeaderboardSettlementRecords", result);
        }
        @Implementation
        protected static void onLeaderboardFinish(String rankState, String rankingList) {
            record("onLeaderboardFinish", rankState, rankingList);
        }
    }

    /**
     * Edge swipe callbacks carry no arguments, so each is logged as its bare name followed by ().
     */
    @Implements(cn.garnovex.toolkit.EdgeSwipeLibrary.class)
    public static class ShadowEdgeSwipeLibrary {
        @Implementation
        protected static void onEdgeSwipeRightToLeft() {
            record("onEdgeSwipeRightToLeft");
        }
        @Implementation
        protected static void onEdgeSwipeTopToBottom() {
            record("onEdgeSwipeTopToBottom");
        }
        @Implementation
        protected static void onEdgeSwipeBottomToTop() {
            record("onEdgeSwipeBottomToTop");
        }
        @Implementation
        protected static void onEdgeSwipeLeftToRight() {
            record("onEdgeSwipeLeftToRight");
        }
    }

    /**
     * Only the Facebook login success callback is shadowed in this class, and the user id is
     * logged as its single argument.
     */
    @Implements(cn.garnovex.toolkit.SocialShareLibrary.class)
    public static class ShadowSocialShareLibrary {
        @Implementation
        protected static void onFacebookLoginSuccess(String userId) {
            record("onFacebookLoginSuccess", userId);
        }
    }
}
