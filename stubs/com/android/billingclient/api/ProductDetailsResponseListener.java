/*
 * Stand-in for Play Billing's ProductDetailsResponseListener (the Play Store is not on this
 * machine): hears the answer to a product query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
