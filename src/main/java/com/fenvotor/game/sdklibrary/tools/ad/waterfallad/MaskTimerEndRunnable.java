package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.View;
import android.widget.Button;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * Runs on the UI thread when the mask time is over and hides the mask button, so taps reach the
 * ad from then on and early taps never count as clicks.
 */
public final class MaskTimerEndRunnable implements Runnable {
    public final NativeWaterfallAdItem owner;

    public MaskTimerEndRunnable(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Button maskButton = NativeWaterfallAdItem.getMaskButton(owner);
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "startMaskTimer hide mask button=" + maskButton);
        if (maskButton != null) {
            maskButton.setVisibility(View.GONE);
        }
    }
}
