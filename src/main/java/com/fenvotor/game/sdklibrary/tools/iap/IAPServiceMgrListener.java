package com.fenvotor.game.sdklibrary.tools.iap;

public interface IAPServiceMgrListener {

    void onIAPSetupCompletedCallback(boolean success);

    void onPriceInitCallback();

    /**
     * Fired by PurchaseSyncTask once its count of synced purchases reaches the maximum.
     */
    void onProductsSyncCompletedCallback();

    // Sends the PurchaseCompleted Callback for productId to app, with whether the purchase succeeded.
    void onPurchaseCompletedCallback(String productId, boolean purchaseSucceed);

    void onPlayPassSkuUpdateCallback();

    String getUserId();
}
