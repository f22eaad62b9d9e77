/*
 * Builds the product configuration and a callback listener for IAPServiceMgr, then exposes static
 * pass-throughs to that manager for purchases, price and ownership queries, Play Pass state and
 * lifecycle events. initData must run first: it fills mConfig and mListener, which getConfig and
 * getIAPListener return and which are null until then. The listener logs each manager callback and
 * relays it to the native method named the same without the Callback suffix. It also supplies the
 * user id from GamemamaClientLibrary. Product ids are grouped into in-app, non-consumable and
 * subscription lists.
 */
package cn.garnovex.toolkit;

import com.adjust.sdk.Adjust;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgrListener;

import java.util.ArrayList;

public class IAPServiceLibrary {
    private static final String TAG = "IAPService";
    /**
     * Assigned only in initListener.
     */
    private static IAPServiceMgrListener mListener;

    //  static key ,前提 skuOnlyInPlayPass 完全相等
    private static String mSkyOnlyPlayPassHave = "remove_ads0";

    public static IAPServiceMgr.IAPServiceConfig getConfig() {
        return mConfig;
    }

    public static IAPServiceMgrListener getIAPListener() {
        return mListener;
    }

    /**
     * Replaced with a new instance each time initConfig runs.
     */
    private static IAPServiceMgr.IAPServiceConfig mConfig;
    /**
     * These have no Java body; calling one before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onIAPSetupCompleted(boolean success);
    public static native void onProductsSyncCompleted();
    public static native void onPurchaseCompleted(String productId,boolean success);
    public static native void onPlayPassSkuUpdate();
    public static native void onPriceInit();

    // ========== 初始化商品配置（保留sku分类） ==========
    private static void initConfig(){
        FenvoTorLog.i(TAG, "initConfig");

        ArrayList<String> inappSkuList = new ArrayList<>();
        inappSkuList.add("buycoins_0");
        inappSkuList.add("buycoins_1");
        inappSkuList.add("buycoins_2");
        ArrayList<String> nonConsumeSkuList = new ArrayList<String>();
        nonConsumeSkuList.add("remove_ads");
        nonConsumeSkuList.add("lockspend_0");
        nonConsumeSkuList.add("lockspend_1");
        nonConsumeSkuList.add("theme_1");
        nonConsumeSkuList.add("theme_2");
        // This id is also the value of mSkyOnlyPlayPassHave, which becomes skuOnlyInPlayPass
        // below, so the two strings must stay identical.
        nonConsumeSkuList.add("remove_ads0");
        nonConsumeSkuList.add("gift_christmas");
        nonConsumeSkuList.add("christmas_theme_1");
        nonConsumeSkuList.add("christmas_theme_2");
        nonConsumeSkuList.add("lockspend_2137");
        nonConsumeSkuList.add("lockspend_2139");

        // 订阅商品
        ArrayList<String> subsSkuList = new ArrayList<String>();
        subsSkuList.add("subscription_0");
        subsSkuList.add("subscription_1");
        subsSkuList.add("subscription_2");
        subsSkuList.add("subscription_null");

        mConfig = new IAPServiceMgr.IAPServiceConfig();

        mConfig.inappSkuList = inappSkuList;
        mConfig.nonConsumeSkuList = nonConsumeSkuList;
        mConfig.subsSkuList = subsSkuList;
        // Play Pass is off and not in test mode, yet skuOnlyInPlayPass is still filled in.
        mConfig.openPlayPass = false;
        mConfig.isTestPlayPass = false;
        mConfig.skuOnlyInPlayPass = mSkyOnlyPlayPassHave;
        mConfig.adjustIAPTrackToken="YOUR_ADJUST_IAP_TRACK_TOKEN";

        mConfig.gm3BaseUrl="https://iap-service.example";
        mConfig.gm3AppCode="YOUR_GM3_APP_CODE";
        mConfig.gm3SecretKey="YOUR_GM3_SECRET_KEY";
        FenvoTorLog.i(TAG, "initConfig");
    }

    private static void initListener(){
        mListener = new IAPServiceMgrListener() {
            @Override
            public String getUserId() {
                // Read again on every call rather than cached, so the manager sees the current
                // player id each time it asks.
                String userId = GamemamaClientLibrary.getGameMamaPlayerID();
                FenvoTorLog.i(TAG, "getUserId userId=" + userId);
                return userId;
            }

            @Override
            public void onIAPSetupCompletedCallback(final boolean success){
                FenvoTorLog.i(TAG, "onIAPSetupCompletedCallback " + success);
                onIAPSetupCompleted(success);
            };

            @Override
            public void onProductsSyncCompletedCallback(){
                FenvoTorLog.i(TAG, "onProductsSyncCompletedCallback");
                onProductsSyncCompleted();
            };

            @Override
            public void onPurchaseCompletedCallback(String productId,boolean success){
                FenvoTorLog.i(TAG, "onPurchaseCompletedCallback sku=" + productId + ", isPurchased=" + success);
                onPurchaseCompleted(productId, success);
            };
            @Override
            public void onPlayPassSkuUpdateCallback(){
                FenvoTorLog.i(TAG, "onPlayPassSkuUpdateCallback");
                onPlayPassSkuUpdate();
            };
            @Override
            public void onPriceInitCallback(){
                FenvoTorLog.i(TAG, "onPriceInitCallback");
                onPriceInit();
            };
        };
    }

    /**
     * Both answers come straight from IAPServiceMgr; this class keeps no product state.
     */
    public static boolean isProductPurchased(String productId) { return IAPServiceMgr.isProductPurchased(productId); }
    public static String getPrice(String productId) { return IAPServiceMgr.getPrice(productId); }

