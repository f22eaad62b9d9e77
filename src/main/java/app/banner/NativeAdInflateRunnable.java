/*
 * Inflates the native banner layout for a loaded NativeAd, hides it and stores it on the
 * NativeBannerAd. It then posts NativeViewInitRunnable to the UI thread to fill and attach the
 * view.
 */
package app.banner;

import android.app.Activity;
import android.view.View;

import com.fenvotor.game.sdklibrary.tools.R;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class NativeAdInflateRunnable implements Runnable {
    public final NativeBannerAd manager;
    public final NativeAd nativeAd;

    public NativeAdInflateRunnable(NativeBannerAd manager, NativeAd nativeAd) {
        this.manager = manager;
        this.nativeAd = nativeAd;
    }

    @Override
    public final void run() {
        int layoutRes = R.layout.ad_native_banner_2;
        NativeBannerAd manager = this.manager;
        // The container is passed only as the layout parent with attachToRoot false, so the view
        // gets matching layout params but is not yet added to the container.
        NativeAdView adView = (NativeAdView) NativeBannerAd.getActivity(manager).getLayoutInflater()
                .inflate(layoutRes, NativeBannerAd.getContainer(manager), false);
        ToolsLogUtils.i("BannerAdNative", "initNativeAdView adView=" + adView);
        adView.setVisibility(View.GONE);
        NativeBannerAd.setAdView(manager, adView);

        Activity activity = NativeBannerAd.getActivity(manager);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new NativeViewInitRunnable(this, adView));
    }
}
