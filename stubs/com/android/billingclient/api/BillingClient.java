/*
 * Stand-in for Play Billing's BillingClient; the Play Store is not on this machine and is not
 * rebuilt. It connects at once, answers product queries from the small list below and answers
 * unpaid: a purchase flow ends as cancelled and a purchase query finds nothing, as the store
 * below says. Every answer comes on the main looper, as Play's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's side of a purchase: a flow's result (null when not bought) and the owned ones. */
    public static class Store {
        public Purchase buy(ProductDetails product, String offerToken) {
            return null;
        }

        public List<Purchase> owned(String productType) {
            return Collections.emptyList();
        }
    }

    /** The store this "device" reaches: unpaid. */
    public static Store store = new Store();

    /** The products on sale: id, offer token, first-phase price in micros and currency. */
    static final List<ProductDetails> PRODUCTS = List.of(
            subscription("premium_monthly", "premium-monthly-offer", 4_990_000L, "USD"),
            subscription("premium_yearly", "premium-yearly-offer", 39_990_000L, "USD"));

    private static ProductDetails subscription(String id, String offerToken, long micros, String currency) {
        return new ProductDetails(id, ProductType.SUBS, List.of(new ProductDetails.SubscriptionOfferDetails(
                offerToken, List.of(new ProductDetails.PricingPhase(micros, currency)))));
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails product : PRODUCTS) {
                if (product.getProductId().equals(wanted.productId) && ProductType.SUBS.equals(wanted.productType)) {
                    found.add(product);
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(), ready ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result();
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        main.post(() -> {
            Purchase bought = store.buy(item.productDetails, item.offerToken);
            if (bought == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(bought));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(result(),
                ready ? store.owned(params.productType) : Collections.emptyList()));
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
