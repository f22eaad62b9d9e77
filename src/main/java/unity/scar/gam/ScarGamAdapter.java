/*
 * Creates Google Ad Manager-backed banner, interstitial and rewarded ads for the SCAR adapter
 * interface. One ScarAdapterCore, built from the ad unit config string, is shared by every ad this
 * adapter creates and by the ScarAdapterHandler stored in a. Each load method constructs its ad
 * object at once, then wraps the loadAd call in a Runnable passed to d_2.a. Interstitial and
 * rewarded ads are put into b under their placement id only after they report loaded. Banners are
 * never recorded.
 */
package unity.scar.gam;

import scarhandler.ScarAdapterHandler;

import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.IAdsErrorHandler;
import com.unity3d.scar.adapter.common.IScarAdapter;
import com.unity3d.scar.adapter.common.IScarBannerAdListenerWrapper;
import com.unity3d.scar.adapter.common.IScarInterstitialAdListenerWrapper;
import com.unity3d.scar.adapter.common.IScarRewardedAdListenerWrapper;
import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.scarads.IScarLoadListener;

import scarconfig.AdUnitConfig;
import scarmetadata.AdMetadata;
import scarcore.ScarAdapterCore;
import scarads.ScarBannerAd;
import scarads.ScarInterstitialAd;
import scarads.ScarRewardedAd;

public class ScarGamAdapter extends c_2 implements IScarAdapter {
    private ScarAdapterCore adCore;

    public ScarGamAdapter(IAdsErrorHandler iAdsErrorHandler, String str) {
        super(iAdsErrorHandler);
        // The core has to exist before the handler is built, because the handler takes it as its
        // argument.
        this.adCore = new ScarAdapterCore(new AdUnitConfig(str));
        this.a = new ScarAdapterHandler(this.adCore);
    }

    @Override
    public void loadBannerAd(Context context, RelativeLayout relativeLayout, AdMetadata adMetadata, int i, int i2, IScarBannerAdListenerWrapper iScarBannerAdListenerWrapper) {
        final ScarBannerAd scarBannerAd = new ScarBannerAd(context, relativeLayout, this.adCore, adMetadata, i, i2, this.d, iScarBannerAdListenerWrapper);
        d_2.a(new Runnable() {
            @Override
            public void run() {
                // A null listener is passed because a loaded banner is not recorded anywhere.
                scarBannerAd.loadAd(null);
            }
        });
    }

    @Override
    public void loadInterstitialAd(Context context, AdMetadata adMetadata, IScarInterstitialAdListenerWrapper iScarInterstitialAdListenerWrapper) {
        final ScarInterstitialAd scarInterstitialAd = new ScarInterstitialAd(context, this.adCore, adMetadata, this.d, iScarInterstitialAdListenerWrapper);
        // Captured so the inner listener can key the stored ad by its placement id.
        final AdMetadata adMetadata2 = adMetadata;
        d_2.a(new Runnable() {
            @Override
            public void run() {
                scarInterstitialAd.loadAd(new IScarLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        // Only a successful load records the ad; a failed load leaves b untouched
                        // for that placement.
                        ScarGamAdapter.this.b.put(adMetadata2.getPlacementId(), scarInterstitialAd);
                    }
                });
            }
        });
    }

    @Override
    public void loadRewardedAd(Context context, AdMetadata adMetadata, IScarRewardedAdListenerWrapper iScarRewardedAdListenerWrapper) {
        final ScarRewardedAd scarRewardedAd = new ScarRewardedAd(context, this.adCore, adMetadata, this.d, iScarRewardedAdListenerWrapper);
        final AdMetadata adMetadata2 = adMetadata;
        d_2.a(new Runnable() {
            @Override
            public void run() {
                scarRewardedAd.loadAd(new IScarLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        // Mirrors the interstitial path: the rewarded ad enters b only after it
                        // reports loaded.
                        ScarGamAdapter.this.b.put(adMetadata2.getPlacementId(), scarRewardedAd);
                    }
                });
            }
        });
    }
}
