/*
 * Handles uncaught failures in coroutines that load a rewarded interstitial ad. It logs the
 * exception message, reads the ad's mediation load callback and fails the load with an AdError of
 * code 102 and the adapter package as domain. Unlike the other handlers, it reads the callback
 * into a local before building the message. Any Exception from that read or from onFailure is
 * caught and dropped, so the handler does not throw one itself.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinRewardedInterstitialAd;

public final class RewardedInterstitialExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinRewardedInterstitialAd rewardedInterstitialAd;

   public RewardedInterstitialExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinRewardedInterstitialAd rewardedInterstitialAd) {
      super(key);
      this.rewardedInterstitialAd = rewardedInterstitialAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[RewardedInterstitial] Coroutine error: " + message);

      try {
         MediationAdLoadCallback callback = this.rewardedInterstitialAd.mediationCallback;
         String errorMessage = exception.getMessage();
         // Messageless exceptions are reported as "Unknown error".
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // If the callback read above was null, this call throws into the catch below.
         callback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
