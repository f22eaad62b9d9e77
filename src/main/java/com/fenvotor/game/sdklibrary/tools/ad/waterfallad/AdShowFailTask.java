/*
 * Runnable that passes a stored show error and the ad item to the full-screen ad's listener,
 * finding the ad through the dispatcher's owner chain only when run.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.google.android.gms.ads.AdError;

public final class AdShowFailTask implements Runnable {
  public AdShowFailTask(AdEventDispatcher parent, AdError error1){
    this.parent = parent;
    this.error = error1;
  }

  @Override
  public final void run() {
    FullAdItem fullAd = this.parent.owner.outer.fullAdItem;
    FullAdItem.getAdListener(fullAd).onAdShowFail(error, FullAdItem.getAdItem(fullAd));
  }

  public final AdEventDispatcher parent;
  public final AdError error;
}
