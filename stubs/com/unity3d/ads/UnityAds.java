/*
 * Stand-in for the Unity Ads SDK: initialize takes a game id; a placement loads once the SDK is
 * initialised (else INITIALIZE_FAILED, an empty placement INVALID_ARGUMENT); show puts a loaded
 * placement full-screen until the user closes it (COMPLETED). Callbacks on the main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import standin.StandInFullScreenAd;

public final class UnityAds {
    private static String sGameId;
    private static final Set<String> sLoaded = new HashSet<>();

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private UnityAds() {
    }

    public static String getVersion() {
        return "4.12.2";
    }

    /**
     * The game id takes effect at once here and nothing is reported back, while real Unity Ads
     * initializes asynchronously and reports the result to an initialization listener.
     */
    public static synchronized void initialize(Context context, String gameId) {
        if (gameId != null && !gameId.isEmpty()) {
            sGameId = gameId;
        }
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (sGameId == null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
                } else if (placementId == null || placementId.isEmpty()) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "placement id is empty");
                } else {
                    sLoaded.add(placementId);
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        if (!sLoaded.remove(placementId)) {
            StandInFullScreenAd.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement is not loaded");
                }
            });
            return;
        }
        StandInFullScreenAd.show(activity, "Unity Ads " + placementId, new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsShowStart(placementId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Completion is always COMPLETED in this stub, while real Unity Ads reports
                // SKIPPED when the user skips the ad.
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
