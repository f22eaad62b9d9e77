/*
 * Handles the close of the UMP consent form that AdmobConsentInfoUpdateListener opened. It reuses
 * that listener's generation, activity and ConsentInformation to drop closes from stale requests,
 * logs any form error, and then hands control to AdmobAdMgr.onConsentFormDone, where canRequestAds
 * decides whether ads start.
 */
package com.fenvotor.game.sdklibrary.tools;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/**
 * AdmobConsentFormDismissListener
 * Class: UMP 授权表单关闭后，继续检查并初始化广告 SDK
 */
public class AdmobConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    public final AdmobConsentInfoUpdateListener infoUpdateListener;

    public AdmobConsentFormDismissListener(AdmobConsentInfoUpdateListener updateListener) {
        this.infoUpdateListener = updateListener;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (!AdmobAdMgr.isConsentCurrent(infoUpdateListener.generation, infoUpdateListener.activity,
                                         infoUpdateListener.consentInfo)) {
            ToolsLogUtils.i("AdmobLibrary", "ignore stale UMP consent form callback");
            return;
        }
        // A form error is only logged; the flow continues, and the consent state alone decides.
        if (formError != null) {
            // Consent gathering failed.
            ToolsLogUtils.w("AdmobLibrary", String.format(
                    "UMP consent form dismissed with error, code=%s, message=%s",
                    formError.getErrorCode(),
                    formError.getMessage()));
        }
        AdmobAdMgr.onConsentFormDone(infoUpdateListener.consentInfo, infoUpdateListener.generation,
                                     infoUpdateListener.activity);
    }
}
