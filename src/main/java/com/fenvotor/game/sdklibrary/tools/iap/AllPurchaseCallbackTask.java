/*
 * Tells the registered listener, if any, that a purchase finished without success, passing the
 * fixed id "All_Purchase" in place of a product id.
 */
package com.fenvotor.game.sdklibrary.tools.iap;

class AllPurchaseCallbackTask implements Runnable {

    @Override
    public void run() {

        ////// send Check Purchase Completed Callback ///////
        IAPServiceMgrListener listener = IAPServiceMgr.getListener();
        if (listener != null) {
            listener.onPurchaseCompletedCallback("All_Purchase", false);
        }
    }
}
