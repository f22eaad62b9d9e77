/*
 * Handles uncaught failures in coroutines that load a rewarded ad. It logs the exception message
 * and then reports the failure to that ad's mediation callback as an AdError with code 102 and the
 * adapter package as its domain. Any Exception thrown while reporting is swallowed, so failures in
 * the callback stay inside this handler.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinRewardedAd;

public final class RewardedExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinRewardedAd rewardedAd;

   public RewardedExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinRewardedAd rewardedAd) {
      super(key);
      this.rewardedAd = rewardedAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[Rewarded] Coroutine error: " + message);

      try {
         SoltaLinRewardedAd ad = this.rewardedAd;
         String errorMessage = exception.getMessage();
         // "Unknown error" replaces a missing message so the AdError is never built with null
         // text.
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // A null callback or an exception from onFailure is caught below.
         ad.mediationCallback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
