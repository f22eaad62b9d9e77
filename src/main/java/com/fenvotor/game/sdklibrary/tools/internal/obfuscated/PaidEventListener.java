package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Forwards revenue with the unit id captured at request time and the label from the latest
 * setVisibility call. It reads the NativeAd from the banner on each event, so it relies on
 * destroy detaching this listener before the ad field is cleared.
 */
public class PaidEventListener implements OnPaidEventListener {
    public final NativeAdLoadedListener nativeAdLoadedListener;

    public PaidEventListener( final NativeAdLoadedListener nativeAdLoadedListener) {
        this.nativeAdLoadedListener = nativeAdLoadedListener;
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        String adUnitId = this.nativeAdLoadedListener.adUnitId;
        ResponseInfo adResponseInfo = BannerAdNative.getNativeAd(this.nativeAdLoadedListener.adRequestTask.bannerAd).getResponseInfo();
        AdmobAdMgr.onMyPaidEvent(adValue, "native", "banner", adUnitId, adResponseInfo, this.nativeAdLoadedListener.adRequestTask.bannerAd.label, BannerAdNative.isUseAdManagerRequest(this.nativeAdLoadedListener.adRequestTask.bannerAd));
    }
}
