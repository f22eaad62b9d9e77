/*
 * Consumes every touch on the overlay mask by returning true and logs each one, so touch events
 * never reach the views underneath.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.view.MotionEvent;
import android.view.View;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public class MaskTouchBlocker implements View.OnTouchListener{
    private final MaskLayerSetup setup;

    public MaskTouchBlocker(MaskLayerSetup setup){
        this.setup = setup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ToolsLogUtils.i(InlineBannerAd.getTag(setup.inflater.owner), "mBaseMaskLayout touched");

        return true;
    }
}
