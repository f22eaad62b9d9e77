/*
 * Runnable that makes a native waterfall ad's close button and its background visible, then sets
 * the ad's return-native flag to true, logging each step. Any exception is printed and passed to
 * the error logger instead of escaping the task.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.View;
import android.widget.ImageView;

import com.fenvotor.game.sdklibrary.tools.ErrorLogger;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public final class ShowCloseButtonTask implements Runnable {
  public ShowCloseButtonTask(NativeWaterfallAdItem adItem) {
    this.adItem = adItem;
  }

  @Override
  public final void run() {
    try {
      ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.adItem), "startShowCloseTimer show close button");
      View returnButton = NativeWaterfallAdItem.getNativeReturnButton(this.adItem);
      ImageView returnButtonBg = NativeWaterfallAdItem.getNativeReturnButtonBg(this.adItem);
      ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(this.adItem), "startShowCloseTimer show close button nativeReturnButtonBg=" + returnButtonBg);
      // Either view may be null, so each is checked on its own; a missing button does not stop the
      // background from showing.
      if (returnButton != null){
        returnButton.setVisibility(View.VISIBLE);
      }
      if (returnButtonBg != null){
        returnButtonBg.setVisibility(View.VISIBLE);
      }
      // Set only after both visibility calls, so an exception thrown before this line leaves the
      // flag unchanged.
      NativeWaterfallAdItem.setIsReturnNative(this.adItem, true);
    } catch (Exception e) {
      e.printStackTrace();
      String logTag = NativeWaterfallAdItem.getLogTag(this.adItem);
      ErrorLogger.log(e, new StringBuilder("startShowCloseTimer exec ex="), logTag);
    }

  }

  public final NativeWaterfallAdItem adItem;
}
