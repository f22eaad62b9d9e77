/*
 * Handles uncaught failures in coroutines that load a native ad. After logging the exception
 * message, it fails that ad's mediation load through its callback with an AdError of code 102 and
 * the adapter package as domain. Any Exception raised while reporting is caught and discarded, so
 * the handler does not throw one of its own.
 */
package net.soltalin.sdk.adapter.internal;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import com.google.android.gms.ads.AdError;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.SoltaLinNativeAd;

public final class NativeExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   public final SoltaLinNativeAd nativeAd;

   public NativeExceptionHandler(CoroutineExceptionHandler.Key key, SoltaLinNativeAd nativeAd) {
      super(key);
      this.nativeAd = nativeAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug("[Native] Coroutine error: " + message);

      try {
         SoltaLinNativeAd ad = this.nativeAd;
         String errorMessage = exception.getMessage();
         // The error message defaults to "Unknown error" when the exception supplies none.
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         // If the callback is null or onFailure throws, control passes to the catch below.
         ad.mediationCallback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
