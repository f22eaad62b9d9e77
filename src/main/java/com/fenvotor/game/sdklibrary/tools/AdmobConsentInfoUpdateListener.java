/*
 * Runs when the UMP consent info update succeeds. If the request is still current, it asks UMP to
 * load and show the consent form only when one is required, and passes itself to the dismiss
 * listener so that the same request data is checked again.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 *  AdmobConsentInfoUpdateListener
 *  Class: UMP 授权信息更新成功后，按需加载并显示授权表单
 */
public class AdmobConsentInfoUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {

    /**
     * Request token, activity and ConsentInformation captured by requestUmpConsent for the
     * staleness checks.
     */
    public final long generation;
    public final Activity activity;
    public final ConsentInformation consentInfo;

    public AdmobConsentInfoUpdateListener(long generation, Activity activity, ConsentInformation consentInfo) {
        this.generation = generation;
        this.activity = activity;
        this.consentInfo = consentInfo;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        if (!AdmobAdMgr.isConsentCurrent(generation, activity, consentInfo)) {
            ToolsLogUtils.i("AdmobLibrary", "ignore stale UMP consent success callback");
            return;
        }
        // The consent information state was updated.
        // You are now ready to check if a form is available.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity, new AdmobConsentFormDismissListener(this));

    }
}
