/*
 * Checks a fixed chain of gates for one banner request that BannerAdMgr.scheduleAdsRequest posts
 * to the UI thread. The captured config callback must still be current, the global next-request
 * time must have passed, the network must be up, requests must not be paused, and banners must be
 * enabled. A stale callback simply ends the task. Any later failing gate reschedules through
 * BannerAdMgr. Only when every gate passes does BannerAdMgr.requestAd run.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

import java.util.Date;

public class AdsRequestTask  implements Runnable {
  public final AdCallbackHolder.AdCallback callback;

  public AdsRequestTask(AdCallbackHolder.AdCallback callback) {
    this.callback = callback;
  }

  public void run() {
    // A task captured under an older config revision ends without rescheduling, so it cannot start
    // a request for the new list.
    if (!BannerAdMgr.getConfigState().isCurrentConfig(callback)) return;

      // 1.时间的比较
      Date curDate = new Date();
      long curTime = curDate.getTime();
      if (curTime < BannerAdMgr.getNextRequestTime()) {
        ToolsLogUtils.i("BannerAd", "startAdsTimer curTime=" + curTime
            + ", mNextRequestTime=" + BannerAdMgr.getNextRequestTime());
        // Waits out exactly the remaining gap, for example next=10000 and cur=7000 reschedules
        // after 3000 ms.
        BannerAdMgr.scheduleAdsRequest(BannerAdMgr.getNextRequestTime() - curTime);
      } else if (!FunctionMgr.isNetworkConnected()) {  // 2.网络链接判断
        ToolsLogUtils.i("BannerAd", "startAdsTimer no network");
        long tryConnectDelayMS = AdmobAdMgr.getNoNetworkDelayTime();
        BannerAdMgr.scheduleAdsRequest(tryConnectDelayMS);
      } else if (BannerAdMgr.isPauseRequested()) { // 3.广告请求的暂停
        ToolsLogUtils.i("BannerAd", "startAdsTimer pauseRequestAd");
        BannerAdMgr.scheduleAdsRequest(5000);
      } else if (!BannerAdMgr.isEnabled()) { // 4.广告是否显示打开
        ToolsLogUtils.i("BannerAd", "startAdsTimer not enabled");
        BannerAdMgr.scheduleAdsRequest(5000);
      } else {
        BannerAdMgr.requestAd();
      }
    }
}
