/*
 * Runs the bookkeeping for one purchase. It marks the product as bought in the shared purchase
 * map, raises the pay count, tracks the purchase to analytics and tells the listener it succeeded.
 * It then counts the purchase toward the products-sync total.
 */
package com.fenvotor.game.sdklibrary.tools.iap;

import com.android.billingclient.api.Purchase;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

class PurchaseSyncTask implements Runnable {

    // Marks the purchase as processed, tracks it and sends a purchase completed signal to app.

    private final String productId;
    private final Purchase purchase;

    public PurchaseSyncTask(Purchase purchase, String productId) {
        this.productId = productId;
        this.purchase = purchase;
    }

    @Override
    public void run() {

        IAPServiceMgr.getSkuPurchaseMap().put(productId, true);

        // Must come before tracking, because trackPurchaseInfo reads getTotalPayCount for
        // pay_index and is_first_pay, so the count has to include this purchase already.
        IAPServiceMgr.bumpTotalPayCount();

        //Note：put this code before listener.onPurchaseCompletedCallback
        IAPTrackMgr.trackPurchaseInfo(purchase);

        IAPServiceMgrListener listener = IAPServiceMgr.getListener();
        if (listener != null) {
            listener.onPurchaseCompletedCallback(productId, true);
        }

        ToolsLogUtils.d("IAPServiceMgr", "handlePurchaseListSync Completed !");

        // Counts finished tasks until getMaxPurchaseSynCount is reached; with a max of 3, the
        // third task sets the flag and fires onProductsSyncCompletedCallback. Once the flag is
        // true, later tasks skip this block, so the callback fires once.
        if (!IAPServiceMgr.isPurchaseSyncing()) {
            int curCount = IAPServiceMgr.getCurPurchaseSynCount() + 1;
            IAPServiceMgr.setCurPurchaseSynCount(curCount);
            if (curCount >= IAPServiceMgr.getMaxPurchaseSynCount()) {
                IAPServiceMgr.setPurchaseSyncing(true);
                IAPServiceMgrListener listener2 = IAPServiceMgr.getListener();
                if (listener2 != null) {
                    listener2.onProductsSyncCompletedCallback();
                }
            }
        }
    }
}
