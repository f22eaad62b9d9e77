/*
 * Decides whether banners may show and, if they may, which item to show and for how long, then
 * restarts the manager's countdown. Banners show only when the manager is enabled, may show and is
 * set visible, no screen-out flag is set, and no full-screen, interstitial or reward ad is
 * showing. The current ready item keeps showing until its total display time reaches the manager's
 * show time. At that point it is destroyed and replaced by the nearest next item, or, if there is
 * none, its time wraps and it runs another cycle. When banners are hidden, every item is set GONE
 * and the countdown stops.
 */
package app.banner;

import android.view.View;

import util.Clock;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.WaterfallAdManager;

import fullscreen.InterstitialAdManager;
import fullscreen.RewardAdManager;

import java.util.List;

/**
 * 배너 비지블값을 업데이트한다.
 */
public final class BannerVisibilityUpdater implements Runnable {

    /**
     * 배너 표시 상태 업데이트
     */
    @Override
    public final void run() {
        ToolsLogUtils.i("BannerAd", "updateBannerVisible mBannerAdItemList=" + BannerAdManager.getBannerItems());
        boolean isVisible = false;
        // All four conditions must hold before the full-screen check below.
        if (BannerAdManager.isEnabled() && BannerAdManager.isCanShow() && BannerAdManager.isBannerVisible() && !AdmobAdMgr.IsScreenOutAds()) {
            isVisible = true;
        }
        // A full-screen, interstitial or reward ad showing hides banners even when the checks
        // above passed.
        if (WaterfallAdManager.isRealShowingAd() || InterstitialAdManager.isInterstitialShowing()
                || RewardAdManager.isRewardShowing()) {
            isVisible = false;
        }
        if (isVisible) {
            AdItem curShowAdItem = BannerAdManager.getReadyItem();
            AdItem nextShowAdItem = BannerAdManager.getNearestItem();
            if (curShowAdItem != null) {
                long totalShowTime = curShowAdItem.getTotalDisplayTime();
                // Example: a show time of 30000 and 12000 already shown gives 18000, so the item
                // stays visible and the countdown is set to 18050.
                long deltaTime = BannerAdManager.getShowTime() - totalShowTime; // 표시된 시간 설정값 - 이전에 표시된 배너시간
                ToolsLogUtils.i("BannerAd", "updateBannerVisible curShowAdItem=" + curShowAdItem);
                ToolsLogUtils.i("BannerAd", "updateBannerVisible totalShowTime=" + totalShowTime + ", deltaTime=" + deltaTime);
                if (deltaTime > 0) {
                    ToolsLogUtils.i("BannerAd", "updateBannerVisible curAd not maxShowTime");
                    // curAd not maxShowTime
                    curShowAdItem.setVisibility(View.VISIBLE);
                    // The extra 50 ms puts the next check just past the limit, so deltaTime is no
                    // longer positive then and the replacement branch runs.
                    BannerAdManager.startCountdownTimer(deltaTime + 50);
                } else {
                    // curAd maxShowTime
                    if (nextShowAdItem != null) {
                        ToolsLogUtils.i("BannerAd", "updateBannerVisible nextShowAdItem=" + nextShowAdItem);
                        ToolsLogUtils.i("BannerAd", "updateBannerVisible curAd maxShowTime has nextAd");

                        // remove cur ad
                        curShowAdItem.destroy();// 필요 없는 뷰를 삭제
                        // After its view is destroyed, the item is dropped from the manager's
                        // list.
                        BannerAdManager.getBannerItems().remove(curShowAdItem); // 이전 광고 제거

                        // show next ad
                        deltaTime = BannerAdManager.getShowTime() - nextShowAdItem.getTotalDisplayTime();
                        nextShowAdItem.setVisibility(View.VISIBLE);
                        BannerAdManager.startCountdownTimer(deltaTime + 50);
                    } else {
                        // show cur ad again
                        ToolsLogUtils.i("BannerAd", "updateBannerVisible curAd maxShowTime no nextAd");
                        long maxShowTime = BannerAdManager.getShowTime();
                        long curTime = Clock.now();
                        long newDisplayTime = curShowAdItem.displayTime;
                        if (curShowAdItem.lastDisplayTime > 0) {
                            newDisplayTime += Math.max(0, (curTime - curShowAdItem.lastDisplayTime));
                        }
                        // The empty loop subtracts the show time until the total is at most the
                        // show time. Example: with a show time of 30000, 65000 becomes 35000 and
                        // then 5000. A total of exactly 30000 stays 30000, which gives a delta of
                        // 0 and a 50 ms countdown.
                        for (; newDisplayTime > maxShowTime; newDisplayTime -= maxShowTime) ;
                        curShowAdItem.displayTime = newDisplayTime;
                        // Clearing lastDisplayTime makes getTotalDisplayTime return only the
                        // wrapped value.
                        curShowAdItem.lastDisplayTime = 0; // 표시 중이 아닌 것으로 변경
                        // Continuing the example, 30000 - 5000 gives 25000, so the countdown runs
                        // for 25050 ms.
                        deltaTime = BannerAdManager.getShowTime() - curShowAdItem.getTotalDisplayTime();
                        curShowAdItem.setVisibility(View.VISIBLE);
                        BannerAdManager.startCountdownTimer(deltaTime + 50);
                    }
                }
            } else {
                // There is no ready item, so the nearest item, if any, starts with its remaining
                // time.
                if (nextShowAdItem != null) {
                    // show next ad <no cur ad has next ad>
                    ToolsLogUtils.i("BannerAd", "updateBannerVisible no curAd has nextAd");
                    ToolsLogUtils.i("BannerAd", "updateBannerVisible nextShowAdItem=" + nextShowAdItem);
                    long deltaTime = BannerAdManager.getShowTime() - nextShowAdItem.getTotalDisplayTime();
                    nextShowAdItem.setVisibility(View.VISIBLE);
                    BannerAdManager.startCountdownTimer(deltaTime + 50);
                } else {
                    // no show ad <no cur ad has not next ad>
                    ToolsLogUtils.i("BannerAd", "updateBannerVisible no curAd not nextAd");
                }
            }
        } else {
            // The manager's list is cast to List<AdItem> without a check.
            for (final AdItem bannerAdItem : (List<AdItem>) BannerAdManager.getBannerItems()) {
                bannerAdItem.setVisibility(View.GONE);
            }
            // Once all items are hidden, the countdown is stopped so it cannot fire a refresh.
            BannerAdManager.stopCountdown();
        }
    }
}
