/*
 * Stand-in for the Privonia native-ad SDK's video player view: a plain layout.
 */
package jp.co.privonia.sdk.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class GNSNativeVideoPlayerView extends FrameLayout {
    public GNSNativeVideoPlayerView(Context context) {
        super(context);
    }
}
