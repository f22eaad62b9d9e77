/*
 * Handles uncaught failures in coroutines that load an interstitial ad. It logs the exception
 * message and then fails the interstitial's pending mediation load with an AdError carrying code
 * 102 and the adapter package as domain. An Exception thrown during that step is ignored, so a
 * broken or missing callback does not turn into a second exception here.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinInterstitialAd;

public final class InterstitialExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinInterstitialAd interstitialAd;

   public InterstitialExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinInterstitialAd interstitialAd) {
      super(key);
      this.interstitialAd = interstitialAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[Interstitial] Coroutine error: " + message);

      try {
         SoltaLinInterstitialAd ad = this.interstitialAd;
         String errorMessage = exception.getMessage();
         // Falls back to "Unknown error" when the exception has no message.
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // Reaching a null callback throws, and that exception lands in the empty catch.
         ad.mediationCallback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
