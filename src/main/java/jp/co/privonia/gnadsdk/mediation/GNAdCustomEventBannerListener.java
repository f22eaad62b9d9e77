/*
 * Callbacks a banner adapter makes: a loaded view or error code, then open, close, click,
 * leave-app.
 */
package jp.co.privonia.gnadsdk.mediation;

import android.view.View;

/**
 * Events from a network banner adapter.
 */
public interface GNAdCustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onAdLeftApplication();
}
