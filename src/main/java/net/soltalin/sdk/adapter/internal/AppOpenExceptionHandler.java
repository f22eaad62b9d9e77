/*
 * Handles uncaught failures in coroutines that load an app-open ad. It logs the exception message,
 * then reports the failure to that ad's mediation callback as an AdError with code 102 and the
 * adapter package as its domain. Any Exception thrown while building or delivering that report is
 * swallowed, so reporting cannot raise a second exception from the handler.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinAppOpenAd;

public final class AppOpenExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinAppOpenAd appOpenAd;

   public AppOpenExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinAppOpenAd appOpenAd) {
      super(key);
      this.appOpenAd = appOpenAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[AppOpen] Coroutine error: " + message);

      try {
         SoltaLinAppOpenAd ad = this.appOpenAd;
         String errorMessage = exception.getMessage();
         // A null message becomes "Unknown error" so the reported error always carries text.
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // A null callback or a throwing onFailure ends in the catch below.
         ad.mediationCallback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
