/*
 * Reports a failed IAP setup to the listener, if one is registered, then resets the started flag
 * to false; the flag is reset even when no listener is set.
 */
package com.fenvotor.game.sdklibrary.tools.iap;

class SetupFailedTask implements Runnable {

    @Override
    public void run() {

        ////// Send SetupFinished Callback To App ///////
        IAPServiceMgrListener listener = IAPServiceMgr.getListener();
        if (listener != null) {
            listener.onIAPSetupCompletedCallback(false);
        }

        // reset flag
        IAPServiceMgr.setIsStarted(false);
    }
}
