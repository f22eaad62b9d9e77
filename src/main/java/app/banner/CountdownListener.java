/*
 * Handles countdown callbacks: when the countdown finishes, it stops the manager's countdown and
 * posts a banner refresh to the UI thread. Each tick only logs the time left.
 */
package app.banner;

import android.app.Activity;

import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * onFinish() -> refreshBanner()
 */
public final class CountdownListener implements GameTimerMgr.OnCountDownTickListener {

    @Override
    public final void onFinish() {
        BannerAdManager.stopCountdown();
        Activity activity = BannerAdManager.getActivity();
        // With no activity there is no UI thread to post to, so the refresh is skipped.
        if (activity == null) return;
        activity.runOnUiThread(new BannerRefreshTask());
    }

    @Override
    public final void onTick(final long _tick) {
        ToolsLogUtils.i("BannerAd", "startShowCountdownTimer tick leftTime=" + _tick);
    }
}
