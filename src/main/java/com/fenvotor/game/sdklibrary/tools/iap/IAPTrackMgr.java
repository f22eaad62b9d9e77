/*
 * Reports purchases to Adjust and Firebase Analytics. trackPurchaseInfo builds a PurchaseInfo from
 * a Play Billing purchase, its cached ProductDetails, and the price and pay count held by
 * IAPServiceMgr. trackPurchaseInfoImpl then sends it to Adjust first and Firebase second.
 * trackPurchaseInfoForUnity feeds a caller-built PurchaseInfo into the same path. initData must
 * store the Adjust token beforehand; otherwise the Adjust event is skipped while the Firebase
 * event still goes out. Restored items get a separate, Firebase-only event.
 */
package com.fenvotor.game.sdklibrary.tools.iap;

import android.os.Bundle;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fenvotor.game.sdklibrary.tools.AdjustMgr;
import com.fenvotor.game.sdklibrary.tools.ErrorLogger;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public class IAPTrackMgr {

    private static final String TAG = "IAPTrackMgr";

    // AdjustIAPTrackToken
    private static String mAdjustIAPTrackToken = "";

    public static void initData(String adjustIAPTrackToken) {
        ToolsLogUtils.d(TAG, "initData adjustIAPTrackToken=" + adjustIAPTrackToken);

        mAdjustIAPTrackToken = adjustIAPTrackToken;
    }

    /**
     * Sends the value scaled by the remote-config MMP_IAP_Rate. Any exception is logged rather
     * than thrown, so a failure here does not stop the Firebase event that follows.
     */
    private static void trackAdjustPurchaseInfo(PurchaseInfo info) {
        try {
            if (mAdjustIAPTrackToken == null || mAdjustIAPTrackToken.isEmpty()) {
                ToolsLogUtils.e(TAG, "trackAdjustPurchaseInfo trackToken is empty");
                return;
            }

            ToolsLogUtils.i(TAG, "trackAdjustPurchaseInfo info=" + info);

            double iapRate;
            double rate = RemoteConfigMgr.getDouble("MMP_IAP_Rate");
            // A rate at or below 0.000001, including zero and negatives, means no scaling. For
            // example, rate 0.7 with value 4.99 reports 3.493, while rate 0 reports 4.99.
            if (rate < 0.000001) {
                iapRate = 1.0;
            } else {
                iapRate = rate;
            }

            double value = info.value * iapRate;

            AdjustMgr.trackIAPEvent(mAdjustIAPTrackToken, value, info.currency, info.transactionId);
        } catch (Exception ex) {
            ErrorLogger.log(ex, new StringBuilder("trackAdjustPurchaseInfo ex="), TAG);
        }
    }

    /**
     * Reports the unscaled value, unlike the Adjust event; exceptions are not caught here and
     * reach the caller.
     */
    private static void trackFirebasePurchaseInfo(PurchaseInfo info) {
        ToolsLogUtils.i(TAG, "trackFirebasePurchaseInfo info=" + info);

        Bundle bundle = new Bundle();

        bundle.putDouble("value", info.value);
        bundle.putString("currency", info.currency);
        bundle.putString("transaction_id", info.transactionId);

        bundle.putString("sku", info.sku);
        bundle.putString("item_name", info.itemName);
        bundle.putString("item_category", info.itemCategory);

        bundle.putDouble("price", info.price);
        bundle.putInt("quantity", info.quantity);
        bundle.putDouble("order_amount", info.orderAmount);

        bundle.putString("param1", info.param1);

        bundle.putInt("is_first_pay", info.isFirstPay);
        bundle.putInt("pay_index", info.payIndex);

        FirebaseAnalyticsMgr.trackBundleEvent("iap_purchase_success", bundle);
    }

    public static void trackPurchaseInfo(Purchase purchase) {
        ToolsLogUtils.i(TAG, "trackPurchaseInfo");

        // currently, sku=productId
        String sku = purchase.getProducts().get(0);

        // A purchase whose product has no cached ProductDetails is not tracked at all, neither to
        // Adjust nor to Firebase.
        ProductDetails productDetails = IAPServiceMgr.getProductDetails(sku);
        if (productDetails == null) {
            ToolsLogUtils.i(TAG, "trackPurchaseInfo ProductDetails null, return");
            return;
        }

        // Price and currency are read from the purchase itself; if no price is found, nothing is
        // tracked.
        IAPServiceMgr.PurchasePriceInfo priceInfo = IAPServiceMgr.getPurchasePriceInfo(purchase);

        if (!priceInfo.findPrice) {
            ToolsLogUtils.i(TAG, "trackPurchaseInfo can't find price info, return");
            return;
        }

        PurchaseInfo info = new PurchaseInfo();

        // getPurchasePriceInfo already gives the price in currency units (e.g. 4.99).
        info.value = priceInfo.price;
        info.currency = priceInfo.currencyCode;
        info.transactionId = purchase.getOrderId();

        info.sku = sku;
        info.itemName = productDetails.getName();
        info.itemCategory = "iap_goods";

        // A purchase counts as one unit, so price and order_amount equal value; for example, 4.99
        // fills value, price and order_amount alike.
        info.price = info.value;
        info.quantity = 1;
        info.orderAmount = info.price;

        info.param1 = "";

        int totalPayCount = IAPServiceMgr.getTotalPayCount();
        // Only a total of exactly 1 marks the first payment, and the total also becomes pay_index;
        // for example, a total of 3 gives is_first_pay 0 and pay_index 3.
        info.isFirstPay = (totalPayCount == 1) ? 1 : 0;
        info.payIndex = totalPayCount;

        ToolsLogUtils.i(TAG, "trackPurchaseInfo PurchaseInfo=" + info);

        trackPurchaseInfoImpl(info);
    }

    /**
     * A subscription or non-consumable restored from the server's entitlements; price is in
     * currency units. Firebase only: a restore is no new revenue.
     */
    public static void trackItemRestored(Purchase purchase, double price, String currency) {
        // Uses the first product id and the order id, as trackPurchaseInfo does, but touches
        // neither Adjust nor the pay count.
        Bundle bundle = new Bundle();
        bundle.putString("sku", purchase.getProducts().get(0));
        bundle.putString("transaction_id", purchase.getOrderId());
        bundle.putDouble("price", price);
        bundle.putString("currency", currency);
        ToolsLogUtils.i(TAG, "trackItemRestored bundle=" + bundle);
        FirebaseAnalyticsMgr.trackBundleEvent("iap_item_restored", bundle);
    }

    /**
     * Takes the PurchaseInfo exactly as the caller built it; no field is filled or checked here,
     * and the Adjust rate scaling still applies.
     */
    public static void trackPurchaseInfoForUnity(PurchaseInfo info) {
        trackPurchaseInfoImpl(info);
    }

    private static void trackPurchaseInfoImpl(PurchaseInfo info) {

        trackAdjustPurchaseInfo(info);

        trackFirebasePurchaseInfo(info);
    }

    /**
     * Carries one purchase event. value, currency and transactionId feed both services, with value
     * scaled only for Adjust; the other fields go to Firebase only, and isFirstPay is an int 0 or
     * 1 for the bundle.
     */
    public static class PurchaseInfo {

        // track info
        public double value;
        public String currency;
        public String transactionId;

        // firebase info
        public String sku;
        public String itemName;
        public String itemCategory;

        public double price;
        public int quantity;
        public double orderAmount;

        public String param1;

        public int isFirstPay;
        public int payIndex;
    }


}
