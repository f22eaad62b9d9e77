/*
 * Stand-in for an Adjust event: token, optional revenue and deduplication id (see Adjust).
 */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    Double revenue;
    String currency;
    String deduplicationId;

    /**
     * Any token is accepted here; the Adjust SDK's event checks the token first.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }

    @Override
    public String toString() {
        return "AdjustEvent{token=" + eventToken + ", revenue=" + revenue + " " + currency
                + ", deduplicationId=" + deduplicationId + "}";
    }
}
