/*
 * Bridges Google Play Billing subscriptions to a Unity object. Results are reported by sending
 * strings to the MessageListener method of the IAPManager object, not by return values. initialize
 * must run first: it builds the shared billingClient and starts its connection, and purchaseItem,
 * queryPurchase and getProductPriceInLocalCurrency each log and return when that client is null.
 * purchaseItem and getProductPriceInLocalCurrency both query a subscription's details
 * asynchronously; the first launches the purchase flow and the second reports a formatted price.
 * Purchase outcomes arrive later through purchasesUpdatedListener, and queryPurchase reports the
 * first owned subscription's token and state.
 */
package com.fenrerix.iap_module;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class IAPHelper {
    private static final String TAG = "IAPHelper";

    /**
     * Created once by initialize and reused afterwards; the billing methods treat null as not yet
     * initialized.
     */
    private static BillingClient billingClient;
    /**
     * Host activity for launchBillingFlow; billingClient is also built from it on the first
     * initialize.
     */
    private static Activity unityActivity; // Reference to the Unity activity

    /**
     * Receives the outcome of flows started by launchBillingFlow. On success it sends only the
     * first purchase's token, so Unity receives either a token or the literal Cancel or Error on
     * the same channel.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // This callback receives updates from Play about new or updated purchases.
                    int responseCode = billingResult.getResponseCode();
                    // An OK code with a null purchases list fails this check and falls through to
                    // the Error branch.
                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                      // Handle a successful purchase
                      Log.d(TAG, "Purchase successful: " + purchases.toString());
                      UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", purchases.get(0).getPurchaseToken());
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                      // Handle an error caused by a user cancelling the purchase flow
                      Log.w(TAG, "Purchase canceled by user.");
                      UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "Cancel");
                    } else {
                      // Handle purchase error
                      Log.e(TAG, "Purchase failed or other error. Response code: " + responseCode);
                      UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "Error");
                    }
                }
            };

    public static void initialize(Activity activity) {

        // Stored before the early return, so a repeat call updates the activity used for later
        // purchase flows without rebuilding the client.
        unityActivity = activity;
        Log.d(TAG, "Initializing MyIAPManager with Google Play Billing...");
        // A second call keeps the existing client and connection, so the builder and listeners
        // below run only while the field is still null.
        if (billingClient != null) {
            Log.d(TAG, "Billing Client already initialized...");
            return;
        }

        // Pending purchases are enabled on the builder. Results of flows started with
        // launchBillingFlow go to the shared purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(unityActivity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener) // Must implement onPurchasesUpdated
                .build();

        // Connect to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup success and failure are only logged; nothing is sent to Unity from this
                // callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing setup finished successfully.");
                } else {
                    Log.e(TAG, "Billing setup failed. Error code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Billing service disconnected. Attempting to reconnect...");

                // Retry the connection once after a delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper 3000 ms after the first disconnect. This inner
                        // listener only logs, so a disconnect of the reconnected client is not
                        // retried again.
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult result) {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "Billing setup finished after reconnection.");
                                } else {
                                    Log.e(TAG, "Billing setup failed on retry. Error code: " + result.getResponseCode());
                                }
                            }
                            @Override
                            public void onBillingServiceDisconnected() {
                                Log.e(TAG, "Billing service disconnected again during retry.");
                            }
                        });
                    }
                }, 3000); // Retry after 3 seconds
            }
        });
    }

    

    /**
     * Looks up productId as a subscription, then launches the purchase flow on unityActivity using
     * the first returned product and the token of its first subscription offer. The purchase
     * result arrives asynchronously through purchasesUpdatedListener, not from this method.
     */
    public static void purchaseItem(String productId) {
        Log.d(TAG, "Attempting to purchase item");
        if (billingClient == null) {
            Log.e(TAG, "billing client isn't initialized");
            return;
        }

        // The product type is fixed to SUBS, so only subscription products match this query.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        Log.d(TAG, "Attempt to query item details");

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener(){
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
               // A failed or empty query is only logged; unlike getProductPriceInLocalCurrency, no
               // message is sent to Unity in that case.
               if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
                    Log.d(TAG, "inside product details");
                    // Launch the product purchase flow
                    ProductDetails productDetails = productDetailsList.get(0);
                    Log.d(TAG, "get product details: " + productDetails.toString());
                    Log.d(TAG, "get product offer list: " + productDetails.getSubscriptionOfferDetails().toString());
                    // Use the offer token of the first subscription offer
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build()
                        );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                    // Called inside the query callback, so the flow starts only after details
                    // arrive. It uses the activity last passed to initialize.
                    billingClient.launchBillingFlow(unityActivity, billingFlowParams);
               } else {
                    Log.e(TAG, "Failed to retrieve product details. Response code: " + billingResult.getResponseCode());
               }
            }
        });
        // Logged as soon as the asynchronous query is queued; the callback above may run later.
        Log.d(TAG, "Finished getting requested products");
    }

    /**
     * Asks Play for the current subscription purchases and reports only the first one, as
     * "token,isPurchased,isAutoRenewing", for example "abc,true,false". An empty list reports
     * NoPurchase, a user-canceled code reports Cancel, and any other failure reports Error.
     */
    public static void queryPurchase () {
        if (billingClient == null) {
            Log.e(TAG, "billing client isn't initialized");
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                      // Handle a successful purchase
                      Log.d(TAG, "Purchase successful: " + purchases.toString());
                      if (purchases.size() == 0) {
                        UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "NoPurchase");
                      } else {
                          Purchase purchase = purchases.get(0);
                          // isPurchased is false for a pending purchase, which is still reported
                          // together with its token.
                          boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                          Log.d(TAG, "Purchase state: " + isPurchased);
                          boolean isRenewal = purchase.isAutoRenewing();
                          Log.d(TAG, "Auto-renewing: " + isRenewal);
                          UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", purchases.get(0).getPurchaseToken()+","+isPurchased+","+isRenewal);
                      }
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                      // Handle an error caused by a user cancelling the purchase flow
                      Log.w(TAG, "Purchase canceled by user.");
                      UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "Cancel");
                    } else {
                      // Handle purchase error
                      Log.e(TAG, "Purchase failed or other error. Response code: " + responseCode);
                      UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "Error");
                    }
                }
            });
    }


    /**
     * Unlike purchaseItem, a null client or a failed query still sends a reply to Unity. A product
     * with no subscription offers sends an empty string.
     */
    public static void getProductPriceInLocalCurrency(String productId) {
        // Fetches the product details and sends the formatted price of the
        // first pricing phase back to Unity.
        if (billingClient == null) {
            Log.e(TAG, "Billing client not initialized.");
            UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "BillingClient not initialized");
            return;
        }

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener(){
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
               // Requires an OK code and a non-empty list; anything else replies Error on the same
               // channel that carries price strings.
               if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
                    ProductDetails productDetails = productDetailsList.get(0);
                    String pricePhase = "";
                    if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                       // Only the first phase of the first offer is read, so for an offer whose
                       // first phase is a trial or introductory price, that price is what Unity
                       // receives.
                       pricePhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    }
                    Log.d(TAG, "Product price in local currency: " + pricePhase);
                    UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", pricePhase);
               } else {
                    Log.e(TAG, "Failed to retrieve product details. Response code: " + billingResult.getResponseCode());
                    UnityPlayer.UnitySendMessage("IAPManager", "MessageListener", "Error");
                    
               }
            }
        });

    }
    /**
     * Returns a fixed string without touching the billing client, so the answer is the same before
     * and after initialize.
     */
    public static String getStatus() {
        return "Plugin is active!";
    }
}
