/*
 * Drives BillingUtils directly by feeding its purchase callbacks hand-built results and purchases,
 * then reading the premium flag through SharedPreferencesHandler. The store connection does not
 * succeed in these tests, so buying only reaches the error path. The callback tests check which
 * combinations of response code, product id and state turn premium on.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BillingUtilsTest extends Host {

    /**
     * Builds BillingUtils against a live AppConfigActivity, then idles the looper so work the
     * constructor posted has finished before a test calls in.
     */
    BillingUtils billing() {
        BillingUtils billing = new BillingUtils(app, Robolectric.buildActivity(AppConfigActivity.class).setup().get());
        idle();
        return billing;
    }

    /**
     * Builds a result that carries just a response code.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a purchase from its JSON form with one product id, a state code, a fixed token and
     * acknowledged set to false, so the code under test sees an unacknowledged purchase.
     */
    static Purchase purchase(String sku, int state) throws JSONException {
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void withoutTheStoreTheUserStaysUnpaidAndBuyingShowsTheBillingError() {
        BillingUtils billing = billing();
        assertFalse(SharedPreferencesHandler.getIsPremium(app));

        // Buying without a connection shows the billing error toast and leaves the premium flag
        // false.
        billing.buyAdFree();

        assertEquals(app.getString(R.string.error_connecting_to_google_billing), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesHandler.getIsPremium(app));
    }

    @Test
    public void boughtAdFreeMakesTheUserPremiumAndIsAcknowledged() throws JSONException {
        // An OK update holding a state-1 ad-free purchase sets premium and starts acknowledgement,
        // which is checked through the log line written when the acknowledge response arrives.
        billing().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("adfree", 1)));

        assertTrue(SharedPreferencesHandler.getIsPremium(app));
        assertTrue(ShadowLog.getLogsForTag("msgrapp").stream()
                .anyMatch(l -> l.msg.startsWith("Purchase acknowledge response called with")));
    }

    @Test
    public void onlyAPurchasedAdFreeCounts() throws JSONException {
        BillingUtils billing = billing();
        // None of these four calls sets premium: a state-4 ad-free purchase, another product, an
        // error code despite an ad-free purchase, and an OK query without ad-free.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("adfree", 4)));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("other", 1)));
        billing.onQueryPurchasesResponse(result(BillingResponseCode.ERROR), List.of(purchase("adfree", 1)));
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), List.of(purchase("other", 1)));
        assertFalse(SharedPreferencesHandler.getIsPremium(app));

        // The whole list is checked, so an ad-free purchase in second place still counts.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), List.of(purchase("other", 1), purchase("adfree", 1)));
        assertTrue(SharedPreferencesHandler.getIsPremium(app));
    }
}
