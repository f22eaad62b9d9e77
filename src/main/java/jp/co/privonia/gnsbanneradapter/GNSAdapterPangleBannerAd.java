/*
 * Loads a Pangle banner for the GN ad mediation layer and reports the outcome through the listener
 * passed to requestBannerAd. requestBannerAd checks the app id, slot id and size, initializes the
 * Pangle SDK on this instance's first valid request, then calls loadBanner, which requests a
 * banner for the stored slot id. Each loaded banner gets the shared interaction listener attached
 * before its view is handed on, so later clicks and dismissals reach the mediation listener as
 * onAdClicked and onAdClosed. Every validation failure reports code 1; SDK and load errors pass
 * Pangle's own code through.
 */
package jp.co.privonia.gnsbanneradapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

import jp.co.privonia.gnadsdk.banner.GNAdSize;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBanner;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBannerListener;

public class GNSAdapterPangleBannerAd implements GNAdCustomEventBanner {

    private final String tag = "PangleBannerAdapter";

    private String appId;
    private String slotId;

    private GNAdCustomEventBannerListener listener;
    /**
     * Set only in the init success callback and held per instance, so each new adapter initializes
     * the SDK again on its first request, and a failed init leaves it false so the next request
     * retries init.
     */
    private boolean initialized = false;

    /**
     * Uses the listener field, which holds the listener from the most recent requestBannerAd call.
     */
    private final PAGBannerAdInteractionListener interactionListener = new PAGBannerAdInteractionCallback() {
        @Override
        public void onAdClicked() {
            listener.onAdClicked();
        }

        @Override
        public void onAdDismissed() {
            listener.onAdClosed();
        }

        // Show events are not forwarded to the mediation listener.
        @Override
        public void onAdShowFailed(@NonNull PAGErrorModel pagErrorModel) {
            super.onAdShowFailed(pagErrorModel);
        }

        @Override
        public void onAdShowed() {
            super.onAdShowed();
        }
    };


    private void loadBanner(Context context, int width, int height) {
        Log.d(tag, "w: " + width + " - h: " + height);
        // Width and height are passed unchanged, so the -1 and -2 values accepted by
        // requestBannerAd reach PAGBannerSize as they are.
        PAGBannerSize bannerSize = new PAGBannerSize(width, height);
        PAGBannerRequest request = new PAGBannerRequest(bannerSize);
        PAGBannerAd.loadAd(slotId, request, new PAGBannerAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                listener.onAdFailedToLoad(code);
            }

            @Override
            public void onAdLoaded(PAGBannerAd pagBannerAd) {
                pagBannerAd.setAdInteractionListener(interactionListener);
                listener.onAdLoaded(pagBannerAd.getBannerView());
            }

        });

    }
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(Context context, GNAdCustomEventBannerListener listener, String appId, String slotId, GNAdSize size, Bundle customEventInfo) {
        // Fields are set before validation, so a later loadBanner or interaction callback uses
        // this request's slot id and listener.
        this.appId = appId;
        this.slotId = slotId;
        this.listener = listener;

        Log.d(tag, "size: " + size);
        if (this.appId == null || "".equals(this.appId)) {
            Log.e(tag, "requestBannerAd : Mediation Parameter AppId is empty.");
            listener.onAdFailedToLoad(1);
            return;
        }

        if (this.slotId == null || "".equals(this.slotId)) {
            Log.e(tag, "requestBannerAd : Mediation Parameter AppId is empty.");
            listener.onAdFailedToLoad(1);
            return;
        }

        // 幅は0以上または-1、高さは0以上または-2のみ受け付ける
        if ((size.w >= 0) || (size.w == -1)) {
            if ((size.h >= 0) || (size.h == -2)) {
                if (!initialized) {
                    // The SDK is configured with this request's appId; requests after a successful
                    // init skip this and keep that configuration even if their appId differs.
                    PAGConfig config = new PAGConfig.Builder().appId(appId).debugLog(true).build();
                    PAGSdk.init(context, config, new PAGSdk.PAGInitCallback() {
                        @Override
                        public void success() {
                            Log.d(tag, "pangle init success: ");
                            initialized = true;
                            loadBanner(context, size.w, size.h);
                        }

                        @Override
                        public void fail(int code, String msg) {
                            Log.d(tag, "pangle init fail: " + code);
                            listener.onAdFailedToLoad(code);
                        }
                    });
                } else {
                    loadBanner(context, size.w, size.h);
                }
                // Returning here means the invalid-size failure below runs only when a size check
                // fails.
                return;
            }
        }
        Log.e(tag, "requestBannerAd : Invalid GNAdSize:" + size.w + "x" + size.h);
        listener.onAdFailedToLoad(1);
    }
    

    
}
