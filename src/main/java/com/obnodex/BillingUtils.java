/*
 * Wraps a Play Billing client for a single in-app product with id "adfree" and mirrors its
 * ownership into the premium flag held by SharedPreferencesHandler. The constructor connects at
 * once, and when setup succeeds it queries existing purchases; onQueryPurchasesResponse then sets
 * the flag for any purchased "adfree" item. buyAdFree looks up the product details and launches
 * the purchase screen on the given activity. The result comes back through onPurchasesUpdated,
 * which sets the flag and acknowledges the purchase if needed. The code here only ever sets the
 * flag to true.
 */
package com.obnodex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class BillingUtils implements PurchasesUpdatedListener, PurchasesResponseListener{

    private Context context;
    /**
     * Kept because launchBillingFlow must be given an Activity; context serves the toasts,
     * analytics and preferences.
     */
    private Activity activity;

    private BillingClient billingClient;

    public BillingUtils(Context context,
                        Activity activity){
        this.context = context;
        this.activity = activity;

        // Registers this object as the listener for purchase results, so completed purchases
        // arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup triggers the purchase query; a failed setup or a later
                // disconnect leaves the client not ready, which buyAdFree reports with an error
                // toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    updateIsPremiumCache();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void updateIsPremiumCache() {
        // Results arrive asynchronously in onQueryPurchasesResponse on this same object.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    public void buyAdFree() {
        // Three outcomes: a client that is not ready gives an error toast and analytics event; an
        // already premium user gets a toast and the flag is written true again; otherwise the
        // product details are queried and the purchase flow is launched.
        if (!billingClient.isReady()) {
            FirebaseAnalytics.getInstance(context).logEvent("GOOGLE_BILLING_ERROR", null);
            Toast.makeText(context,
                    R.string.error_connecting_to_google_billing, Toast.LENGTH_LONG).show();
        } else if (SharedPreferencesHandler.getIsPremium(context)) {
            Toast.makeText(context, R.string.already_premium_user, Toast.LENGTH_LONG).show();
            SharedPreferencesHandler.setIsPremium(context, true);
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add("adfree");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            // TODO handle item not found case on skuDetailsList . size == 0
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // Nothing further happens when the query returns no details, so
                                // the user sees no purchase screen; with details, the first entry
                                // is used, since "adfree" was the only id requested.
                                Log.d("msgrapp", "onSkuDetailsResponse");
                                FirebaseAnalytics.getInstance(context).logEvent("LAUNCHING_BILLING_FLOW", null);
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                // The launch result is only logged; the actual purchase outcome
                                // arrives later in onPurchasesUpdated.
                                BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                                Log.i("msgrapp", "billing flow code: " + responseCode.getResponseCode());
                            }
                        }
                    });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("msgrapp", "onPurchasesUpdated called");
        // Only the first purchase and its first product id are checked; it must be "adfree" and in
        // the PURCHASED state, so a pending purchase does not grant premium here.
        if (purchases != null && purchases.size() > 0 && purchases.get(0).getSkus().get(0).equals("adfree")
                && purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SharedPreferencesHandler.setIsPremium(context, true);
            FirebaseAnalytics.getInstance(context).logEvent("PREMIUM_USER_ACQUIRED", null);
            // Unacknowledged purchases are acknowledged with their token; the response is only
            // logged by the listener below.
            if (!purchases.get(0).isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchases.get(0).getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
            }
        }
    }

    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Log.i("msgrapp", "Purchase acknowledge response called with: " + billingResult.getResponseCode());
        }
    };

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // Unlike onPurchasesUpdated, every returned purchase is scanned, and each purchased
        // "adfree" entry sets the flag; an empty list or an error result leaves the stored flag as
        // it was.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
            for (Purchase purchase : list) {
                if (purchase.getSkus().get(0).equals("adfree")
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    SharedPreferencesHandler.setIsPremium(context, true);
                }
            }
        }
    }
}
