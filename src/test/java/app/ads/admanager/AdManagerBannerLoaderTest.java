/*
 * Checks that AdManagerBannerLoader passes a load failure straight to its mediation callback. The
 * loader gets a null configuration and a callback that records failures and fails the test if
 * onSuccess is called. A network error LoadAdError without response info is fed to
 * onAdFailedToLoad, and exactly one failure, that same object, must arrive.
 */
package app.ads.admanager;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerBannerLoaderTest {

    @Test
    public void aLoadThatFailsBeforeAnyResponseReachesTheFailureCallback() {
        final List<AdError> failures = new ArrayList<>();
        AdManagerBannerLoader loader = new AdManagerBannerLoader(null,
                new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                    @Override
                    public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                        throw new AssertionError("loaded");
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        failures.add(adError);
                    }
                });

        // offline: the error carries no response info
        LoadAdError offline = new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error.", "com.google.android.gms.ads", null);
        loader.onAdFailedToLoad(offline);

        assertEquals(1, failures.size());
        // assertEquals uses equals, so the recorded error must equal the one handed to the loader.
        assertEquals(offline, failures.get(0));
    }
}
