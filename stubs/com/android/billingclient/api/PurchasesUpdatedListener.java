/*
 * Stand-in for Play Billing's PurchasesUpdatedListener (the Play Store is not on this machine):
 * hears how a purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
