/*
 * Touch listener that logs each touch and returns true, marking every touch as handled so it is
 * not passed on.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.MotionEvent;
import android.view.View;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public final class MaskTouchListener implements View.OnTouchListener {
    public final NativeWaterfallAdItem owner;

    public MaskTouchListener(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "mBaseMaskLayout touched");
        // True for every action, the first down included.
        return true;
    }
}
