/*
 * Stand-in for Play Billing's BillingResult (the Play Store is not on this machine): a response
 * code.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
