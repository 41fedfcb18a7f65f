// Stand-in for the Play in-app billing (v3) helper IabHelper: the billing service cannot be had here,
// so setup answers BILLING_UNAVAILABLE and nothing is owned. Only a test's own call to
// setOwnedSkusForTest makes billing available, with the given SKUs owned.
package com.telvitor.dashlinq.inapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static Set<String> sOwnedSkus;

    public boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: null (the default) means billing is unavailable.
     */
    public static void setOwnedSkusForTest(String... skus) {
        sOwnedSkus = skus == null ? null : new HashSet<>(Arrays.asList(skus));
    }

    private static IabResult result() {
        return sOwnedSkus == null
                ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "OK");
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(result());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result = result();
        if (result.isSuccess() && !sOwnedSkus.contains(sku)) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        listener.onIabPurchaseFinished(result, result.isSuccess() ? new Purchase(sku) : null);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        IabResult result = result();
        Inventory inventory = null;
        if (result.isSuccess()) {
            inventory = new Inventory();
            for (String sku : sOwnedSkus) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(result, inventory);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
