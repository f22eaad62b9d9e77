package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.View;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public final class ShowNativeAdRunnable implements Runnable {

    public final NativeWaterfallAdItem owner;

    public ShowNativeAdRunnable(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A missing view turns the show into onShowFail. Only the main ad resets the return
        // flag, starts the countdown and reports onAdShow. Other items are only made visible.
        View view = NativeWaterfallAdItem.getNativeAdView(owner);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
            ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "show native!");

            NativeWaterfallAdItem.readIsDouble(owner);

            if (owner.isMainAd()) {
                NativeWaterfallAdItem.setIsReturnNative(owner, false);
                NativeWaterfallAdItem.startCountdownOf(owner);
                NativeWaterfallAdItem.getListener(owner).onAdShow(NativeWaterfallAdItem.getAdItem(owner));
            }
        }
        else {
            owner.onShowFail();
        }
    }
}
