/*
 * Connects Google Ad Manager to the base ad adapter. createAd maps each requested ad format to a
 * banner, interstitial or rewarded ad object, getVersion reports the Mobile Ads SDK version, and
 * initialize starts that SDK. isGAMPresent treats GAM as usable only when the app declares an
 * application id in its manifest meta-data and the SDK classes can be loaded.
 */
package bidmachine.gam;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam.C_2;
import io.bidmachine.ads.networks.gam.j_2;
import io.bidmachine.ads.networks.gam.t_2;

import adsversion.AdapterVersion;
import adsnetwork.BaseAdapter;

public class BidMachineGamAdapter extends BaseAdapter {
    public BidMachineGamAdapter() {
        super(21, new AdapterVersion(23, 0, 0));
    }

    /**
     * Any throwable while reading the field reports false, including the NoClassDefFoundError
     * thrown when the GAM SDK classes are absent.
     */
    private boolean hasGamSdk() {
        try {
            // Reading a field of AdManagerAdView checks that the GAM SDK classes are available.
            int i = AdManagerAdView.a;
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    private boolean hasAppId(Context context) {
        try {
            // Flag 128 is PackageManager.GET_META_DATA; without it the returned ApplicationInfo
            // carries no meta-data bundle, so the id could never be found.
            BaseBundle baseBundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (baseBundle == null) {
                return false;
            }
            // A missing key and an empty value both count as no app id.
            return !TextUtils.isEmpty(baseBundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public C_2 createAd(j_2 networkParams, AdsFormat adsFormat, t_2 requestParams) {
        // Banner and Banner_320x50 both get the 320x50 BANNER size. Any format not listed returns
        // null, so callers must handle a missing ad.
        switch (adsFormat) {
            case Banner:
            case Banner_320x50:
                return new GamBannerAd(networkParams, adsFormat, requestParams, AdSize.BANNER);
            case Banner_728x90:
                return new GamBannerAd(networkParams, adsFormat, requestParams, AdSize.LEADERBOARD);
            case Banner_300x250:
                return new GamBannerAd(networkParams, adsFormat, requestParams, AdSize.MEDIUM_RECTANGLE);
            case Interstitial:
            case InterstitialStatic:
            case InterstitialVideo:
                return new GamInterstitialAd(networkParams, adsFormat, requestParams);
            case Rewarded:
            case RewardedStatic:
            case RewardedVideo:
                return new GamRewardedAd(networkParams, adsFormat, requestParams);
            default:
                return null;
        }
    }

    @Override
    public AdapterVersion getVersion() {
        VersionInfo versionInfo = MobileAds.getVersion();
        return new AdapterVersion(versionInfo.getMajorVersion(), versionInfo.getMinorVersion(), versionInfo.getMicroVersion());
    }

    @Override
    public void initialize(Context context) {
        MobileAds.initialize(context);
    }

    @Override
    public boolean isGAMPresent(Context context) {
        // The && short-circuits, so the SDK class probe runs only when an app id is present.
        return hasAppId(context) && hasGamSdk();
    }
}
