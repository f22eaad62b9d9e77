package com.fenvotor.game.sdklibrary.tools;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Sends one plain Adjust event; AdjustMgr runs it on the UI thread.
 */
public final class TrackEventRunnable implements Runnable {
    private final String eventToken;

    public TrackEventRunnable(String eventToken) {
        this.eventToken = eventToken;
    }

    @Override
    public void run() {
        Adjust.trackEvent(new AdjustEvent(eventToken));
        ToolsLogUtils.i("AdjustMgr", "trackEventAdjust eventToken=" + eventToken);
    }
}
