/*
 * Drives a native ad item's countdown text from timer callbacks. Each tick shows the whole seconds
 * left and stores the remaining milliseconds on the item. Finishing hides the text and starts the
 * item's close timer with 0.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.View;
import android.widget.TextView;

import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;

public final class AdCountDownListener implements GameTimerMgr.OnCountDownTickListener {
    public final NativeWaterfallAdItem owner;

    public AdCountDownListener(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }
    @Override
    public final void onFinish() {
        TextView nativeCountdownText = NativeWaterfallAdItem.getNativeCountdownText(owner);

        if (nativeCountdownText != null) {
            nativeCountdownText.setVisibility(View.GONE);
        }

        NativeWaterfallAdItem.startShowCloseTimerOf(owner, 0);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        TextView nativeCountdownText = NativeWaterfallAdItem.getNativeCountdownText(owner);

        if (nativeCountdownText != null) {
            // Integer division truncates, so 4999 ms shows "4s" and anything under 1000 ms shows
            // "0s".
            nativeCountdownText.setText((millisUntilFinished / 1000) + "s");
        }

        NativeWaterfallAdItem.setLeftDisplayTime(owner, millisUntilFinished);
    }
}
