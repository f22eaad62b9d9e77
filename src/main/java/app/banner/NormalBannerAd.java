/*
 * Standard banner item. configure stores the activity, container, layout, unit id and priority and
 * marks the item Normal, and requestAd then posts a BannerLoadTask that builds and loads the
 * AdView. setVisibility starts and stops display timing: it adds the span since lastDisplayTime to
 * displayTime, then restarts or clears lastDisplayTime. When the item becomes visible, it also
 * resumes the view and notifies the manager. destroy detaches and destroys the view.
 * Package-private accessors let the load task and listeners read and update the view and request
 * state.
 */
package app.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import util.Clock;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 일반 형태 어드밴드 광고 배너를 관리한다.
 */
public final class NormalBannerAd extends AdItem {  // 전체 광고 - 정보

    public NormalBannerAd() {
        logTag = "BannerAdNormal";
        adView = null;
        adHeight = 0;
        container = null;
        layoutParams = null;
        statusText = "";
    }

    /**
     * 해당 배너 사용에 대하여 설정하다.
     *
     * @param _activity      관리할 어드밴드 설치한 Activity
     * @param _index         어드밴드 인덱스(Index)
     * @param _priority      어드밴드 우선순위
     * @param _adUnitId      어드밴드 아이디
     * @param _container     어드밴드 정시할 컨테이너
     * @param _layoutParams  어드밴드에 적용할 레이아웃 설정
     * @param _trackListener 배너광고에서 발생하는 이벤트를 수신할 리스너 지정
     */
    public final void configure(final Activity _activity,
                                final int _index,
                                final float _priority,
                                final String _adUnitId,
                                final FrameLayout _container,
                                final FrameLayout.LayoutParams _layoutParams,
                                final AdmobBannerAdTrackListener _trackListener) {

        activity = _activity;
        index = _index;
        priority = _priority;
        adUnitId = _adUnitId;
        container = _container;
        layoutParams = _layoutParams;
        // The track listener is static, so each configure call replaces it for every
        // NormalBannerAd.
        trackListener = _trackListener;
        type = AdType.Normal;
        // currentAd points back at this item until destroy clears it.
        currentAd = this;
    }

    /**
     * 어드밴드 사용한 높이를 반환
     *
     * @return 어드밴드 사용한 높이 (픽셀 단위)
     */
    public final float getBannerHeight() {
        AdSize curSize = BannerAdManager.getSize();
        // The pixel height depends on the activity's screen density, so configure must run first.
        ToolsLogUtils.i("BannerAdNormal", "getBannerHeight height= " + curSize.getHeightInPixels(activity));
        return (float) curSize.getHeightInPixels(activity);
    }

    @Override
    public final void destroy() {
        // currentAd is cleared even when no view exists.
        currentAd = null;
        if (adView == null) return;
        // The paid-event listener is detached before the view is removed and destroyed.
        adView.setOnPaidEventListener(null);
        container.removeView(adView);
        adView.destroy();
        adView = null;
        container = null;
        layoutParams = null;
    }

    @Override
    public final void setVisibility(final int _visibility) {

        ToolsLogUtils.i("BannerAdNormal", "setVisibility " + (_visibility == View.VISIBLE));
        statusText = "";
        // Returns early when the item is not loaded, has no view, or already has the requested
        // visibility. Repeated calls therefore neither count time twice nor repeat the show
        // callbacks.
        if (!loaded || adView == null || adView.getVisibility() == _visibility) return;
        final long curTime = Clock.now();
        ToolsLogUtils.d("BannerAdNormal", "setVisibility curTime=" + curTime);

        // Example: displayTime 4000 with lastDisplayTime 2000 ms ago becomes 6000. lastDisplayTime
        // is then reset to now or to 0.
        if (lastDisplayTime > 0) {
            displayTime += Math.max(0, (curTime - lastDisplayTime));
            ToolsLogUtils.d("BannerAdNormal", "setVisibility mLastDisplayTime=" + lastDisplayTime + ", mDisplayTime=" + displayTime);
        }

        if (_visibility == View.VISIBLE) {
            // Because same-state calls return early above, the timer restarts only on a real
            // change to visible.
            lastDisplayTime = curTime;
        } else {
            lastDisplayTime = 0;
        }
        ToolsLogUtils.d("BannerAdNormal", "setVisibility mLastDisplayTime=" + lastDisplayTime);

        adView.setVisibility(_visibility);

        if (_visibility == View.VISIBLE) {
            // The view is resumed when shown and paused when hidden.
            adView.resume();
            pendingDisplay = false;
            AdmobAdMgr.onBannerShowCallback();
            ToolsLogUtils.d("BannerAdNormal", "setVisibility adItem.mLastDisplayTime=" + currentAd.lastDisplayTime);
            FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Show_Success");
            BannerAdManager.onBannerItemShow(currentAd);    // 표시된 배너 타이머 등록
        } else {
            adView.pause();
        }
    }


    /**
     * 광고를 요청한다.
     *
     */
    public final void requestAd() {
        // The activity is null until configure runs, so requests before that do nothing.
        if (activity == null) return;
        ToolsLogUtils.i("BannerAdNormal", "requestAd");
        postAdRequest();
    }

    /**
     * 어드밴드 리퀘스트 한다.
     *
     */
    private void postAdRequest() {
        if (activity == null) return;
        activity.runOnUiThread(new BannerLoadTask(this));
    }

    /**
     * 광고 사용에 따른 레이아웃 인포(LayoutParams)
     *
     * @param _adSize 사용할 어드밴드 사이즈
     *
     * @return 광고 표시에 정보
     */
    FrameLayout.LayoutParams layoutParamsFor(final AdSize _adSize) {
        ToolsLogUtils.i("BannerAdNormal", "getLayoutInfo adSize= " + _adSize);

        // Width and height come from the ad size converted to pixels for this activity, and the
        // view is anchored bottom-centre in the frame.
        FrameLayout.LayoutParams lp =new FrameLayout.LayoutParams(_adSize.getWidthInPixels(activity),_adSize.getHeightInPixels(activity));
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    AdItem getCurrentAd() {
        return currentAd;
    }

    Activity getActivity() {
        return activity;
    }

    float getAdHeight() {
        return adHeight;
    }

    FrameLayout getContainer() {
        return container;
    }

    long getRequestTime() {
        return requestTime;
    }

    String getStatusText() {
        return statusText;
    }

    AdView getAdView() {
        return adView;
    }

    void setAdHeight(final float _adHeight) {
        adHeight = _adHeight;
    }

    void setRequestTime(final long _requestTime) {
        requestTime = _requestTime;
    }

    void setAdView(final AdView _adView) {
        adView = _adView;
    }

    static AdmobBannerAdTrackListener getTrackListener() {
        return trackListener;
    }

    private final String logTag;  // 로그 살펴볼 태그 지정
    private Activity activity;  // 어드밴드 사용할 액티비티
    private AdView adView;  // 어드밴드 뷰
    private float adHeight;  // 어드밴드 높이
    private FrameLayout container;  // 어드밴드 뷰를 담을 컨테이너
    private FrameLayout.LayoutParams layoutParams;
    private String statusText;

    private AdItem currentAd = null;
    /**
     * Stays 0 until the load task records a request.
     */
    private long requestTime = 0;
    private static AdmobBannerAdTrackListener trackListener;
}
