/*
 * Stand-in for the Privonia native-ad SDK's ad request (RTB native/video ads). This build has no
 * native-ad server, so every request ends in onNativeAdsFailedToLoad on the main thread.
 */
package jp.co.privonia.sdk.ads.nativead;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;

public class GNNativeAdRequest {
    private final String zoneId;
    private GNNativeAdRequestListener listener;

    public GNNativeAdRequest(Activity activity, String zoneId) {
        this.zoneId = zoneId;
    }

    public void setAdListener(GNNativeAdRequestListener listener) {
        this.listener = listener;
    }

    public void loadAds(Activity activity) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdsFailedToLoad(new GNSException(9001, "No native ad for zone " + zoneId));
                }
            }
        });
    }
}
