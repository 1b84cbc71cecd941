/*
 * Tests GooglePlayMTManager inside a real HeloActivity, with IabHelper holding the owned purchases
 * per instance. Each test therefore starts with nothing owned, because @Before makes a fresh
 * activity and registers sku.a and sku.b. Purchases are answered through receiveResult, so they
 * pass through HeloActivity.onActivityResult just as a device would deliver them. Store
 * inventories are instead fed straight into onQueryInventoryFinished, which lets details and
 * failures be chosen. The tests cover lookup, detail filling, the purchase, restore and consume
 * statuses, and isBusy.
 */
package com.taldalor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.glitchsoft.native_activity.HeloActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayMTManagerTest {
    /**
     * After launch, products[0] holds sku.a and products[1] holds sku.b.
     */
    private static final String[] SKUS = {"sku.a", "sku.b"};
    private HeloActivity activity;
    private MTManager mgr;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(HeloActivity.class);
        mgr = activity.getMTManager();
        // as the game does: an array of its size, then each sku at its index
        mgr.products = new MTManager.Product[SKUS.length];
        for (int i = 0; i < SKUS.length; i++)
            mgr.addProductSKUAtIndex(SKUS[i], i);
    }

    // the store's purchase screen answers HeloActivity, as Android delivers it
    private void buy(String sku, int resultCode, Intent data) {
        mgr.purchaseProduct(sku, 1);
        // Use only for SKUs not yet owned: for an owned SKU, IabHelper answers at once and starts
        // no screen, so there would be no started activity here to answer.
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(purchaseScreen, resultCode, data);
    }

    // test code alone pays
    private void pay(String sku) {
        // RESULT_OK with RESPONSE_CODE 0 is the only answer that IabHelper counts as paid.
        buy(sku, Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_CODE, 0));
    }

    @Test
    public void registeredProductsAreLookedUpBySku() {
        // assertSame shows that the lookup returns the registered Product object itself, not a
        // copy.
        assertSame(mgr.products[1], mgr.getProductInfo("sku.b"));
        assertEquals("sku.b", mgr.getProductInfo("sku.b").sku);
        assertNull(mgr.getProductInfo("sku.unknown"));
    }

    @Test
    public void productInfoRequestIsAnswered() {
        // One inventory answer sets both the retrieval and the restore status; nothing is owned
        // yet, and both statuses end as SUCCESS.
        mgr.requestProductInfo(SKUS);
        assertEquals(MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_SUCCESS,
                mgr.productInfoRetrievalState);
        assertEquals(MTManager.ProductRestoreStatus.PRODUCT_RESTORE_STATUS_SUCCESS, mgr.productRestoreStatus);
    }

    @Test
    public void storeAnswerFillsDetailsAndOwnedProducts() {
        GooglePlayMTManager store = (GooglePlayMTManager) mgr;
        // Set beforehand so the check below shows the title is overwritten with an empty string,
        // since SkuDetails carries no title.
        mgr.products[0].title = "old";
        Inventory inv = new Inventory();
        // The price is in micros: 1990000 / 1000000 = 1.99.
        inv.addSkuDetails(new SkuDetails("sku.a", "A sword", "EUR", "1990000"));
        // A price string that is not a number ends as price 0.
        inv.addSkuDetails(new SkuDetails("sku.b", "A shield", "USD", "n/a"));
        // Only sku.b is among the purchases, so only sku.b is marked purchased.
        inv.addPurchase(new Purchase("sku.b"));
        store.onQueryInventoryFinished(new IabResult(0, "ok"), inv);
        MTManager.Product a = mgr.getProductInfo("sku.a");
        assertEquals("", a.title);
        assertEquals("A sword", a.description);
        assertEquals("EUR", a.local);
        assertEquals(1.99f, a.price, 1e-6f);
        assertFalse(a.purchased);
        assertEquals(0f, mgr.getProductInfo("sku.b").price, 0f);
        assertTrue(mgr.getProductInfo("sku.b").purchased);

        // Response 6 is not OK to IabResult.isSuccess, and together with a null inventory it turns
        // both statuses to FAILURE.
        store.onQueryInventoryFinished(new IabResult(6, "error"), null);
        assertEquals(MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_FAILURE,
                mgr.productInfoRetrievalState);
        assertEquals(MTManager.ProductRestoreStatus.PRODUCT_RESTORE_STATUS_FAILURE, mgr.productRestoreStatus);
    }

    @Test
    public void purchaseIsAnsweredThroughHeloActivity() {
        buy("sku.a", Activity.RESULT_CANCELED, null);
        // A cancelled purchase screen gives FAILURE and leaves the product unpurchased.
        assertEquals(MTManager.PurchaseStatus.PURCHASE_STATUS_FAILURE, mgr.purchaseStatus);
        assertFalse(mgr.getProductInfo("sku.a").purchased);

        pay("sku.a");
        assertEquals(MTManager.PurchaseStatus.PURCHASE_STATUS_SUCCESS, mgr.purchaseStatus);
        assertTrue(mgr.getProductInfo("sku.a").purchased);
    }

    @Test
    public void buyingAnOwnedProductSucceeds() {
        pay("sku.a");
        // Only the local state is cleared here; IabHelper still owns sku.a.
        mgr.getProductInfo("sku.a").purchased = false;
        mgr.purchaseStatus = MTManager.PurchaseStatus.PURCHASE_STATUS_NONE;
        // IabHelper answers ITEM_ALREADY_OWNED at once without a screen, and the manager treats
        // that as success and marks the product purchased again.
        mgr.purchaseProduct("sku.a", 1);
        assertEquals(MTManager.PurchaseStatus.PURCHASE_STATUS_SUCCESS, mgr.purchaseStatus);
        assertTrue(mgr.getProductInfo("sku.a").purchased);
    }

    @Test
    public void restoreMarksOwnedProducts() {
        pay("sku.b");
        // Cleared locally while IabHelper still owns it, so only the restore's inventory can set
        // it back.
        mgr.getProductInfo("sku.b").purchased = false;
        mgr.restoreTransactions();
        assertEquals(MTManager.ProductRestoreStatus.PRODUCT_RESTORE_STATUS_SUCCESS, mgr.productRestoreStatus);
        assertTrue(mgr.getProductInfo("sku.b").purchased);
        // sku.a was never paid, so the restore does not mark it.
        assertFalse(mgr.getProductInfo("sku.a").purchased);
    }

    @Test
    public void consumeClearsThePurchase() {
        pay("sku.a");
        // IabHelper removes sku.a from its owned purchases, and the manager clears purchased.
        mgr.consumePurchase("sku.a");
        assertEquals(MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_SUCCESS, mgr.provisionProductStatus);
        assertFalse(mgr.getProductInfo("sku.a").purchased);
    }

    @Test
    public void consumeFailsWhenNothingIsOwned() {
        // Nothing has been bought, so there is no purchase to consume.
        mgr.consumePurchase("sku.a");
        assertEquals(MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_FAILURE, mgr.provisionProductStatus);

        // known from the last inventory, but the store no longer holds it
        mgr.requestProductInfo(SKUS);
        pay("sku.a");
        // The first consume takes sku.a out of IabHelper's owned purchases; the status is then
        // reset, so the second FAILURE comes only from the ITEM_NOT_OWNED answer.
        mgr.consumePurchase("sku.a");
        mgr.provisionProductStatus = MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_NONE;
        mgr.consumePurchase("sku.a");
        assertEquals(MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_FAILURE, mgr.provisionProductStatus);
    }

    @Test
    public void purchasedItemsListsPurchasedSkus() {
        pay("sku.b");
        // sku.a was never bought, so only sku.b is listed.
        assertArrayEquals(new String[] {"sku.b"}, mgr.getPurchasedItems());
    }

    @Test
    public void busyWhileAnyStatusWaits() {
        // Right after launch, no status is waiting.
        assertFalse(mgr.isBusy());
        mgr.purchaseStatus = MTManager.PurchaseStatus.PURCHASE_STATUS_BUSY;
        assertTrue(mgr.isBusy());
        // Each status is set back to a value that is not waiting before the next one is set to
        // waiting, so each assertTrue shows that one status alone makes the manager busy.
        mgr.purchaseStatus = MTManager.PurchaseStatus.PURCHASE_STATUS_SUCCESS;
        mgr.productInfoRetrievalState = MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_WAITING;
        assertTrue(mgr.isBusy());
        mgr.productInfoRetrievalState = MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_NONE;
        mgr.provisionProductStatus = MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_WAITING;
        assertTrue(mgr.isBusy());
        mgr.provisionProductStatus = MTManager.ProvisionProductStatus.PROVISION_PRODUCT_STATUS_NONE;
        mgr.productRestoreStatus = MTManager.ProductRestoreStatus.PRODUCT_RESTORE_STATUS_WAITING;
        assertTrue(mgr.isBusy());
    }
}
