/*
 * Wraps the Google Play Billing client in one set of static state. init copies the product-id
 * lists and server settings from IAPServiceConfig. start builds the BillingClient on the
 * activity's UI thread and connects. A successful connection fetches product details for in-app
 * and subscription ids, caches prices, and then queries owned purchases. Each purchase goes
 * through handlePurchase to the server via FunctionMgr.IAPVerify, IAPFinalize or IAPSync, and
 * token lists keep one token from being worked twice. Results reach the game only as
 * IAPServiceMgrListener callbacks posted with FunctionMgr.runOnGLThread, and init must run before
 * start.
 */
package com.fenvotor.game.sdklibrary.tools.iap;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.Gm3JavaSdkClient;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in static fields shared by every caller in the process. init is the only method
 * that adds to the product-id lists, and destroy is the only one that clears them.
 */
public class IAPServiceMgr {
    private static final String TAG = "IAPServiceMgr";
    /** System property that overrides the configured GM3 base URL (runs point it at this machine). */
    public static final String BASE_URL_PROPERTY = "gm3.iap.baseUrl";

    /**
     * Null until initialize runs and again after destroy. The details checks return early while it
     * is null, but the purchase queries, queryPurchaseHistory and purchaseProduct call it
     * directly, so they need start to have run first.
     */
    private static BillingClient mBillingClient;

    /**
     * Subscription product ids. isSubscription treats membership here as a subscription,
     * getProductType maps it to 3, and the details query asks for these as SUBS.
     */
    private static List<String> mSUBSSkuList = new ArrayList<>();
    /**
     * Every one-time id, consumable and non-consumable together, because checkSkuListState asks
     * for all of them in a single INAPP details query.
     */
    private static List<String> mINAPPSkuList = new ArrayList<>();
    /**
     * Consumable ids only. getSkuType maps membership here to 1, and handlePurchase always sends
     * these purchases to the server, acknowledged or not.
     */
    private static List<String> mConsumeSkuList = new ArrayList<>();
    /**
     * Non-consumable ids. isRemoveAds checks this list, so an id here is kept as a standing flag
     * in mSKUPurchaseMap, and getProductType maps it to 2.
     */
    private static List<String> mNonConsumeSkuList = new ArrayList<>();
    /**
     * Appended with every entry of each details response. getProductDetails scans it in order and
     * returns the first entry with a matching id.
     */
    private static List<ProductDetails> mSkuDetailsList = new ArrayList<>();
    /**
     * Read by isProductPurchased. It is set for acknowledged subscriptions and non-consumables,
     * restored entitlements and finalized purchases. The handlePurchase and sync paths skip ids
     * that isBanSku matches.
     */
    private static Map<String, Boolean> mSKUPurchaseMap = new HashMap<>();
    private static Activity mAppActivity;
    /**
     * Product id to the store's formatted price string, written by onSkuDetailsResponseCallBack
     * and read by getPrice.
     */
    private static Map<String, String> mSKUAttributeMap = new HashMap<>();
    /**
     * Both token lists are touched only under the IAPServiceMgr.class monitor. A token moves from
     * the processing list to the completed list only when finishPurchaseTokenProcessing gets
     * completed true.
     */
    private static List<String> mProcessingPurchaseTokens = new ArrayList<>(); // 正在处理的 purchase token 列表
    private static List<String> mCompletedPurchaseTokens = new ArrayList<>(); // 已完成处理的 purchase token 列表
    private static String mCurOldSkuToken = "";
    private static Map<String, String> mSkuOldTokenMap = new HashMap<>();
    private static Map<String, Boolean> mDebugSKUPurchaseMap = new HashMap<>(); // debug 购买标记列表
    private static List<String> mDebugBanSKUList = new ArrayList<>(); // debug 禁止购买列表

    // i.a.p 是否已初始化完成
    private static boolean mIapReady = false;
    /**
     * Only setIsBuying changes this flag. purchaseProduct refuses to launch a flow while it is
     * true but never sets or clears it, so callers own its value.
     */
    private static boolean mIsBuying = false;
    //是否同步中
    private static boolean mIsPurchaseSyncing = false;
    //当前同步进度
    private static int mCurPurchaseSynCount = 0;
    //需要同步次数
    private static int mMaxPurchaseSynCount = 0;
    /**
     * Switched on at once by setIsHandleIAP. Switching it off is delayed one second through
     * mSetIsHandleIAPDelayTimer.
     */
    private static boolean mIsHandleIAP = false;
    private static Timer mSetIsHandleIAPDelayTimer = null;

    /**
     * Copied from IAPServiceConfig.openPlayPass. Both writers of mIsPlayPassState AND with this
     * flag, so while it is false the Play Pass state can never become true. It also makes onResume
     * check skus only once.
     */
    private static boolean mOpenPlayPass = false;
    private static boolean mHasCheckSkuListOnReumse = false;
    /**
     * True from checkAllSkuListStateForPlayPass until onPlayPassSkuUpdateImpl sees both finish
     * flags. While it is true, each owned-purchase answer sets its own finish flag.
     */
    private static boolean mIsCheckPlayPassSku = false;
    private static boolean mPlayPassCheckSubsFinish = false;
    private static boolean mPlayPassCheckInAppFinish = false;
    /**
     * Counts purchased items whose order id is null, empty or lacks the GPA. prefix.
     * handlePurchase raises it, and it is reset at the start of each Play Pass check and after the
     * check is applied.
     */
    private static int mPlayPassOrderIdNum = 0;
    private static boolean mGetSkuOnlyInPlayPass = false;
    private static String mSkuOnlyInPlayPass = "";
    /**
     * Storage key for the Play Pass flag, saved as the text true or false through FunctionMgr
     * string storage. initIsPlayPassState reads it back on the next init.
     */
    private static String mIsPlayPassStateSaveKey = "pp_is_open";
    private static boolean mIsPlayPassState = false;
    private static boolean mIsTestPlayPass = false;
    /**
     * Storage key for the integer count of finalized purchases. increaseTotalPayCount reads it,
     * adds one and writes it back.
     */
    private static String mTotalPayCountSaveKey = "total_pay_count";

    //连接失败重连次数
    private static final int MAX_RELOAD_TIMES = 2;
    /**
     * Counts reconnects after a disconnect. No code in this class resets it except through
     * setReloadTimes, so at most MAX_RELOAD_TIMES reconnects happen over the process lifetime.
     */
    private static int mReloadTimes = 0;
    /**
     * Makes start build the billing client only once. setIsStarted is the only other writer.
     */
    private static boolean mIsStarted = false;

    /**
     * The three GM3 settings are copied from the config in init and passed straight to
     * Gm3JavaSdkClient.createInstance.
     */
    private static String mGm3AppCode = "";
    private static String mGm3BaseUrl = "";
    private static String mGm3SecretKey = "";

    /**
     * Holds the config passed to init. Values are copied out of it there, so later changes to the
     * object are not seen by the other fields.
     */
    private static IAPServiceConfig mConfig = null;
    private static IAPServiceMgrListener mListener = null;

