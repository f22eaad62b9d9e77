/*
 * On creation it takes the player view held by GNSRewardVideoAd, detaches it from any earlier
 * parent and shows it as the whole screen; with no view it finishes at once. A static weak
 * reference to the latest instance lets closeGNSRewardVideoActivity finish it from outside without
 * keeping it alive.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Full-screen host of the RTB reward video player view.
 */
public class GNSRewardVideoActivity extends Activity {

    private static WeakReference<GNSRewardVideoActivity> sCurrent = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrent = new WeakReference<>(this);
        GNSRewardVideoPlayerView view = GNSRewardVideoAd.getGNSNativeVideoPlayerView();
        if (view == null) {
            finish();
            return;
        }
        // A view can have only one parent, and setContentView would fail while the old one holds
        // it.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setContentView(view);
    }

    public static void closeGNSRewardVideoActivity() {
        GNSRewardVideoActivity activity = sCurrent.get();
        if (activity != null) {
            activity.finish();
        }
    }
}
