/*
 * Stand-in for the Privonia native-ad SDK's video player listener.
 */
package jp.co.privonia.sdk.ads.nativead;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSNativeVideoPlayerListener {
    void onVideoPlayComplete(GNSNativeVideoPlayerView view);

    void onVideoStartPlaying(GNSNativeVideoPlayerView view);

    void onVideoClose(GNSNativeVideoPlayerView view);

    void onVideoReceiveSetting(GNSNativeVideoPlayerView view);

    void onVideoFailWithError(GNSNativeVideoPlayerView view, GNSException error);
}