    /**
     * Registered on the BillingClient in initialize, so the billing library reports every purchase
     * flow result here. On success each purchase goes through handlePurchase, and then both
     * owned-purchase queries rerun and deliver the same purchases again.
     * beginPurchaseTokenProcessing stops that second pass from repeating a server verify that is
     * already running or done.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            ToolsLogUtils.e(TAG, "onPurchasesUpdated!");
            //检查购买凭证是否有效，
            // 如果有效，则将该购买信息交给服务器验证，
            // 如果无效，则回调购买失败。
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                ToolsLogUtils.e(TAG, "BillingClient Success!");
                for (Purchase purchase : purchases) {
                    handlePurchaseUpdate(purchase);
                }
                // Rerunning the queries adds their sizes to mMaxPurchaseSynCount and sends every
                // acknowledged token to handlePurchaseListSync.
                queryInAppPurchases();
                querySubsPurchases();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // User canceled the purchase
                ToolsLogUtils.e(TAG, "BillingClient UserCanceled!");
                // Cancelation reports failure with an empty product id, exactly like other errors,
                // so the listener cannot tell the two apart from this call alone.
                FunctionMgr.runOnGLThread(new Runnable() {
                    public void run() {
                        IAPServiceMgrListener listener = getListener();
                        if (listener != null) {
                            listener.onPurchaseCompletedCallback("", false);
                        }
                    }
                });
            } else {
                // 其他支付错误
                ToolsLogUtils.e(TAG, "BillingClient Other Error!");
                FunctionMgr.runOnGLThread(new Runnable() {
                    public void run() {
                        IAPServiceMgrListener listener = getListener();
                        if (listener != null) {
                            listener.onPurchaseCompletedCallback("", false);
                        }
                    }
                });
            }
        }
    };

    /**
     * Routes one purchase by state and product kind. Only PURCHASED goes further, PENDING is only
     * logged, and other states are ignored. Example: an unacknowledged subscription goes to verify
     * with pType 3, and a consumable goes there with pType 1. An acknowledged non-consumable is
     * flagged at once and counted toward sync completion.
     */
    private static void handlePurchase(Purchase purchase) {
        ToolsLogUtils.i(TAG, "handlePurchase purchase=" + purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only the first product id is used, so a purchase that names several products is
            // handled as its first one.
            String sku = purchase.getProducts().get(0);

            // 判断购买类型
            boolean isRemoveAds = isRemoveAds(sku);
            boolean isSubs = isSubscription(sku);
            // pType is 3 for a subscription id and 2 for an id in mNonConsumeSkuList. Every other
            // id gets 1, including ids that appear in no configured list.
            int pType = getProductType(sku);
            {
                String orderId = purchase.getOrderId();
                // Runs for every purchased item, not only during a Play Pass check. The count it
                // builds decides the Play Pass state when onPlayPassSkuUpdateImpl next applies a
                // check.
                if (orderId == null || orderId.isEmpty() || !orderId.startsWith("GPA.")) {
                    ToolsLogUtils.d(TAG, "handlePurchase PlayPass OrderIdNum++ orderId=" + orderId);
                    mPlayPassOrderIdNum++;
                }
                // The isEmpty test keeps an unset Play Pass-only id from matching anything.
                if (!mSkuOnlyInPlayPass.isEmpty() && sku.equals(mSkuOnlyInPlayPass)) {
                    ToolsLogUtils.i(TAG, "handlePurchase have " + mSkuOnlyInPlayPass);
                    mGetSkuOnlyInPlayPass = true;
                }
            }
            // Subscriptions and non-consumables are standing entitlements kept in mSKUPurchaseMap.
            // Consumables take the else branch and always go to server verify.
            if (isSubs || (isRemoveAds)) {
                if (isSubs) {
                    ToolsLogUtils.d(TAG, "订阅: " + sku);
                } else {
                    ToolsLogUtils.d(TAG, "一次性消费: " + sku);
                }

                // Grant entitlement to the user.
                // 未确认的先交服务器验证，已确认的直接标记为已购买
                if (!purchase.isAcknowledged()) {
                    ToolsLogUtils.d(TAG, "verify entitlement by server: " + sku);

                    ArrayList<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    JSONObject order = buildOrderFromPurchase(purchase);
                    handlePurchaseListVerify(list, order, pType);
                } else {
                    // A banned id does not get the flag, but it still counts toward sync
                    // completion below.
                    if (!isBanSku(sku)) {
                        ToolsLogUtils.d(TAG, "isAcknowledged = true !");
                        mSKUPurchaseMap.put(sku, true);
                    }
                    // Sync finishes when acknowledged or finalized purchases reach
                    // mMaxPurchaseSynCount, and true in mIsPurchaseSyncing marks that finish.
                    // Example: the in-app query reports 2 acknowledged non-consumables, so the
                    // maximum is 2. The second one fires onProductsSyncCompletedCallback, and
                    // later counts stop.
                    if (!mIsPurchaseSyncing) {
                        mCurPurchaseSynCount += 1;
                        if (mCurPurchaseSynCount >= mMaxPurchaseSynCount) {
                            mIsPurchaseSyncing = true;
                            // Without an activity the flag is still set, but no callback is sent.
                            if (mAppActivity != null) {
                                FunctionMgr.runOnGLThread(new Runnable() {
                                    public void run() {
                                        IAPServiceMgrListener listener = getListener();
                                        if (listener != null) {
                                            listener.onProductsSyncCompletedCallback();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // consume 消耗性商品
                {
                    // Consumables are verified whether or not they are acknowledged. Repeats of
                    // the same token are stopped inside handlePurchaseListVerify.
                    ToolsLogUtils.d(TAG, "verify consumable by server: " + sku);
                    ArrayList<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    JSONObject order = buildOrderFromPurchase(purchase);
                    handlePurchaseListVerify(list, order, pType);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // 待确认阶段, 只记录日志
            ToolsLogUtils.d(TAG, "handlePurchase PENDING: " + purchase.getPurchaseToken());
        }
    }

    /**
     * Takes the first purchase whose first product id equals the order's productId. It fills in
     * the order token if missing, claims the token, and sends the order to FunctionMgr.IAPVerify.
     * In the reply's data.status, 3, 4 or 5 release the token and report failure. 1 moves on to
     * finalize, and 2 skips finalize and completes the purchase at once.
     */
    private static void handlePurchaseListVerify(List<Purchase> purchases, JSONObject order, int pType) {
        ToolsLogUtils.e(TAG, "handlePurchaseListVerify order=" + order);
        Purchase purchase = null;
        // optString reads a missing productId as an empty string.
        String productId = order.optString("productId");
        for (int i = 0; i < purchases.size(); i++) {
            Purchase p = purchases.get(i);
            if (p.getProducts().get(0).equals(productId)) {
                purchase = p;
                break;
            }
        }
        // An order that names no purchase in the list is dropped without a callback and without
        // touching any token.
        if (purchase == null) {
            ToolsLogUtils.e(TAG, "handlePurchaseListVerify no purchase");
            return;
        }
        String token = purchase.getPurchaseToken();
        if (!ensureOrderToken(order, purchase)) {
            return;
        }
        // Returns false when the token is already processing or completed. This is how a purchase
        // reported by both the listener and a query reaches the server once.
        if (!beginPurchaseTokenProcessing(token)) {
            return;
        }
        final Purchase matchedPurchase = purchase;
        // Each branch of this callback must either release the token with finishPurchaseToken or
        // hand it on to finalize, otherwise the token stays in the processing list and later
        // attempts are skipped.
        FunctionMgr.IAPVerify(pType, order, new StringCallback() {
            @Override
            public void onResult(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    ToolsLogUtils.e(TAG, "handlePurchaseListVerify jsonObject=" + jsonObject);
                    // A nonzero code or a missing data object counts as failure and goes to the
                    // else branch.
                    if (jsonObject.optInt("code") == 0 && jsonObject.optJSONObject("data") != null) {
                        int status = jsonObject.optJSONObject("data").optInt("status");
                        if (status == 5 || status == 4 || status == 3) {
                            ToolsLogUtils.e(TAG, "handlePurchaseListVerify fail2 status=" + status);
                            finishPurchaseToken(token, false);
                            FunctionMgr.runOnGLThread(new Runnable() {
                                public void run() {
                                    IAPServiceMgrListener listener = getListener();
                                    if (listener != null) {
                                        listener.onPurchaseCompletedCallback(productId, false);
                                    }
                                }
                            });
                        } else if (status == 1) {
                            // Passes flag false to finalize, which skips
                            // beginPurchaseTokenProcessing. This method already holds the token,
                            // and a second claim would return false and drop the finalize step.
                            ToolsLogUtils.e(TAG, "handlePurchaseListVerify success");
                            // 验证通过，提交 finalize
                            finalizePurchaseListFlagged(purchases, order, pType, false);
                        } else if (status == 2) {
                            // Calls finalizePurchase directly, so the token is completed, flags
                            // and tracking are applied, and success is reported without an
                            // IAPFinalize request.
                            ToolsLogUtils.e(TAG, "handlePurchaseListVerify success and finished");
                            finalizePurchase(matchedPurchase, order);
                        }
                    } else {
                        ToolsLogUtils.e(TAG, "handlePurchaseListVerify fail1");
                        finishPurchaseToken(token, false);
                        FunctionMgr.runOnGLThread(new Runnable() {
                            public void run() {
                                IAPServiceMgrListener listener = getListener();
                                if (listener != null) {
                                    listener.onPurchaseCompletedCallback(productId, false);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed releases the token without completing it, so a
                    // later query can try again. No callback is sent.
                    ToolsLogUtils.e(TAG, "handlePurchaseListVerify err=" + e);
                    finishPurchaseToken(token, false);
                }
            }
        });
    }

    /**
     * Package-level entry points that only forward to the private handlers. handlePurchaseListSync
     * uses them for the orders the server returns.
     */
    static void verifyPurchaseList(List<Purchase> purchases, JSONObject order, int pType) {
        handlePurchaseListVerify(purchases, order, pType);
    }

    static void finalizePurchaseList(List<Purchase> purchases, JSONObject order, int pType) {
        handlePurchaseListFinalize(purchases, order, pType);
    }

    /**
     * flag true claims the token before the request. false assumes the caller already holds it.
     */
    static void finalizePurchaseListFlagged(List<Purchase> purchases, JSONObject order, int pType, boolean flag) {
        handlePurchaseListFinalize(purchases, order, pType, flag);
    }

    /**
     * This default overload always claims the token. handlePurchaseListSync relies on it for
     * orders it finalizes without a verify step.
     */
    private static void handlePurchaseListFinalize(List<Purchase> purchases, JSONObject order, int pType) {
        handlePurchaseListFinalize(purchases, order, pType, true);
    }

    /**
     * Matches the order to a purchase the same way the verify step does and sends it to
     * FunctionMgr.IAPFinalize. A reply with code 0 completes the purchase through
     * finalizePurchase. Any other code releases the token and reports failure, and a parse error
     * only releases the token.
     */
    private static void handlePurchaseListFinalize(List<Purchase> purchases, JSONObject order, int pType, boolean flag) {
        ToolsLogUtils.e(TAG, "handlePurchaseListFinalize order=" + order);
        Purchase purchase = null;
        String productId = order.optString("productId");
        for (int i = 0; i < purchases.size(); i++) {
            Purchase p = purchases.get(i);
            if (p.getProducts().get(0).equals(productId)) {
                purchase = p;
                break;
            }
        }
        if (purchase == null) {
            ToolsLogUtils.e(TAG, "handlePurchaseListFinalize no purchase");
            return;
        }
        String token = purchase.getPurchaseToken();
        if (!ensureOrderToken(order, purchase)) {
            return;
        }
        // With flag true, a token already processing or completed stops here. With flag false, the
        // caller's claim is reused.
        if (flag && !beginPurchaseTokenProcessing(token)) {
            return;
        }
        final Purchase matchedPurchase = purchase;
        FunctionMgr.IAPFinalize(pType, order, new StringCallback() {
            @Override
            public void onResult(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    ToolsLogUtils.e(TAG, "handlePurchaseListFinalize jsonObject=" + jsonObject);
                    // Unlike the verify reply, only the code is checked here. The data object is
                    // not read.
                    if (jsonObject.optInt("code") == 0) {
                        // 业务验证成功
                        finalizePurchase(matchedPurchase, order);
                    } else {
                        ToolsLogUtils.e(TAG, "handlePurchaseListFinalize fail");
                        finishPurchaseToken(token, false);
                        FunctionMgr.runOnGLThread(new Runnable() {
                            public void run() {
                                IAPServiceMgrListener listener = getListener();
                                if (listener != null) {
                                    listener.onPurchaseCompletedCallback(productId, false);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ToolsLogUtils.e(TAG, "handlePurchaseListFinalize err=" + e);
                    finishPurchaseToken(token, false);
                }
            }
        });
    }

    /**
     * Sends acknowledged tokens to FunctionMgr.IAPSync with the constant 2, then applies the reply
     * in two passes. data.entitlements restores flags and reports success for entitlements matched
     * to a purchase, and data.validatedOrders feeds non-entitlement orders into finalize or
     * verify.
     */
    private static void handlePurchaseListSync(List<Purchase> purchases, List<String> tokens) {
        ToolsLogUtils.e(TAG, "handlePurchaseListSync tokens=" + tokens);
        // A query with no acknowledged purchases makes no server call, so nothing is restored or
        // finalized for it.
        if (tokens.isEmpty()) {
            return;
        }
        FunctionMgr.IAPSync(tokens, 2, new StringCallback() {
            @Override
            public void onResult(String data) {
                ToolsLogUtils.e(TAG, "handlePurchaseListSync data=" + data);
                // A null reply is dropped without any callback.
                if (data == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    ToolsLogUtils.e(TAG, "handlePurchaseListSync jsonObject=" + jsonObject);
                    if (jsonObject.optInt("code") == 0 && jsonObject.optJSONObject("data") != null) {
                        // 订阅中的订单处理
                        JSONObject d = jsonObject.optJSONObject("data");
                        JSONArray entitlements = d.optJSONArray("entitlements");
                        // Each entitlement is matched to the first purchase whose first product id
                        // equals its productId.
                        for (int i = 0; i < entitlements.length(); i++) {
                            JSONObject entitlement = entitlements.optJSONObject(i);
                            String productId = entitlement.optString("productId");
                            Purchase p = null;
                            for (int j = 0; j < purchases.size(); j++) {
                                Purchase purchase = purchases.get(j);
                                if (purchase.getProducts().get(0).equals(productId)) {
                                    p = purchase;
                                    break;
                                }
                            }
                            if (p != null) {
                                final Purchase purchase = p;
                                // 没有过期
                                if (!entitlement.optBoolean("isExpired")
                                        && entitlement.optBoolean("isActive")) {
                                    final String sku = purchase.getProducts().get(0);
                                    // Without an activity, an active entitlement is neither
                                    // flagged nor reported.
                                    if (getAppActivity() != null) {
                                        FunctionMgr.runOnGLThread(new Runnable() {
                                            public void run() {
                                                ToolsLogUtils.d(TAG, "handlePurchaseListSync Entitlement Restored");
                                                if (!isBanSku(sku)) {
                                                    mSKUPurchaseMap.put(sku, true);
                                                }
                                                // Price tracking needs cached product details.
                                                // Without them the entitlement is still flagged and
                                                // reported, and only the tracking call is skipped.
                                                PurchasePriceInfo info = getPurchasePriceInfo(purchase);
                                                if (info.findPrice) {
                                                    IAPTrackMgr.trackItemRestored(purchase, info.price, info.currencyCode);
                                                } else {
                                                    ToolsLogUtils.e(TAG, "handlePurchaseListSync not track purchase info, can't find price info!");
                                                }
                                                IAPServiceMgrListener listener = getListener();
                                                if (listener != null) {
                                                    listener.onPurchaseCompletedCallback(sku, true);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    ToolsLogUtils.e(TAG, "handlePurchaseListSync invalid ent=" + entitlement);
                                    // The first expired or inactive entitlement, or one with no
                                    // matching purchase, ends the loop. Example: entitlements [A
                                    // active, B expired, C active] restore A only, and
                                    // validatedOrders is still processed afterward.
                                    break;
                                }
                            } else {
                                ToolsLogUtils.e(TAG, "handlePurchaseListSync no purchase");
                                break;
                            }
                        }

                        // 非权益类订单在这里补充处理
                        JSONArray validatedOrders = d.optJSONArray("validatedOrders");
                        if (validatedOrders != null) {
                            for (int j = 0; j < validatedOrders.length(); j++) {
                                JSONObject vOrder = validatedOrders.optJSONObject(j);
                                if (vOrder == null) {
                                    continue;
                                }
                                // A valid non-entitlement order with productType 1 and
                                // requiresFinalize goes straight to finalize, which claims the
                                // token itself. Any other valid non-entitlement order goes to
                                // verify if its product id is in none of the configured lists.
                                // Both use pType 1, and all other orders are ignored.
                                if (vOrder.optBoolean("isEntitlementOrder") == false
                                        && vOrder.optBoolean("isValidOrder") == true
                                        && vOrder.optInt("productType") == 1
                                        && vOrder.optBoolean("requiresFinalize") == true) {
                                    finalizePurchaseList(purchases, vOrder, 1);
                                } else if (vOrder.optBoolean("isEntitlementOrder") == false //只处理 非Entitlement order
                                        && vOrder.optBoolean("isValidOrder") == true
                                        && querySkuType(vOrder.optString("productId")) == 0) {
                                    verifyPurchaseList(purchases, vOrder, 1);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ToolsLogUtils.e(TAG, "handlePurchaseListSync json ex=" + e);
                }
            }
        });
    }

    /**
     * Collects the tokens of PURCHASED, acknowledged purchases and passes them with the full
     * purchase list to handlePurchaseListSync. The full list lets the sync reply find the Purchase
     * behind each product id it returns.
     */
    private static void handlePurchaseListByServer(String sku_type, List<Purchase> purchases) {
        ToolsLogUtils.e(TAG, "handlePurchaseListByServer");
        try {
            ToolsLogUtils.e(TAG, "handlePurchaseListByServer result=" + purchases);
            JSONArray orders = new JSONArray();
            List<String> purchaseTokens = new ArrayList<String>();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Unacknowledged purchases are left out here because handlePurchase has
                    // already sent them to verify.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                        JSONObject order = new JSONObject();
                        order.put("token", purchase.getPurchaseToken());
                        purchaseTokens.add(purchase.getPurchaseToken());
                        List<String> products = purchase.getProducts();
                        if (products != null && products.isEmpty() == false) {
                            order.put("productId", products.get(0));
                        }
                        orders.put(order);
                    }
                }
            }
            handlePurchaseListSync(purchases, purchaseTokens);
        } catch (Exception e) {
            Log.d(TAG, "拉取ConfirmedOrders失败", e);
        }
    }

    static void syncPurchaseListByServer(String sku_type, List<Purchase> purchases) {
        handlePurchaseListByServer(sku_type, purchases);
    }

    static void handlePurchaseUpdate(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Claims a token under the class lock. A null or empty token is always accepted and is never
     * recorded. Example: the listener and a query both deliver token T. The first call adds T and
     * returns true, and the second finds T processing and returns false.
     */
    private static boolean beginPurchaseTokenProcessing(String token) {
        if (token == null || token.isEmpty()) {
            return true;
        }
        synchronized (IAPServiceMgr.class) {
            // The two helpers are static synchronized methods on the same IAPServiceMgr.class
            // monitor. Java monitors are reentrant, so calling them inside this block does not
            // block.
            if (isPurchaseTokenProcessing(token) || isPurchaseTokenCompleted(token)) {
                ToolsLogUtils.e(TAG, "beginPurchaseTokenProcessing skip token=" + token);
                return false;
            }
            mProcessingPurchaseTokens.add(token);
            return true;
        }
    }

    private static synchronized boolean isPurchaseTokenProcessing(String token) {
        return token != null && mProcessingPurchaseTokens.contains(token);
    }

    private static synchronized boolean isPurchaseTokenCompleted(String token) {
        return token != null && mCompletedPurchaseTokens.contains(token);
    }

    /**
     * Always removes the token from the processing list. Only completed true records it as done,
     * after which beginPurchaseTokenProcessing refuses it until destroy clears the lists.
     */
    private static void finishPurchaseTokenProcessing(String token, boolean completed) {
        if (token == null || token.isEmpty()) {
            return;
        }
        synchronized (IAPServiceMgr.class) {
            mProcessingPurchaseTokens.remove(token);
            if (completed && !mCompletedPurchaseTokens.contains(token)) {
                mCompletedPurchaseTokens.add(token);
            }
        }
    }

    static void finishPurchaseToken(String token, boolean completed) {
        finishPurchaseTokenProcessing(token, completed);
    }

    /**
     * Builds the minimal order JSON the server calls expect: token and first product id. productId
     * is left out when the purchase lists no products.
     */
    private static JSONObject buildOrderFromPurchase(Purchase purchase) {
        JSONObject order = new JSONObject();
        try {
            order.put("token", purchase.getPurchaseToken());
            List<String> products = purchase.getProducts();
            if (products != null && products.isEmpty() == false) {
                order.put("productId", products.get(0));
            }
        } catch (Exception e) {
            ToolsLogUtils.e(TAG, "buildOrderFromPurchase ex=" + e);
        }
        return order;
    }

    /**
     * Orders from the sync reply may arrive without a token, so the matched purchase's token is
     * filled in. Returns false only for null arguments or a failed JSON put.
     */
    private static boolean ensureOrderToken(JSONObject order, Purchase purchase) {
        if (order == null || purchase == null) {
            return false;
        }
        try {
            String token = order.optString("token");
            if (token == null || token.isEmpty()) {
                order.put("token", purchase.getPurchaseToken());
            }
            return true;
        } catch (Exception e) {
            ToolsLogUtils.e(TAG, "ensureOrderToken ex=" + e);
            return false;
        }
    }

    /**
     * Final step for a purchase the server accepted. It marks the token completed first, so
     * repeated deliveries are refused even when no activity is set. Then, through runOnGLThread,
     * it raises the stored pay count, tracks the purchase, flags entitlements, reports success and
     * counts toward sync completion.
     */
    private static void onPurchaseFinalized(final Purchase purchase, JSONObject order) {
        final String productId = order.optString("productId");
        finishPurchaseTokenProcessing(purchase.getPurchaseToken(), true);
        // Without an activity the token is still completed, but the pay count, flags, tracking and
        // callbacks are all skipped.
        if (mAppActivity == null) {
            return;
        }
        FunctionMgr.runOnGLThread(new Runnable() {
            public void run() {
                //在这里增加支付次数
                increaseTotalPayCount();

                IAPTrackMgr.trackPurchaseInfo(purchase);
                // Consumables are reported as successful but never flagged, so isProductPurchased
                // stays false for them.
                if (isRemoveAdsSku(productId) || isSubscriptionSku(productId)) {
                    ToolsLogUtils.e(TAG, "onPurchaseFinalized removeAds/subscription add to purchaseMap");
                    getSkuPurchaseMap().put(productId, true);
                }
                IAPServiceMgrListener listener = getListener();
                if (listener != null) {
                    listener.onPurchaseCompletedCallback(productId, true);
                }
                ToolsLogUtils.d(TAG, "onPurchaseFinalized Completed !");
                // Uses the same completion counting as the acknowledged branch of handlePurchase,
                // so finalized and already-acknowledged purchases share one counter.
                if (!isPurchaseSyncing()) {
                    int count = getCurPurchaseSynCount() + 1;
                    setCurPurchaseSynCount(count);
                    if (count >= getMaxPurchaseSynCount()) {
                        setPurchaseSyncing(true);
                        IAPServiceMgrListener listener2 = getListener();
                        if (listener2 != null) {
                            listener2.onProductsSyncCompletedCallback();
                        }
                    }
                }
            }
        });
    }

    static void finalizePurchase(Purchase purchase, JSONObject order) {
        onPurchaseFinalized(purchase, order);
    }

    /**
     * An id is banned when it starts with a ban entry or equals one ignoring case. Example: entry
     * sub bans subscription_0 by prefix and SUB by case. Empty entries are skipped so they cannot
     * match every id by prefix.
     */
    private static boolean isBanSku(String sku) {
        if (mDebugBanSKUList.isEmpty() || sku.isEmpty()) {
            return false;
        }
        for (String item : mDebugBanSKUList) {
            if (!item.isEmpty() && (sku.startsWith(item) || sku.equalsIgnoreCase(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subscription is checked first. Example: an id in both mSUBSSkuList and mNonConsumeSkuList
     * gets 3, and an id in neither gets 1.
     */
    private static int getProductType(String skuName) {
        return isSubscription(skuName) ? 3 : (isRemoveAds(skuName) ? 2 : 1);
    }

    /**
     * Checks the consumable, then non-consumable, then subscription lists in order, so an id in
     * two lists gets the first list's type. 0 means no list has the id, and handlePurchaseListSync
     * uses that to pick verify.
     */
    private static int getSkuType(String skuName) {
        for (String name : mConsumeSkuList) {
            if (name.equals(skuName)) {
                return 1;
            }
        }
        for (String name : mNonConsumeSkuList) {
            if (name.equals(skuName)) {
                return 2;
            }
        }
        for (String name : mSUBSSkuList) {
            if (name.equals(skuName)) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Linear scan of the cached details. It returns null for a null or empty id, and before any
     * details response has arrived.
     */
    public static ProductDetails getProductDetails(final String productId) {
        if (productId == null || productId.isEmpty()) {
            return null;
        }
        for (int i = 0; i < mSkuDetailsList.size(); ++i) {
            ProductDetails productDetail = (ProductDetails)mSkuDetailsList.get(i);
            if (productDetail.getProductId().equals(productId)) {
                return productDetail;
            }
        }
        return null;
    }


    /**
     * 获取 i.a.p 是否已就绪
     */
    static boolean isIapReady() {
        // Set by onSkuDetailsResponseCallBack after details answers arrive, not when the
        // connection itself succeeds.
        return mIapReady;
    }

    // 是否购买中
    public static boolean getIsBuying() {
        // Only reports the flag. Nothing in this class sets it during a purchase.
        ToolsLogUtils.e(TAG, "getIsBuying: " + mIsBuying);
        return mIsBuying;
    }

    /**
     * Callers own this flag. purchaseProduct only reads it, and no method here clears it when a
     * purchase ends.
     */
    public static void setIsBuying(boolean isBuying) {
        mIsBuying = isBuying;
        ToolsLogUtils.e(TAG, "setIsBuying: " + mIsBuying);
    }

    // skuName 获取价格字符串
    public static String getPrice(String skuName) {
        // Returns an empty string until a details answer has cached a price, and for ids the store
        // did not return.
        if (mSKUAttributeMap == null) {
            return "";
        }
        String price = mSKUAttributeMap.get(skuName);
        if (price == null) {
            return "";
        }
        ToolsLogUtils.e(TAG, "skuinfo price: " + price);
        return price;
    }

    static Activity getAppActivity() {
        return mAppActivity;
    }

    public static boolean getIsHandleIAP() {
        return mIsHandleIAP;
    }

    /**
     * Every call first cancels any pending delayed change, so the latest call wins. true applies
     * at once, and false applies one second later on the Timer thread. Example: false followed by
     * true within that second leaves the flag true, because the true call cancels the timer.
     */
    public static void setIsHandleIAP(boolean b) {
        ToolsLogUtils.e(TAG, "WaterfallAd test setIsHandleIAP b=" + b);
        if (mSetIsHandleIAPDelayTimer != null) {
            mSetIsHandleIAPDelayTimer.cancel();
            mSetIsHandleIAPDelayTimer = null;
        }
        if (!b) {
            final boolean bb = b;
            mSetIsHandleIAPDelayTimer = new Timer();
            mSetIsHandleIAPDelayTimer.schedule(new TimerTask() {
                public void run() {
                    applyIsHandleIAP(bb);
                }
            }, 1000);
        } else {
            applyIsHandleIAP(b);
        }
    }

    static void applyIsHandleIAP(boolean b) {
        mIsHandleIAP = b;
    }

    /**
     * Exact, case-sensitive membership test on mSUBSSkuList. An empty list always gives false.
     */
    private static boolean isSubscription(String skuName) {
        if (mSUBSSkuList.isEmpty() != true) {
            for (String sub : mSUBSSkuList) {
                if (skuName.equals(sub)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact membership test on mNonConsumeSkuList. These ids are the ones kept as standing flags
     * alongside subscriptions.
     */
    private static boolean isRemoveAds(String skuName) {
        if (mNonConsumeSkuList.isEmpty() != true) {
            for (String sub : mNonConsumeSkuList) {
                if (skuName.equals(sub)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * IAPService初始化程式
     *
     * @param appActivity 入口 activity
     * @param skuNames    IAPService 配置
     * @param listener    IAPServiceMgrListener 事件回拨
     */
    public static void init(Activity appActivity, IAPServiceConfig skuNames, IAPServiceMgrListener listener) {
        // The listener and config are stored before the null check, so getListener works even when
        // config is null. In that case no lists, settings or activity are set.
        ToolsLogUtils.i(TAG, "init");
        mConfig = skuNames;
        mListener = listener;

        if (skuNames == null) {
            ToolsLogUtils.e(TAG, "init config is null");
            return;
        }
        List<String> inappSkuList = skuNames.inappSkuList;
        List<String> nonConsumeSkuList = skuNames.nonConsumeSkuList;
        List<String> subsSkuList = skuNames.subsSkuList;
        // Consumable ids go into mINAPPSkuList for the details query and into mConsumeSkuList for
        // type lookup. The lists are appended to, not replaced, on each call.
        if (inappSkuList != null && !inappSkuList.isEmpty()) {
            mINAPPSkuList.addAll(inappSkuList);
            mConsumeSkuList.addAll(inappSkuList);
        }
        // Non-consumables join the same INAPP details query but get their own list for entitlement
        // and type checks.
        if (nonConsumeSkuList != null && !nonConsumeSkuList.isEmpty()) {
            mINAPPSkuList.addAll(nonConsumeSkuList);
            mNonConsumeSkuList.addAll(nonConsumeSkuList);
        }
        if (subsSkuList != null && !subsSkuList.isEmpty()) {
            mSUBSSkuList.addAll(subsSkuList);
        }
        mOpenPlayPass = mConfig.openPlayPass;
        mIsTestPlayPass = mConfig.isTestPlayPass;
        mSkuOnlyInPlayPass = mConfig.skuOnlyInPlayPass;
        mGm3AppCode = mConfig.gm3AppCode;
        // A system property set before init overrides the configured base URL, and the chosen
        // value is what createInstance receives below.
        mGm3BaseUrl = System.getProperty(BASE_URL_PROPERTY, mConfig.gm3BaseUrl);
        mGm3SecretKey = mConfig.gm3SecretKey;
        mAppActivity = appActivity;

        // initIsPlayPassState reads mOpenPlayPass, so it must run after that field is copied
        // above.
        initIsPlayPassState();
        IAPTrackMgr.initData(mConfig.adjustIAPTrackToken);

        // The client is created here in init, so the GM3 settings must be in the config before
        // init is called.
        Gm3JavaSdkClient.createInstance(getGm3BaseUrl(), getGm3AppCode(), mGm3SecretKey, 15000, 15000, false);
    }

    public static String getGm3AppCode() {
        return mGm3AppCode;
    }

    public static String getGm3BaseUrl() { return mGm3BaseUrl; }

    /**
     * Delegates to the listener. Returns an empty string when no listener was given to init.
     */
    public static String getUserId() {
        IAPServiceMgrListener listener = mListener;
        if (listener != null) {
            return listener.getUserId();
        }
        return "";
    }

    /**
     * Package-level wrappers so the connection callback can start both details queries.
     */
    static void checkInAppSkuState() {
        checkSkuListState();
    }

    static void checkSubsSkuState() {
        checkSubsSkuListState();
    }

    public static void onPause() {

    }

    public static void onResume() {
        // With Play Pass off, the sku check runs on the first resume only. With it on, every
        // resume starts a new Play Pass check.
        if (!mOpenPlayPass && mHasCheckSkuListOnReumse) return;
        mHasCheckSkuListOnReumse = true;

        checkAllSkuListStateForPlayPass();
    }

    /**
     * Resets the Play Pass counter, the Play Pass-only flag and both finish flags, then reruns
     * both details queries. Each details answer starts an owned-purchase query, and those answers
     * set the finish flags that onPlayPassSkuUpdateImpl waits for.
     */
    private static void checkAllSkuListStateForPlayPass() {
        ToolsLogUtils.i(TAG, "checkAllSkuListStateForPlayPass");
        mIsCheckPlayPassSku = true;
        mPlayPassCheckSubsFinish = false;
        mPlayPassCheckInAppFinish = false;
        mPlayPassOrderIdNum = 0;
        mGetSkuOnlyInPlayPass = false;

        checkSkuListState();
        checkSubsSkuListState();
    }

    /**
     * Asks for INAPP details of every one-time id. The answer goes to onSkuDetailsResponse with
     * isSubs false, which then queries owned in-app purchases. With no one-time ids nothing is
     * queried, so no in-app purchase query follows.
     */
    private static void checkSkuListState() {
        ToolsLogUtils.d(TAG, "checkSkuListState");
        if (mAppActivity == null || mBillingClient == null) {
            return;
        }
        if (!mINAPPSkuList.isEmpty()) {
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String item : mINAPPSkuList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(item)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<ProductDetails> productDetailsList) {
                    ToolsLogUtils.e(TAG, "checkSkuListState querySkuDetailsAsync INAPP! billingResult="
                            + billingResult + ", productDetailsList=" + productDetailsList);
                    onSkuDetailsResponse(billingResult, productDetailsList, false);
                }
            };
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        }
    }

    /**
     * Same as checkSkuListState for subscription ids. Its answer passes isSubs true, so it leads
     * to the owned subscription query.
     */
    private static void checkSubsSkuListState() {
        ToolsLogUtils.d(TAG, "checkSubsSkuListState");
        if (mAppActivity == null || mBillingClient == null) {
            return;
        }
        if (!mSUBSSkuList.isEmpty()) {
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String item : mSUBSSkuList) {
                ToolsLogUtils.d(TAG, "mSUBSSkuList  = " + item);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(item)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<ProductDetails> productDetailsList) {
                    ToolsLogUtils.e(TAG, "checkSubsSkuListState querySkuDetailsAsync INAPP! billingResult="
                            + billingResult + ", productDetailsList=" + productDetailsList);
                    onSkuDetailsResponse(billingResult, productDetailsList, true);
                }
            };
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        }
    }

    /**
     * Package-level entry point so the inner details listeners can reach the private handler.
     */
    static void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList, boolean isSubs) {
        onSkuDetailsResponseCallBack(billingResult, skuDetailsList, isSubs);
    }

    /**
     * Handles either details answer. It caches details and prices, starts the matching
     * owned-purchase query, and then decides readiness. The billing result is not checked here, so
     * only a non-null list adds cache entries.
     */
    private static void onSkuDetailsResponseCallBack(BillingResult billingResult,
                                            List<ProductDetails> skuDetailsList, boolean isSubs) {
        ToolsLogUtils.d(TAG, "onSkuDetailsResponseCallBack skuDetailsList=" + skuDetailsList);
        if (skuDetailsList != null) {
            for (ProductDetails skuDetails : skuDetailsList) {
                // Null entries and entries with an empty product id are skipped and never cached.
                if (skuDetails == null || skuDetails.getProductId().equals("")) {
                    continue;
                }
                ToolsLogUtils.d(TAG, "onSkuDetailsResponseCallBack skuDetails=" + skuDetails);
                mSkuDetailsList.add(skuDetails);
                if (isSubs) {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = skuDetails.getSubscriptionOfferDetails();
                    // Caches the formatted price of the last pricing phase of the first offer.
                    // Example: an offer with a free trial phase followed by a monthly phase stores
                    // the monthly price.
                    if (subscriptionOfferDetailsList.size() > 0) {
                        ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subscriptionOfferDetailsList.get(0);
                        try {
                            ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            if (pricingPhaseList.size() > 0) {
                                //按照等级订阅，设置每个商品的价格

                                //取最后一个价格阶段，即续费价格
                                mSKUAttributeMap.put(skuDetails.getProductId(), pricingPhaseList.get(pricingPhaseList.size() - 1).getFormattedPrice());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    //非订阅使用
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                    // One-time products get their single offer's formatted price. A missing offer
                    // leaves getPrice returning empty for that id.
                    if (oneTimePurchaseOfferDetails != null) {
                        mSKUAttributeMap.put(skuDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                    }
                }
            }
        }
        if (!isSubs) {
            queryPurchasesINAPP();
        } else {
            queryPurchasesSUBS();
        }
        // With both kinds configured, the first of the two answers only sets mIapReady, and the
        // second sends onIAPSetupCompletedCallback and onPriceInitCallback. With only one kind,
        // its single answer sends them. A later Play Pass recheck sends them on each answer,
        // because mIapReady stays true.
        if (!mSUBSSkuList.isEmpty()) {
            if (mINAPPSkuList.isEmpty() && mNonConsumeSkuList.isEmpty()) {
                mIapReady = true;
                FunctionMgr.runOnGLThread(new Runnable() {
                    public void run() {
                        ToolsLogUtils.d(TAG, "onIAPSetupCompletedCallback 0 !!");
                        IAPServiceMgrListener listener = getListener();
                        if (listener != null) {
                            listener.onIAPSetupCompletedCallback(true);
                            listener.onPriceInitCallback();
                        }
                    }
                });
            } else {
                if (mIapReady) {
                    FunctionMgr.runOnGLThread(new Runnable() {
                        public void run() {
                            ToolsLogUtils.d(TAG, "onIAPSetupCompletedCallback 1 !!");
                            IAPServiceMgrListener listener = getListener();
                            if (listener != null) {
                                listener.onIAPSetupCompletedCallback(true);
                                listener.onPriceInitCallback();
                            }
                        }
                    });
                } else {
                    mIapReady = true;
                }
            }
        } else {
            mIapReady = true;
            FunctionMgr.runOnGLThread(new Runnable() {
                public void run() {
                    ToolsLogUtils.d(TAG, "onIAPSetupCompletedCallback 2 !!");
                    IAPServiceMgrListener listener = getListener();
                    if (listener != null) {
                        listener.onIAPSetupCompletedCallback(true);
                        listener.onPriceInitCallback();
                    }
                }
            });
        }
    }

    /**
     * start 启动 google i.a.p sdk
     */
    public static void start() {
        // mIsStarted makes later calls do nothing. mAppActivity is used without a null check, so
        // init with a valid activity must come first. The BillingClient is built on the UI thread.
        ToolsLogUtils.e(TAG, "start");
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                initialize();
            }
        });
    }

    /**
     * 同步商家的物品状态
     */
    public static void syncProductsStatus() {
        // Answers only when sync has already finished. While it is still running, the callback
        // comes later from the counting in handlePurchase or onPurchaseFinalized.
        if (mAppActivity == null) {
            return;
        }
        ToolsLogUtils.i(TAG, "syncProductsStatus !");
        if (mIsPurchaseSyncing) {
            FunctionMgr.runOnGLThread(new Runnable() {
                public void run() {
                    IAPServiceMgrListener listener = getListener();
                    if (listener != null) {
                        listener.onProductsSyncCompletedCallback();
                    }
                }
            });
        }
    }

    /**
     * @param skuName 购买商品名称
     */
    public static void purchaseProduct(final String skuName, boolean consumable) {
        // Checks run in order: activity, readiness, mIsBuying, then the test Play Pass shortcut,
        // and each failure posts failRunnable. The flow type comes from membership in
        // mSUBSSkuList. The billing flow is launched on the UI thread, and its result arrives
        // later in purchasesUpdatedListener.
        ToolsLogUtils.e(TAG, "purchaseProduct !! skuName=" + skuName + ", consumable=" + consumable);

        if (mAppActivity == null) {
            return;
        }
        ToolsLogUtils.e(TAG, "has activity");
        final String sku = skuName;
        // One failure report reused by every early exit. It always names the requested id with
        // false and goes through runOnGLThread.
        final Runnable failRunnable = new Runnable() {
            public void run() {
                FunctionMgr.runOnGLThread(new Runnable() {
                    public void run() {
                        IAPServiceMgrListener listener = getListener();
                        if (listener != null) {
                            listener.onPurchaseCompletedCallback(sku, false);
                        }
                    }
                });
            }
        };

        if (!mIapReady) {
            //没有连接通道
            ToolsLogUtils.e(TAG, "not mIapReady");
            FunctionMgr.runOnGLThread(failRunnable);
            return;
        }

        if (mIsBuying) {
            //在购买中
            ToolsLogUtils.e(TAG, "mIsBuying");
            FunctionMgr.runOnGLThread(failRunnable);
            return;
        }

        // The test shortcut records the id in both maps, so onDebugPlayPassStateChange can later
        // remove exactly these flags.
        if (isPlayPassValid() && isTestPlayPass()) {
            // 测试PlayPass生效时，不走支付，直接购买成功并设置购买标记
            ToolsLogUtils.e(TAG, "Play pass valid and DebugOpen force buy success");
            mSKUPurchaseMap.put(sku, true);
            mDebugSKUPurchaseMap.put(sku, true);
            FunctionMgr.runOnGLThread(new Runnable() {
                public void run() {
                    IAPServiceMgrListener listener = getListener();
                    if (listener != null) {
                        listener.onPurchaseCompletedCallback(sku, true);
                    }
                }
            });
            return;
        }

        // 区分订阅与非订阅类
        boolean isSUBS = false;
        // Exact match against the subscription ids decides between the SUBS and INAPP launch paths
        // below.
        if (!mSUBSSkuList.isEmpty()) {
            for (String str : mSUBSSkuList) {
                if (skuName.equals(str)) {
                    isSUBS = true;
                    break;
                } else {
                    isSUBS = false;
                }
            }
        }

        if (isSUBS) {
            mAppActivity.runOnUiThread(new Runnable() {
                public void run() {
                    BillingFlowParams billingFlowParams = null;
                    // An id with no cached details leaves billingFlowParams null and reports
                    // failure below, so details must have arrived before any purchase.
                    List<ProductDetails> productDetails = getSkuDetailsList();
                    // 要购买的商品详情
                    if (productDetails != null) {
                        for (ProductDetails sku : productDetails) {
                            if (sku != null && sku.getProductId().equals(skuName)) {
                                ToolsLogUtils.e(TAG, "BillingFlowParams SUBS !");
                                String selectedOfferToken = "";
                                List<ProductDetails.SubscriptionOfferDetails> dd = sku.getSubscriptionOfferDetails();
                                // Uses the first offer's token. With no offers, the params are
                                // built without an offer token.
                                if (dd != null && dd.size() >= 1) {
                                    selectedOfferToken = dd.get(0).getOfferToken();
                                    ToolsLogUtils.e(TAG, "BillingFlowParams offerToken = " + selectedOfferToken + "  size = " + dd.size());
                                }

                                if (!selectedOfferToken.equals("")) {
                                    ImmutableList productDetailsParamsList = ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(sku)
                                                    .setOfferToken(selectedOfferToken)
                                                    .build()
                                    );
                                    billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                } else {
                                    ImmutableList productDetailsParamsList = ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(sku)
                                                    .build()
                                    );
                                    billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                }
                                break;
                            }
                        }
                    } else {
                        ToolsLogUtils.e(TAG, "isSUBS not mSkuDetailsList");
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }
                    //launch purchase
                    if (null == billingFlowParams) {
                        ToolsLogUtils.e(TAG, "No purchaseProduct !");
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }

                    // A non-OK code reports failure at once. OK only means the flow opened, and
                    // the outcome comes through purchasesUpdatedListener.
                    BillingResult responseCode = getBillingClient().launchBillingFlow(getAppActivity(), billingFlowParams);
                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        ToolsLogUtils.e(TAG, "Error launching purchase flow isSetupDone." + responseCode.getResponseCode());
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }
                    ToolsLogUtils.i(TAG, "success launching purchase flow isSetupDone." + responseCode.getResponseCode());
                }
            });
        } else {
            mAppActivity.runOnUiThread(new Runnable() {
                public void run() {
                    BillingFlowParams billingFlowParams = null;
                    List<ProductDetails> productDetails = getSkuDetailsList();
                    // 要购买的商品详情
                    if (productDetails != null) {
                        // Takes the first cached entry with the same id, so repeated entries from
                        // rechecks do not matter.
                        for (ProductDetails sku : productDetails) {
                            if (sku != null && sku.getProductId().equals(skuName)) {
                                ImmutableList productDetailsParamsList = ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(sku)
                                                .build()
                                );
                                billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                break;
                            }
                        }
                    } else {
                        ToolsLogUtils.e(TAG, "not isSUBS not mSkuDetailsList");
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }
                    if (null == billingFlowParams) {
                        ToolsLogUtils.e(TAG, "not isSUBS No purchaseProduct !");
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }
                    // launch purchase
                    BillingResult responseCode = getBillingClient().launchBillingFlow(getAppActivity(), billingFlowParams);

                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        ToolsLogUtils.e(TAG, "Error launching purchase flow isSetupDone." + responseCode.getResponseCode());
                        FunctionMgr.runOnGLThread(failRunnable);
                        return;
                    }
                    ToolsLogUtils.i(TAG, "success launching purchase flow isSetupDone." + responseCode.getResponseCode());
                }
            });
        }
    }

    /**
     * Pending purchases are enabled for one-time products, so PENDING purchases can reach
     * handlePurchase, which only logs them.
     */
    private static void initialize() {
        ToolsLogUtils.e(TAG, "initialize");
        mBillingClient = BillingClient.newBuilder(mAppActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()) //支持一次性商品的待处理购买
                .setListener(purchasesUpdatedListener)
                .build();
        startConnection();
    }

    static void initializeBilling() {
        initialize();
    }

    /**
     * Does nothing when there is no client or setup has already finished. On disconnect it
     * reconnects up to MAX_RELOAD_TIMES times, then reports setup failure. A successful setup
     * starts both details queries, while a non-OK setup reports failure without retrying.
     */
    private static void startConnection() {
        if (null == mBillingClient || mIapReady) {
            return;
        }
        ToolsLogUtils.e(TAG, "startConnection!");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                ToolsLogUtils.e(TAG, "startConnection onBillingServiceDisconnected!");

                // Once mIapReady is true, a later disconnect still raises the reload count, but
                // the nested startConnection returns without reconnecting.
                if (getReloadTimes() < MAX_RELOAD_TIMES) {
                    int num = getReloadTimes() + 1;
                    setReloadTimes(num);
                    startBillingConnection();
                } else {
                    ToolsLogUtils.e(TAG, "startConnection Problem setting up in-app billing: ");
                    FunctionMgr.runOnGLThread(new Runnable() {
                        public void run() {
                            IAPServiceMgrListener listener = getListener();
                            if (listener != null) {
                                listener.onIAPSetupCompletedCallback(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    ToolsLogUtils.e(TAG, "startConnection onBillingSetupFinished!");
                    checkInAppSkuState();
                    checkSubsSkuState();
                } else {
                    ToolsLogUtils.e(TAG, "startConnection billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    FunctionMgr.runOnGLThread(new Runnable() {
                        public void run() {
                            IAPServiceMgrListener listener = getListener();
                            if (listener != null) {
                                listener.onIAPSetupCompletedCallback(false);
                            }
                        }
                    });
                }
            }
        });
    }

    static void startBillingConnection() {
        startConnection();
    }

    static void queryInAppPurchases() {
        queryPurchasesINAPP();
    }

    static void querySubsPurchases() {
        queryPurchasesSUBS();
    }

    /**
     * Adds the number of owned purchases to mMaxPurchaseSynCount before handling them, so
     * completion is measured against the total seen so far. After readiness, a total of zero
     * across every answer marks sync finished at once. It then updates the Play Pass check and
     * sends acknowledged tokens to the server.
     */
    private static void queryPurchasesINAPP() {
        ToolsLogUtils.e(TAG, "queryPurchasesINAPP Hello! ");
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchases) {
                        ToolsLogUtils.d(TAG, "queryPurchasesINAPP onQueryPurchasesResponse billingResult=" + billingResult
                                + ", purchases=" + purchases);
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mMaxPurchaseSynCount += purchases.size();
                            for (Purchase purchase : purchases) {
                                handlePurchaseUpdate(purchase);
                            }
                            // Example: both queries return no purchases after mIapReady is set.
                            // The maximum stays 0 and mIsPurchaseSyncing becomes true, so
                            // syncProductsStatus answers immediately.
                            if (isIapReady() && getMaxPurchaseSynCount() == 0) {
                                setPurchaseSyncing(true);
                                ToolsLogUtils.d(TAG, "queryPurchasesINAPP No Purchase History! ");
                            }

                            //PlayPass sku信息获取完成，更新PlayPass状态
                            if (isCheckPlayPassSku()) {
                                setPlayPassCheckInAppFinish(true);
                                onPlayPassSkuUpdate();
                            }

                            handlePurchaseListByServer("inapp", purchases);
                        }
                    }
                });
    }

    /**
     * Mirror of the in-app query for subscriptions. It sets the subscription finish flag of a Play
     * Pass check instead of the in-app one.
     */
    private static void queryPurchasesSUBS() {
        ToolsLogUtils.e(TAG, "queryPurchasesSUBS Hello! ");
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchases) {
                        ToolsLogUtils.d(TAG, "queryPurchasesSUBS onQueryPurchasesResponse billingResult=" + billingResult
                                + ", purchases=" + purchases);
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mMaxPurchaseSynCount += purchases.size();
                            for (Purchase purchase : purchases) {
                                handlePurchaseUpdate(purchase);
                            }
                            if (isIapReady() && getMaxPurchaseSynCount() == 0) {
                                setPurchaseSyncing(true);
                                ToolsLogUtils.d(TAG, "queryPurchasesSUBS No Purchase History! ");
                            }

                            //PlayPass sku信息获取完成，更新PlayPass状态
                            if (isCheckPlayPassSku()) {
                                setPlayPassCheckSubsFinish(true);
                                onPlayPassSkuUpdate();
                            }

                            handlePurchaseListByServer("subs", purchases);
                        }
                    }
                });
    }

    /**
     * 查询 inapp 与 subs 的购买历史，结果不做处理
     */
    public static void queryPurchaseHistory() {
        // Uses mBillingClient without a null check, so start must have run before this is called.
        mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List purchases) {

                    }
                });
        mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List purchases) {

                    }
                });
    }


    // 返回购买商品的价格与货币
    public static PurchasePriceInfo getPurchasePriceInfo(Purchase purchase) {
        // Looks up cached details for the first product. If details, an offer or a pricing phase
        // is missing, it returns an info with findPrice false and price 0.0.
        List<String> products = purchase.getProducts();
        String sku = products.get(0);
        boolean findPrice = false;
        double price = 0.0;
        String currencyCode = "";

        ProductDetails productDetails = getProductDetails(sku);
        PurchasePriceInfo info = new PurchasePriceInfo();
        if (productDetails == null) {
            ToolsLogUtils.i(TAG, "trackPurchaseInfo ProductDetails null, return");
            return info;
        }

        // Subscriptions use the last pricing phase of the first offer, matching the price string
        // cached for getPrice.
        if (mSUBSSkuList.contains(sku)) {
            final boolean isSUBS = mSUBSSkuList.contains(sku);
            ProductDetails.PricingPhase finalPrice = null;
            if (isSUBS) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                if (offerDetails != null && !offerDetails.isEmpty()) {
                    ProductDetails.SubscriptionOfferDetails offer = offerDetails.get(0);
                    try {
                        ProductDetails.PricingPhases pricingPhases = offer.getPricingPhases();
                        List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                        if (!pricingPhaseList.isEmpty()) {
                            finalPrice = pricingPhaseList.get(pricingPhaseList.size() - 1);
                        }
                    } catch (Exception e) {
                        ToolsLogUtils.e(TAG, "trackPurchaseInfo getPrice ex=" + e);
                    }
                }
            }
            if (finalPrice != null) {
                // Store prices come in micros, so dividing by 1000000 gives the plain amount.
                // Example: 4990000 micros gives 4.99.
                price = finalPrice.getPriceAmountMicros() / 1000000d;
                currencyCode = finalPrice.getPriceCurrencyCode();
                findPrice = true;
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseOfferDetails == null) {
                ToolsLogUtils.i(TAG, "trackPurchaseInfo OneTimePurchaseOfferDetails null, return");
                return info;
            }
            price = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000d;
            currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            findPrice = true;
        }
        if (!findPrice) {
            ToolsLogUtils.i(TAG, "trackPurchaseInfo can't find price info, return");
            return info;
        }
        info.findPrice = findPrice;
        info.price = price;
        info.currencyCode = currencyCode;
        return info;
    }

    // 商品是否已购买
    public static boolean isProductPurchased(String sku) {
        // A missing entry reads as false.
        if (mSKUPurchaseMap == null) {
            ToolsLogUtils.d(TAG, "isProductPurchased: " + sku + "  false");
            return false;
        }
        Boolean b = mSKUPurchaseMap.get(sku);
        // While Play Pass is valid, remove_ads, subscription_0, subscription_1 and subscription_2
        // read as purchased whatever the map holds.
        if (IAPServiceMgr.isPlayPassValid()) {
            ToolsLogUtils.d(TAG, "isProductPurchased: isPlayPassValid true");
            if (sku.equals("remove_ads")) {
                b = true;
            } else if (sku.equals("subscription_0")
                    || sku.equals("subscription_1")
                    || sku.equals("subscription_2")
            ) {
                b = true;
            }
        }

        ToolsLogUtils.d(TAG, "isProductPurchased: " + sku + "  " + (b == null ? false : b));
        return b != null ? b.booleanValue() : false;
    }

    /**
     * 商品是否已购买的标记 HashMap
     */
    static Map getSkuPurchaseMap() {
        // Returns the live map, not a copy, so writes by callers change what isProductPurchased
        // reports.
        return mSKUPurchaseMap;
    }

    /**
     * 获取已拉取的商品详情列表
     */
    static List getSkuDetailsList() {
        // Returns the live cache, which purchaseProduct scans for details.
        return mSkuDetailsList;
    }

    static BillingClient getBillingClient() {
        return mBillingClient;
    }

    /**
     * Clears the subscription and in-app ids, details, flags, prices and both token lists, then
     * ends the billing connection. The consume and non-consume lists, the counters, mIsStarted and
     * mIapReady keep their values.
     */
    public static void destroy() {
        try {
            mSUBSSkuList.clear();
            mINAPPSkuList.clear();
            mSkuDetailsList.clear();
            mSKUPurchaseMap.clear();
            mSKUAttributeMap.clear();
            mProcessingPurchaseTokens.clear();
            mCompletedPurchaseTokens.clear();
            if (mBillingClient != null) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
            mAppActivity = null;
        } catch (Exception e) {
            ToolsLogUtils.e(TAG, "destroy ex=" + e);
        }
    }

    /**
     * Plain settings holder. init copies every field out of it, so changes after init have no
     * effect.
     */
    public static class IAPServiceConfig {
        //inapp商品id,只包含一次性商品ID
        public List<String> inappSkuList = null;
        //非消耗型商品id
        public List<String> nonConsumeSkuList = null;
        //订阅商品id,包含不同等级订阅ID
        public List<String> subsSkuList = null;
        //开启PlayPass
        public boolean openPlayPass = false;
        //PlayPass测试
        public boolean isTestPlayPass = false;
        //只包含在playpass 中的商品id
        public String skuOnlyInPlayPass = "";
        //adjust的iapTrackToken
        public String adjustIAPTrackToken = "";

        //gm3
        public String gm3AppCode = "";
        public String gm3BaseUrl = "";
        public String gm3SecretKey = "";
    }


    /**
     * Package-level accessors for the sync counters, used from the posted runnables in
     * onPurchaseFinalized and the purchase queries.
     */
    static int getMaxPurchaseSynCount(){
        return mMaxPurchaseSynCount;
    }

    static void setMaxPurchaseSynCount(int num) {
        mMaxPurchaseSynCount = num;
    }

    static int getCurPurchaseSynCount() {
        return mCurPurchaseSynCount;
    }

    static void setCurPurchaseSynCount(int num) {
        mCurPurchaseSynCount = num;
    }

    static boolean isPurchaseSyncing() {
        return mIsPurchaseSyncing;
    }

    static void setPurchaseSyncing(boolean b) {
        mIsPurchaseSyncing = b;
    }

    /**
     * Only writer of mIsStarted besides start itself.
     */
    static void setIsStarted(boolean b) {
        mIsStarted = b;
    }

    static int getReloadTimes() {
        return mReloadTimes;
    }

    static void setReloadTimes(int num) {
        mReloadTimes = num;
    }

    /**
     * Package-level Play Pass accessors used by onPlayPassSkuUpdateImpl inside its posted
     * runnable.
     */
    static boolean isOpenPlayPass() {
        return mOpenPlayPass;
    }

    static boolean isCheckPlayPassSku() {
        return mIsCheckPlayPassSku;
    }

    static void setCheckPlayPassSku(boolean b) {
        mIsCheckPlayPassSku = b;
    }

    static boolean isPlayPassCheckSubsFinish() {
        return mPlayPassCheckSubsFinish;
    }

    static void setPlayPassCheckSubsFinish(boolean b) {
        mPlayPassCheckSubsFinish = b;
    }

    static boolean isPlayPassCheckInAppFinish() {
        return mPlayPassCheckInAppFinish;
    }

    static void setPlayPassCheckInAppFinish(boolean b) {
        mPlayPassCheckInAppFinish = b;
    }

    static int getPlayPassOrderIdNum() {
        return mPlayPassOrderIdNum;
    }

    static void setPlayPassOrderIdNum(int num) {
        mPlayPassOrderIdNum = num;
    }

    static boolean isGetSkuOnlyInPlayPass() {
        return mGetSkuOnlyInPlayPass;
    }

    static void setGetSkuOnlyInPlayPass(boolean b) {
        mGetSkuOnlyInPlayPass = b;
    }

    /**
     * Restores the saved flag. A stored true counts only when this run's config enables Play Pass.
     */
    private static void initIsPlayPassState() {
        ToolsLogUtils.e(TAG, "initIsPlayPassState");
        boolean is_open = FunctionMgr.getStringForKey(mIsPlayPassStateSaveKey, "false").equals("true");
        mIsPlayPassState = is_open && mOpenPlayPass;
        ToolsLogUtils.e(TAG, "initIsPlayPassState mIsPlayPassState=" + mIsPlayPassState);
    }

    /**
     * Returns the combined check, not the raw stored flag.
     */
    public static boolean isPlayPassState() {
        return isPlayPassValid();
    }

    static void applyPlayPassState(boolean b) {
        setIsPlayPassState(b);
    }

    /**
     * Persists the result, so a state decided by a Play Pass check survives restarts and
     * initIsPlayPassState can restore it.
     */
    private static void setIsPlayPassState(boolean b) {
        mIsPlayPassState = b && mOpenPlayPass;
        FunctionMgr.setStringForKey(mIsPlayPassStateSaveKey, mIsPlayPassState ? "true" : "false");
        ToolsLogUtils.e(TAG, "setIsPlayPassState mIsPlayPassState=" + mIsPlayPassState);
    }

    static boolean isPlayPassStateOn() {
        return mIsPlayPassState;
    }

    /**
     * mIsPlayPassState is already ANDed with mOpenPlayPass by both writers, so this is true only
     * when the config enables Play Pass and the last check or saved state said on.
     */
    public static boolean isPlayPassValid() {
        return mOpenPlayPass && isPlayPassStateOn();
    }

    public static boolean isTestPlayPass() {
        return mIsTestPlayPass;
    }

    public static void setTestPlayPassState(boolean b) {
        mIsTestPlayPass = b;
    }

    /**
     * When test mode is off, removes every id the purchaseProduct test shortcut flagged, including
     * an id that a real purchase also flagged, then forgets them. Call it after
     * setTestPlayPassState(false).
     */
    public static void onDebugPlayPassStateChange() {
        if (!mIsTestPlayPass) {
            Iterator iter = mDebugSKUPurchaseMap.keySet().iterator();
            while (iter.hasNext()) {
                String sku = (String) iter.next();
                mSKUPurchaseMap.remove(sku);
            }
            mDebugSKUPurchaseMap.clear();
        }
    }

    /**
     * Appends to the ban list, and nothing in this class clears it. It affects only flags set
     * after the call, not entries already in mSKUPurchaseMap.
     */
    public static void debugBanSkuList(List<String> skuList) {
        if (skuList == null) {
            return;
        }
        mDebugBanSKUList.addAll(skuList);
    }

    static void onPlayPassSkuUpdate() {
        onPlayPassSkuUpdateImpl();
    }

    //PlayPass sku信息获取完成，更新PlayPass状态
    private static void onPlayPassSkuUpdateImpl() {
        if (mAppActivity == null) {
            return;
        }
        ToolsLogUtils.d(TAG, "onPlayPassSkuUpdateImpl mIsCheckPlayPassSku=" + mIsCheckPlayPassSku
                + ", mPlayPassCheckSubsFinish=" + mPlayPassCheckSubsFinish
                + ", mPlayPassCheckInAppFinish=" + mPlayPassCheckInAppFinish);
        FunctionMgr.runOnGLThread(new Runnable() {
            public void run() {
                // Each query answer posts this runnable, so the first one usually finds one flag
                // still false and does nothing. The second one applies the check.
                if (isCheckPlayPassSku() && isPlayPassCheckSubsFinish() && isPlayPassCheckInAppFinish()) {
                    setCheckPlayPassSku(false);
                    setPlayPassCheckSubsFinish(false);
                    setPlayPassCheckInAppFinish(false);
                    // applyPlayPassState ANDs with mOpenPlayPass again, so the Play Pass-only id
                    // alone cannot turn the state on while Play Pass is off.
                    applyPlayPassState((isOpenPlayPass() && getPlayPassOrderIdNum() > 0) || isGetSkuOnlyInPlayPass());
                    ToolsLogUtils.d(TAG, "onPlayPassSkuUpdateImpl mPlayPassOrderIdNum=" + getPlayPassOrderIdNum()
                            + ", mIsPlayPassState=" + isPlayPassStateOn()
                            + ", mGetSkuOnlyInPlayPass=" + isGetSkuOnlyInPlayPass());
                    setPlayPassOrderIdNum(0);
                    setGetSkuOnlyInPlayPass(false);

                    IAPServiceMgrListener listener = getListener();
                    if (listener != null) {
                        listener.onPlayPassSkuUpdateCallback();
                    }
                }
            }
        });
    }

    static IAPServiceMgrListener getListener() {
        return mListener;
    }

    static boolean isRemoveAdsSku(String skuName) {
        return isRemoveAds(skuName);
    }

    static boolean isSubscriptionSku(String skuName) {
        return isSubscription(skuName);
    }

    static int querySkuType(String skuName) {
        return getSkuType(skuName);
    }

    /**
     * Reads the persisted count and defaults to 0 before any finalized purchase.
     */
    public static int getTotalPayCount() {
        int num = FunctionMgr.getIntegerForKey(mTotalPayCountSaveKey, 0);
        return num;
    }

    static void bumpTotalPayCount() {
        increaseTotalPayCount();
    }

    /**
     * Read, add one, write back. onPurchaseFinalized calls this once per purchase it completes.
     */
    private static void increaseTotalPayCount() {
        int num = getTotalPayCount();
        num++;
        FunctionMgr.setIntegerForKey(mTotalPayCountSaveKey, num);
    }

    /**
     * Receives the raw reply text from the FunctionMgr server calls, which the handlers here parse
     * with org.json.
     */
    @FunctionalInterface
    public interface StringCallback {
        void onResult(String result);
    }

    /**
     * findPrice false with price 0.0 and an empty currency code means no price was found.
     * Otherwise price is in whole currency units, not micros.
     */
    public static class PurchasePriceInfo {
        public boolean findPrice = false;
        public double price = 0.0;
        public String currencyCode = "";
    }
}
