/*
 * Stand-in for the Play Billing client. There is no Play Store here, so it answers unpaid: no
 * owned purchases, and a started purchase flow ends as cancelled by the user. Product details
 * exist for every product the caller queries (prices only where a test set one). Only test code
 * adds a paid purchase (addTestPurchase, payNextPurchaseFlow) or makes the connection fail
 * (setTestSetupResponse). Results are delivered on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Object STORE_LOCK = new Object();
    /** Owned purchases per product type; only test code adds to them. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();
    private static final Map<String, ProductDetails.PricingPhase> sPrices = new HashMap<>();
    private static final Set<BillingClient> sConnected = new CopyOnWriteArraySet<>();
    private static int sSetupResponse = BillingResponseCode.OK;
    private static String sNextPaidToken;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchasesParams = params;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    /** The price the store shows for a product (tests only). */
    public static void setTestPrice(String productId, long priceMicros, String currencyCode) {
        synchronized (STORE_LOCK) {
            sPrices.put(productId, new ProductDetails.PricingPhase(priceMicros, currencyCode));
        }
    }

    /**
     * A paid purchase (tests only): it is owned from now on, and connected clients get it through
     * onPurchasesUpdated as if the user had just bought it.
     */
    public static void addTestPurchase(String productType, final Purchase purchase) {
        synchronized (STORE_LOCK) {
            List<Purchase> owned = sOwned.get(productType);
            if (owned == null) {
                owned = new ArrayList<>();
                sOwned.put(productType, owned);
            }
            owned.add(purchase);
        }
        for (final BillingClient client : sConnected) {
            client.mainHandler.post(() -> {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                client.purchasesUpdatedListener.onPurchasesUpdated(ok(), list);
            });
        }
    }

    /** The answer to connections from now on (tests only), e.g. BILLING_UNAVAILABLE. */
    public static void setTestSetupResponse(int responseCode) {
        sSetupResponse = responseCode;
    }

    /** The next purchase sheet ends paid (tests only): its product is bought with this token. */
    public static void payNextPurchaseFlow(String purchaseToken) {
        sNextPaidToken = purchaseToken;
    }

    /** Forgets every test price, purchase and answer (tests only). */
    public static void resetTestStore() {
        synchronized (STORE_LOCK) {
            sOwned.clear();
            sPrices.clear();
        }
        sSetupResponse = BillingResponseCode.OK;
        sNextPaidToken = null;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
    }

    public void startConnection(final BillingClientStateListener listener) {
        final int response = sSetupResponse;
        mainHandler.post(() -> {
            connected = response == BillingResponseCode.OK;
            if (connected) {
                sConnected.add(this);
            }
            listener.onBillingSetupFinished(new BillingResult(response, ""));
        });
    }

    public void endConnection() {
        connected = false;
        sConnected.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final boolean ready = connected;
        final List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            synchronized (STORE_LOCK) {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    details.add(new ProductDetails(product.productId, product.productType,
                            sPrices.get(product.productId)));
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(ready ? ok() : disconnected(), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final boolean ready = connected;
        final List<Purchase> purchases = ready ? owned(params.productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ready ? ok() : disconnected(), purchases));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params,
                                          final PurchaseHistoryResponseListener listener) {
        final boolean ready = connected;
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (ready) {
            for (Purchase purchase : owned(params.productType)) {
                records.add(new PurchaseHistoryRecord(purchase));
            }
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(ready ? ok() : disconnected(), records));
    }

    /** The purchase sheet opens; with no store behind it, the user leaves it unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        }
        String token = sNextPaidToken;
        if (token != null) {
            sNextPaidToken = null;
            ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
            try {
                addTestPurchase(product.getProductType(), new Purchase("{\"orderId\":\"GPA." + token
                        + "\",\"productIds\":[\"" + product.getProductId() + "\"],\"purchaseToken\":\"" + token
                        + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + ",\"acknowledged\":false}", ""));
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return ok();
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "The user left the purchase unpaid."), null));
        return ok();
    }

    private static List<Purchase> owned(String productType) {
        synchronized (STORE_LOCK) {
            List<Purchase> owned = sOwned.get(productType);
            return owned == null ? new ArrayList<>() : new ArrayList<>(owned);
        }
    }
}
