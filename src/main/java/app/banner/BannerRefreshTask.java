package app.banner;

/**
 * 배너 표시 refreshBanner() 호출
 */
public final class BannerRefreshTask implements Runnable {

    @Override
    public final void run() {
        // This runs on the UI thread, posted by CountdownListener when the show countdown
        // finishes.
        BannerAdManager.refreshBanner();    // onFinish () -> refreshBanner()
    }
}
