/*
 * Runnable that tells the full-screen ad's listener the ad was shown, looking up the ad through
 * the dispatcher chain at run time.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class AdShowTask implements Runnable {
  public final AdEventDispatcher parent;

  public AdShowTask(AdEventDispatcher parent){
    this.parent = parent;
  }

  @Override
  public final void run() {
    FullAdItem fullAd = this.parent.owner.outer.fullAdItem;
    FullAdItem.getAdListener(fullAd).onAdShow(FullAdItem.getAdItem(fullAd));
  }
}
