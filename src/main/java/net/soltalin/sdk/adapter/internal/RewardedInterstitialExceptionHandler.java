package net.soltalin.sdk.adapter.internal;

import coroutines.CoroutineExceptionHandler;
import context.ContextElementBase;
import context.CoroutineContext;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import net.soltalin.sdk.adapter.SoltaLinAdapter;
import net.soltalin.sdk.adapter.RewardedInterstitialAdLoader;

public final class RewardedInterstitialExceptionHandler extends ContextElementBase implements CoroutineExceptionHandler {
   public final RewardedInterstitialAdLoader rewardedInterstitialAd;

   public RewardedInterstitialExceptionHandler(CoroutineExceptionHandler.Key key, RewardedInterstitialAdLoader rewardedInterstitialAd) {
      super(key);
      this.rewardedInterstitialAd = rewardedInterstitialAd;
   }

   @Override
   public final void handleException(CoroutineContext context, Throwable exception) {
      String message = exception.getMessage();
      SoltaLinAdapter.Companion.logDebug$soltalin_adapter_release("[RewardedInterstitial] Coroutine error: " + message);

      try {
         MediationAdLoadCallback callback = RewardedInterstitialAdLoader.getMediationCallback(this.rewardedInterstitialAd);
         String errorMessage = exception.getMessage();
         if (errorMessage == null) {
            errorMessage = "Unknown error";
         }

         callback.onFailure(new AdError(102, errorMessage, "net.soltalin.sdk.adapter"));
      } catch (Exception ignored) {
         ;
      }

   }
}
