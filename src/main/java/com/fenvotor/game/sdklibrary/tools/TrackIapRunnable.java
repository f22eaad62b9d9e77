package com.fenvotor.game.sdklibrary.tools;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Sends one Adjust purchase event with its revenue; the order id keeps Adjust from counting it
 * twice. AdjustMgr runs it on the UI thread.
 */
public final class TrackIapRunnable implements Runnable {
    private final String eventToken;
    private final double amount;
    private final String currency;
    private final String orderId;

    public TrackIapRunnable(String eventToken, double amount, String currency, String orderId) {
        this.eventToken = eventToken;
        this.amount = amount;
        this.currency = currency;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(amount, currency);
        event.setDeduplicationId(orderId);
        Adjust.trackEvent(event);
        ToolsLogUtils.i("AdjustMgr", "trackIAPEvent eventToken=" + eventToken + ", amount=" + amount
                + ", currency=" + currency + ", orderId=" + orderId);
    }
}
