package app.banner;

import util.Clock;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * 에드멥 배너 리퀘스트 관련 타이머
 */
public final class AdsRequestTimer implements Runnable {

    /**
     * 광고 요청 조건을 확인하여 조건이 맞지 않으면 타이머를 다시 걸고,
     * 조건이 맞으면 현재 설정 항목의 광고 타입에 따라 광고를 리퀘스트한다.
     */
    @Override
    public final void run() {
        long curTime = Clock.now();

        // getLastRetryTime is treated as the earliest time the next request is allowed. Before
        // that time, the timer is re-armed for the exact remainder.
        if (curTime < BannerAdManager.getLastRetryTime()) {  // 다음 요청 시간 전이면 남은 시간 후로 타이머 재설정
            ToolsLogUtils.i("BannerAd", "startAdsTimer curTime=" + curTime + ", mNextRequestTime=" + BannerAdManager.getLastRetryTime());
            BannerAdManager.startAdsTimer(BannerAdManager.getLastRetryTime() - curTime);
            return;
        }
        if (!FunctionMgr.isNetworkConnected()) {  // 네트워크 연결이 되지 않는 경우
            ToolsLogUtils.i("BannerAd", "startAdsTimer no network");
            // Each skipped check re-arms the timer, so polling goes on until a request can be
            // made.
            BannerAdManager.startAdsTimer(AdmobAdMgr.getNoNetworkDelayTime());
            return;
        }
        if (BannerAdManager.isAdsRequestPaused()) { // 리퀘스트 중지 시
            ToolsLogUtils.i("BannerAd", "startAdsTimer pauseRequestAd");
            BannerAdManager.startAdsTimer(5000);
            return;
        }
        if (!BannerAdManager.isEnabled()) { // 배너사용이 아닌 경우 타이머(5초)를 걸게
            ToolsLogUtils.i("BannerAd", "startAdsTimer not enabled");
            BannerAdManager.startAdsTimer(5000);
            return;
        }

        ToolsLogUtils.i("BannerAd", "requestAd");
        // This return does not re-arm the timer. The chain stops until something else starts it
        // again.
        if (BannerAdManager.getActivity() == null) return; //엑티비티 생성이 되지 않았면 리턴

        boolean acLoaded = BannerAdManager.isConfigLoaded();
        if (acLoaded && !BannerAdManager.isAdsRequestPaused() && BannerAdManager.isEnabled()) {
            // 설정 로드 완료 & 리퀘스트 중지가 아니면 & 배너사용이면
            AdType waType = AdType.Unknown;
            if (acLoaded) { // 설정 로드 완료 시
                int index = BannerAdManager.getCurrentIndex();

                // An index outside the configured entries leaves the type Unknown, so nothing is
                // requested and the timer is not re-armed.
                if (index >= BannerAdManager.getAdConfigCount() || index < 0) {
                } else {
                    WaterfallAdEntry entity = (WaterfallAdEntry) BannerAdManager.getAdConfigItems().get(index);
                    waType = entity.type;
                }
            }
            ToolsLogUtils.i("BannerAd", "requestAd waType=" + waType.toString());
            if (waType == AdType.Normal) {  // 일반광고 타입이면
                // The load path is chosen by the type of the configured entry at the current
                // index.
                BannerAdManager.requestNormalLoad();
            } else if (waType == AdType.Native) {   // 네이티브광고 타입이면
                BannerAdManager.requestNativeLoad();
            }
        }
    }
}
