/*
 * Keeps a listener, host activity and the native ad being played. load stores the ad and reports
 * failure code 9001 at once, on the calling thread, and only if a listener is set; with no
 * listener the call has no visible effect. remove detaches the view from whatever ViewGroup holds
 * it and drops the ad reference, so the same view can be attached again elsewhere.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.view.ViewGroup;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerListener;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

/**
 * Player view of an RTB reward video. The VAST video player is not part of this build, so a load
 * ends in onVideoFailWithError.
 */
public class GNSRewardVideoPlayerView extends GNSNativeVideoPlayerView {

    private GNSNativeVideoPlayerListener mListener;
    private Activity mActivity;
    private GNNativeAd mNativeAd;

    public GNSRewardVideoPlayerView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void setListener(GNSNativeVideoPlayerListener listener) {
        mListener = listener;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * The failure callback runs before load returns, so callers must set the listener first.
     */
    public void load(GNNativeAd nativeAd) {
        mNativeAd = nativeAd;
        if (mListener != null) {
            mListener.onVideoFailWithError(this, new GNSException(9001, "No video player for RTB reward video"));
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mNativeAd = null;
    }
}
