/*
 * Stand-in for Play Billing's BillingClientStateListener (the Play Store is not on this machine):
 * hears the end of a connection's setup and a lost connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
