package jp.co.privonia.gnadsdk.mediation;

import android.content.Context;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.banner.GNAdSize;

/**
 * A network banner adapter that a GN banner loads by class name.
 */
public interface GNAdCustomEventBanner {
    /**
     * @param id    network app / space id
     * @param param network-specific parameter (slot or ad unit)
     */
    void requestBannerAd(Context context, GNAdCustomEventBannerListener listener, String id, String param, GNAdSize size, Bundle customEventInfo);

    void onPause();

    void onResume();

    void onDestroy();
}
