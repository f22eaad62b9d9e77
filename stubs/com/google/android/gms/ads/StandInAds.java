/*
 * Stand-in for Google Mobile Ads: the load and show steps its ad classes share. Every step runs
 * on the main looper. A request with a non-empty ad unit id fills; an empty one gets no fill.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

public final class StandInAds {
    /** Tests set this: the next that many loads fail with no fill. */
    public static int failNextLoads;
    /** Value of each paid event, in micros of USD. */
    public static long paidValueMicros = 1000;

    static final String DOMAIN = "com.google.android.gms.ads";
    private static final String AD_SOURCE = "Stand-in";
    private static final int PRECISION_ESTIMATED = 1;

    private StandInAds() {
    }

    public interface LoadResult {
        void onLoaded(ResponseInfo responseInfo);

        void onFailed(LoadAdError error);
    }

    public static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    public static void load(final String adUnitId, final LoadResult result) {
        final long start = SystemClock.elapsedRealtime();
        final boolean fail;
        synchronized (StandInAds.class) {
            fail = failNextLoads > 0;
            if (fail) {
                failNextLoads--;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                String responseId = UUID.randomUUID().toString();
                if (fail || adUnitId == null || adUnitId.isEmpty()) {
                    result.onFailed(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", DOMAIN,
                            new ResponseInfo(responseId, null)));
                } else {
                    long latency = SystemClock.elapsedRealtime() - start;
                    result.onLoaded(new ResponseInfo(responseId, new AdapterResponseInfo(AD_SOURCE, latency)));
                }
            }
        });
    }

    public static void paidEvent(OnPaidEventListener listener) {
        if (listener != null) {
            listener.onPaidEvent(new AdValue(PRECISION_ESTIMATED, "USD", paidValueMicros));
        }
    }

    /**
     * Shows a full-screen ad once: showed, impression, paid event, reward (if any), dismissed.
     * A second show, or a show without an activity, fails to show.
     */
    public static void show(final Activity activity, final boolean alreadyShown,
                            final FullScreenContentCallback callback, final OnPaidEventListener paidListener,
                            final Runnable reward) {
        post(new Runnable() {
            @Override
            public void run() {
                if (alreadyShown || activity == null) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                                alreadyShown ? "The ad has already been shown." : "No activity to show the ad.", DOMAIN));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                paidEvent(paidListener);
                if (reward != null) {
                    reward.run();
                }
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
