/*
 * Handles uncaught failures in coroutines that load a banner ad. The exception message is logged
 * and then passed to that banner's mediation callback as an AdError with code 102 and the adapter
 * package as its domain. Any Exception raised during that report is caught and dropped, so the
 * handler does not throw one itself.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinBannerAd;

public final class BannerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinBannerAd bannerAd;

   public BannerExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinBannerAd bannerAd) {
      super(key);
      this.bannerAd = bannerAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[Banner] Coroutine error: " + message);

      try {
         SoltaLinBannerAd ad = this.bannerAd;
         String errorMessage = exception.getMessage();
         // Exceptions without a message are reported as "Unknown error".
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // A null callback or a failing onFailure is absorbed by the catch below.
         ad.mediationCallback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
