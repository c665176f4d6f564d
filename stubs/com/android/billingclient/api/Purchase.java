/*
 * Stand-in for Play Billing's Purchase (the Play Store is not on this machine): an owned
 * subscription's token, state and renewal.
 */
package com.android.billingclient.api;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final int purchaseState;
    private final boolean autoRenewing;

    public Purchase(String purchaseToken, int purchaseState, boolean autoRenewing) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase{token=" + purchaseToken + ", state=" + purchaseState + ", autoRenewing=" + autoRenewing + "}";
    }
}
