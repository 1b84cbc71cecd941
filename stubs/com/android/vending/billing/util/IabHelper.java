// Stand-in for the Play billing helper. The Play billing service can't be had here: this helper
// holds the owned purchases itself, starts nothing but a purchase screen Intent, and answers on
// the calling thread. Nothing is owned until the purchase screen answers RESULT_OK with
// RESPONSE_CODE 0.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /** Extra of the purchase screen's answer that carries the store's response code. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Action of the Intent that opens the store's purchase screen; its extra "sku" names the product. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    // the purchase whose screen is open, until its answer comes or the helper is disposed
    private String pendingSku = null;
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    /**
     * The context and public key are ignored here, whereas Play's IabHelper keeps the key to check
     * purchase signatures.
     */
    public IabHelper(Context ctx, String publicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    private void log(String msg) {
        if (debugLog)
            Log.d(debugTag, "IabHelper " + msg);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("startSetup");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
    }

    /**
     * querySkuDetails and moreSkus only reach the log, and the inventory holds no SkuDetails,
     * whereas Play's helper fetches details for the SKUs it is asked about.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        log("queryInventoryAsync " + moreSkus);
        Inventory inv = new Inventory();
        for (Purchase p : owned.values())
            inv.addPurchase(p);
        listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        log("launchPurchaseFlow " + sku);
        if (owned.containsKey(sku)) {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
            return;
        }
        pendingSku = sku;
        pendingRequestCode = requestCode;
        pendingListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingSku == null || requestCode != pendingRequestCode)
            return false;
        log("handleActivityResult " + resultCode);
        String sku = pendingSku;
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingSku = null;
        pendingListener = null;
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(RESPONSE_CODE, -1) == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = new Purchase(sku);
            owned.put(sku, purchase);
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed"), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        log("consumeAsync " + purchase);
        if (purchase != null && owned.remove(purchase.getSku()) != null)
            listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
        else
            listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
    }

    public void dispose() {
        log("dispose");
        pendingSku = null;
        pendingListener = null;
    }
}
