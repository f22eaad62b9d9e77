/*
 * Video lifecycle callback for a native waterfall ad that logs each event (start, play, pause,
 * mute, end) under the owning ad's log tag and then calls the base implementation.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.VideoController;

public final class VideoStateListener extends VideoController.VideoLifecycleCallbacks{
  public final NativeWaterfallAdItem owner;

  public VideoStateListener(NativeWaterfallAdItem owner){
    this.owner = owner;
  }

  @Override
  public final void onVideoEnd() {
    // End of playback is only logged; nothing here shows the close button or notifies the ad
    // listener.
    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.owner), "Video status: Video playback has ended.");
    super.onVideoEnd();
  }

  @Override
  public final void onVideoMute(boolean b) {
    // b is the mute state that the video controller reports, and it is logged as received.
    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.owner), "Video status: onVideoMute b=" + b);
    super.onVideoMute(b);
  }

  @Override
  public final void onVideoPause() {
    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.owner), "Video status: onVideoPause");
    super.onVideoPause();
  }

  @Override
  public final void onVideoPlay() {
    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.owner), "Video status: onVideoPlay");
    super.onVideoPlay();
  }

  @Override
  public final void  onVideoStart() {
    ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.owner), "Video status: onVideoStart");
    super.onVideoStart();
  }
}
