/*
 * Stand-in for Play Billing's product details. BillingClient builds one for each product the
 * caller queries; its price offer is present only when a test set a price for it.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final PricingPhase price;

    ProductDetails(String productId, String productType, PricingPhase price) {
        this.productId = productId;
        this.productType = productType;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Returns the product id, whereas Play Billing returns the product's own name.
     */
    public String getName() {
        return productId;
    }

    /** Subscriptions only: one base-plan offer when a price is known, else an empty list. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) {
            return null;
        }
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        if (price != null) {
            // The offer token is the product id plus a fixed suffix, not a token issued by the
            // store.
            offers.add(new SubscriptionOfferDetails(productId + ":base", price));
        }
        return offers;
    }

    /** One-time products only, when a price is known. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(productType) || price == null) {
            return null;
        }
        return new OneTimePurchaseOfferDetails(price);
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType
                + ", price=" + (price == null ? "none" : price.getFormattedPrice()) + "}";
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhase phase;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.phase = phase;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            // There is always exactly one phase, the price the test set; real offers can list
            // several, such as a trial followed by the full price.
            return new PricingPhases(Collections.singletonList(phase));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class PricingPhase {
        private final long priceMicros;
        private final String currencyCode;

        PricingPhase(long priceMicros, String currencyCode) {
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(priceMicros / 1_000_000d);
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }
    }
}