    public static boolean getIsBuying() {
        return IAPServiceMgr.getIsBuying();
    }
    public static void setIsBuying(boolean isBuying) {
        IAPServiceMgr.setIsBuying(isBuying);
    }

    public static boolean getIsHandleIAP() {
        return IAPServiceMgr.getIsHandleIAP();
    }
    public static void setIsHandleIAP(boolean isHandleIAP) {
        IAPServiceMgr.setIsHandleIAP(isHandleIAP);
    }

    public static void purchaseProduct(final String productId,boolean isBuySubs) {
        // The string, including the Adjust.getAdid() call, is built before FenvoTorLog checks its
        // flag, so the id is fetched even when debug logging is off.
        FenvoTorLog.i(TAG, "purchaseProduct debug getAdid="+ Adjust.getAdid());
        IAPServiceMgr.purchaseProduct(productId,isBuySubs);
    }

    public static void syncProductsStatus() {
        IAPServiceMgr.syncProductsStatus();
    }

    public static void onResume() { IAPServiceMgr.onResume(); }
    public static void onPause() {
        IAPServiceMgr.onPause();
    }

    public static void destroy() {
        IAPServiceMgr.destroy();
    }
    public static void start() {
        IAPServiceMgr.start();
    }

    public static boolean isPlayPassValid() {
        return IAPServiceMgr.isPlayPassValid();
    }

    public static void onDebugPlayPassStateChange(){
        IAPServiceMgr.onDebugPlayPassStateChange();
    }

    /**
     * Ignores its argument; Play Pass state is only read, through isPlayPassValid.
     */
    public static void setIsPlayPassState(boolean isPlayPassState) {
        // 给 cocos 用的
    }


    public static boolean isPlayPassState() {
        // 给 cocos 用的
        return isPlayPassValid();
    }


    public static void initData() {
        FenvoTorLog.i(TAG, "initData");
        // Config must be built before the listener, and neither is handed to IAPServiceMgr here;
        // both stay in the static fields read through getConfig and getIAPListener.
        initConfig();
        initListener();
        // Called with an empty list after both fields are set.
        IAPServiceMgr.debugBanSkuList(new ArrayList<String>());

    }
}
