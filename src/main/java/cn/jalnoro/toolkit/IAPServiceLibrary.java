/*
 * Connects Google Play in-app billing to native game code through static state shared by every
 * method. init copies the SKU lists and creates empty caches, and it must run before start,
 * because start reads mActivity and mBaseKey. start builds the IabHelper on the UI thread. When
 * setup succeeds, start registers a purchases-updated receiver and runs an inventory sync, which
 * fills the owned-flag and price maps that isProductPurchased and getPrice read. The purchase
 * methods launch flows whose results come back through mPurchaseFinishedListener, so the host
 * activity must forward its activity results to handleActivityResult. Outcomes reach native code
 * through the native callbacks, always posted to the GL thread.
 */
package cn.jalnoro.toolkit;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.jalnoro.toolkit.iap.IabBroadcastReceiver;
import cn.jalnoro.toolkit.iap.IabHelper;
import cn.jalnoro.toolkit.iap.IabResult;
import cn.jalnoro.toolkit.iap.Inventory;
import cn.jalnoro.toolkit.iap.Purchase;
import cn.jalnoro.toolkit.iap.SkuDetails;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class IAPServiceLibrary {
    static final String TAG = "IAPServiceLibrary";
    /**
     * Preference key that is set to true in Cocos2dxHelper storage after each successful setup;
     * nothing in this class reads it back.
     */
    static final String Key_OnceStup = "iap_once";
    /**
     * Keeps start from running twice; it is reset only when setup fails, so start can be called
     * again after a failure.
     */
    static boolean mIsStarted = false;

    static String mBaseKey;
    static Cocos2dxActivity mActivity;

    /**
     * All SKUs in order, one-time purchases first, then subscriptions; a SKU given in both lists
     * appears twice.
     */
    static List<String> mSKUList;
    static List<String> mBuyList;
    static List<String> mMoreSubsList;
    /**
     * Maps each SKU to whether it is owned; filled by inventory syncs and by successful purchases.
     */
    static Map<String, Boolean> mSKUPurchaseMap;
    /**
     * Maps each SKU to its price string; the value is empty when the store returned no details for
     * that SKU.
     */
    static Map<String, String> mSKUAttributeMap;
    /**
     * Copies the caller's lists, so later changes to them have no effect here; calling init again
     * replaces both maps with empty ones, and every SKU then reads as not owned until the next
     * sync.
     */
    public static void init(Cocos2dxActivity activity, String base64EncodedPublicKey, List<String> skuBuyList, List<String> skuSubsList){
        mActivity = activity;

        mSKUList = new ArrayList<String>();
        for (String skuString: skuBuyList) {
            mSKUList.add(skuString);
        }
        for (String skuString: skuSubsList) {
            mSKUList.add(skuString);
        }
        mBuyList = new ArrayList<String>();
        for (String skuString: skuBuyList) {
            mBuyList.add(skuString);
        }
        mMoreSubsList = new ArrayList<String>();
        for (String skuString: skuSubsList) {
            mMoreSubsList.add(skuString);
        }

        mSKUPurchaseMap = new HashMap<String, Boolean>();
        mSKUAttributeMap = new HashMap<String, String>();
        mBaseKey = base64EncodedPublicKey;
    }

    public static void start(){
        Log.e(TAG, "start");
        if(mIsStarted){
            return;
        }
        mIsStarted = true;
        // The helper is created and set up on the UI thread, while every native callback below is
        // posted back to the GL thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper = new IabHelper(mActivity, mBaseKey);
                mHelper.enableDebugLogging(false);

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Log.e(TAG, "Problem setting up in-app billing: " + result);
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    onIAPSetupCompleted(false);
                                    // Cleared only after the failure is reported, so a retrying
                                    // start call made from that callback still returns early.
                                    mIsStarted = false;
                                }
                            });
                            return;
                        }
                        boolean init = true;
                        Cocos2dxHelper.setBoolForKey(Key_OnceStup, init);

                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onIAPSetupCompleted(true);
                            }
                        });

                        // Lets purchases changed outside the app trigger a new inventory sync
                        // through mIabBroadcastListener.
                        mBroadcastReceiver = new IabBroadcastReceiver(mIabBroadcastListener);
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                        // The start listener runs on the setup callback's thread, before the first
                        // inventory query is queued.
                        if(mStartListener != null){
                            mStartListener.onStart();
                        }
                        syncProductsStatus();
                    }
                });

            }
        });

    }
    public static void setOnIAPStartListener(OnIAPStartListener listener){
        mStartListener = listener;
    }
    public interface OnIAPStartListener{
        void onStart();
    }

    static OnIAPStartListener mStartListener;
    /**
     * mIsStarted stays true, so a later start call returns immediately without building a new
     * helper.
     */
    public static void destroy(){
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }
    static IabHelper mHelper;
    static IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Request code passed to every purchase flow; the helper compares it against the code given to
     * handleActivityResult.
     */
    static final int RC_REQUEST = 10001;
    private static IabBroadcastReceiver.IabBroadcastListener mIabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            Log.d(TAG, "Received broadcast notification. Querying inventory.");
            syncProductsStatus();
        }
    };

    /**
     * Returns true only when a set-up helper reports it handled the result; a missing helper or
     * any exception gives false.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if(null != mHelper && mHelper.isSetupDone()) {
                return mHelper.handleActivityResult(requestCode, resultCode, data);
            }
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Remembered for mPurchaseFinishedListener, which is not given these values; starting a second
     * purchase before the first finishes overwrites them.
     */
    static boolean mIsCurrentProductConsumable = false;
    static String mCurrentProductSKU = "";
    /**
     * Launches a one-time purchase flow; a missing or unfinished helper, or an exception while
     * launching, is reported to native code as a failed purchase.
     */
    public static void purchaseProduct(final String sku, boolean willBeConsumed) {
        try {
            mCurrentProductSKU = sku;
            mIsCurrentProductConsumable = willBeConsumed;
            if(null != mHelper && mHelper.isSetupDone()) {
                Log.e(TAG, "Purchase: " + sku);
                mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener);
            }
            else {
                Log.e(TAG, "Error launching purchase flow isSetupDone.");
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseCompleted(sku, false);
                    }
                });
            }
        }
        catch (Exception e) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseCompleted(sku, false);
                }
            });
            Log.e(TAG, "Error launching purchase flow.");
            e.printStackTrace();
        }
    }
    /**
     * Launches a subscription flow. For example, with subscriptions [A, B] where A is owned,
     * buying B passes oldSkus [A] so that A is replaced; buying A again, or buying while nothing
     * is owned, uses the plain subscription flow.
     */
    public static void purchaseProductDy(final String sku, boolean willBeConsumed) {
        try {
            mCurrentProductSKU = sku;
            mIsCurrentProductConsumable = willBeConsumed;
            if(null != mHelper && mHelper.isSetupDone()) {
                Log.e(TAG, "Purchase: " + sku);

                // An already owned subscription from the list is replaced by the new one
                String skuStr = "";
                if(null != mSKUPurchaseMap) {
                    for (String skuString: mMoreSubsList) {
                        // Only the first owned subscription other than sku is chosen, in
                        // mMoreSubsList order.
                        if(Boolean.TRUE.equals(mSKUPurchaseMap.get(skuString)) && !skuString.equals(sku)){
                            skuStr = skuString;
                            Log.e(TAG, "oldSku: " + skuStr);
                            break;
                        }
                    }
                }

                if(skuStr.equals("")){
                    mHelper.launchSubscriptionPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener);}
                else {
                    ArrayList<String> oldSkus = new ArrayList<String>();
                    oldSkus.add(skuStr);
                    // "subs" is the item type; the last argument is an empty developer payload.
                    mHelper.launchPurchaseFlow(mActivity, sku, "subs", oldSkus, RC_REQUEST, mPurchaseFinishedListener,"");
                }

            }
            else {
                Log.e(TAG, "Error launching purchase flow isSetupDone.");
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseCompleted(sku, false);
                    }
                });
            }
        }
        catch (Exception e) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseCompleted(sku, false);
                }
            });
            Log.e(TAG, "Error launching purchase flow.");
            e.printStackTrace();
        }
    }
    /**
     * Every SKU is false before the first sync and for SKUs the sync never saw.
     */
    public static boolean isProductPurchased(String sku) {
        if(null == mSKUPurchaseMap)
            return false;
        Boolean isPurcased = mSKUPurchaseMap.get(sku);
        Log.e(TAG, "purchase = "+sku+"="+isPurcased);
        return (isPurcased != null) ? isPurcased : false;
    }
    private static IabHelper.QueryInventoryFinishedListener mPurchaseSyncListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The flag is cleared and native code notified before the result is checked, so a
            // failed query still ends the sync and allows a new one.
            mIsPurchaseSyncing = false;
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onProductsSyncCompleted();
                }
            });

            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if(mHelper == null) return;
            // Is it a failure?
            if(result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            // For each SKU, a missing purchase gives false and missing details give an empty
            // price; both maps are overwritten on every successful sync.
            for(String sku : mSKUList) {
                SkuDetails skul = inventory.getSkuDetails(sku);
                String priceStr  = "";
                if(skul != null) {
                    priceStr = skul.getPrice();
                }
                Purchase purchase = inventory.getPurchase(sku);
                boolean isReed = (purchase != null && verifyDeveloperPayload(purchase));
                mSKUPurchaseMap.put(sku, isReed);
                mSKUAttributeMap.put(sku,priceStr);
            }
        }
    };
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if(mHelper == null) return;
            // Is it a failure?
            if(result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                // response 7: item already owned
                if (mIsCurrentProductConsumable && result.getResponse() == 7) {
                    consumePurchase(mCurrentProductSKU);
                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseCompleted(mCurrentProductSKU, false);
                        }
                    });
                }
                return;
            }
            if(!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }
            final String sku = purchase.getSku();
            // If the bought SKU is a subscription, every subscription flag is cleared before the
            // new one is set. For example, with A owned, buying B leaves A false and B true, so at
            // most one subscription reads as owned.
            boolean isReset = false;
            for (String skuString: mMoreSubsList) {
                if(skuString.equals(sku)){
                    Log.e(TAG, "isReset put: "+skuString);
                    isReset = true;
                }
            }
            if(isReset){
                for (String skuString: mMoreSubsList) {
                    mSKUPurchaseMap.put(skuString, false);
                    Log.e(TAG, "oldSku put: "+skuString);
                }
            }
            mSKUPurchaseMap.put(sku, true);
            Log.e(TAG, "put: "+sku);
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseCompleted(sku, true);
                }
            });
            Log.d(TAG, "Purchase successful.");
        }
    };

    /**
     * Prevents overlapping inventory queries; it is checked and set on the UI thread and cleared
     * in mPurchaseSyncListener.
     */
    static boolean mIsPurchaseSyncing = false;

    /**
     * Does nothing before init; otherwise it queues a query with details for the one-time list and
     * the subscription list, and skips it when the helper is not ready or a sync is already
     * running.
     */
    public static void syncProductsStatus() {
        if(null == mActivity)
            return;
        Log.i(TAG, "syncProductsStatus");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(null == mHelper || !mHelper.isSetupDone() || mIsPurchaseSyncing)
                        return;
                    mIsPurchaseSyncing = true;
                    Log.i(TAG, "Start query inventory...");
                    mHelper.queryInventoryAsync(true, mBuyList, mMoreSubsList, mPurchaseSyncListener);
                } catch (Exception e) {
                    Log.e(TAG, "Error querying inventory: " + e.getMessage());
                }
            }
        });
    }
    /**
     * Only logs the result; the owned and price maps are not touched here.
     */
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if(result.isSuccess()) {
                Log.e(TAG, "Consumption successful. Provisioning.");
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
            }
        }
    };
    /**
     * Runs a fresh inventory query without details, then consumes the purchase for sku if one
     * exists; nothing happens when sku is not owned.
     */
    public static void consumePurchase(final String sku) {
        if(null == mHelper || !mHelper.isSetupDone())
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            Purchase mSKUPurchase = inventory.getPurchase(sku);
                            if(mSKUPurchase != null) {
                                try {
                                    mHelper.consumeAsync(mSKUPurchase, mConsumeFinishedListener);
                                } catch(Exception e) {
                                    Log.e(TAG, "Error consuming purchase...");
                                }
                            }
                        }
                    });
                } catch(Exception e) {
                    Log.e(TAG, "Error consuming purchase...");
                }
            }
        });
    }
    /**
     * Returns an empty string before init, and null for a SKU that no sync has stored.
     */
    public static String getPrice(String sku) {
        if(null == mSKUAttributeMap)
            return "";
        String price = mSKUAttributeMap.get(sku);
        Log.e(TAG, "skuinfo price: "+price);
        return price;
    }
    public static boolean isGooglePlayServiceAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, including one that could be resolved by updating, counts
        // as unavailable.
        if(api.isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS) {
            Log.e("YXH", "GooglePlayServicesUtil service is available.");
            return true;
        } else {
            Log.e("YXH", "GooglePlayServicesUtil service is NOT available.");
            return false;
        }
    }
    private static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;

    }
    // JNI callbacks
    public static native void onIAPSetupCompleted(final boolean result);
    public static native void onProductsSyncCompleted();
    public static native void onPurchaseCompleted(String sku, boolean result);
}
