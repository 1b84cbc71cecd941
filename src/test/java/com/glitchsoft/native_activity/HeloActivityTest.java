/*
 * Checks how HeloActivity wires its purchase manager. Because onCreate sets billing up, product
 * info requests are answered at once, while a manager built by hand and never set up sends
 * nothing. The tests also check that review opens the app's market page. Once the activity is
 * destroyed, a purchase answer that arrives late no longer changes the manager.
 */
package com.glitchsoft.native_activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.taldalor.GooglePlayMTManager;
import com.taldalor.MTManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeloActivityTest {

    /**
     * The products array is sized first and each SKU is then registered at its index, the same
     * order the game uses, so that getProductInfo can find them.
     */
    private static void register(MTManager mgr, String... skus) {
        mgr.products = new MTManager.Product[skus.length];
        for (int i = 0; i < skus.length; i++)
            mgr.addProductSKUAtIndex(skus[i], i);
    }

    @Test
    public void startConnectsBilling() {
        HeloActivity activity = Robolectric.setupActivity(HeloActivity.class);
        MTManager mgr = activity.getMTManager();
        assertTrue(mgr instanceof GooglePlayMTManager);
        register(mgr, "sku.a");
        // IabHelper answers on the calling thread, so the status can be checked right after the
        // call.
        mgr.requestProductInfo(new String[] {"sku.a"});
        assertEquals(MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_SUCCESS,
                mgr.productInfoRetrievalState);

        // before setup a request is not sent
        MTManager notSetUp = new GooglePlayMTManager(activity);
        register(notSetUp, "sku.a");
        // This manager was never given initIabConnection, so its request stays unsent and the
        // status stays NONE.
        notSetUp.requestProductInfo(new String[] {"sku.a"});
        assertEquals(MTManager.ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_NONE,
                notSetUp.productInfoRetrievalState);
    }

    @Test
    public void reviewOpensTheAppsMarketPage() {
        HeloActivity activity = Robolectric.setupActivity(HeloActivity.class);
        assertFalse(activity.getMTManager().canReviewGame());
        // The market page still opens even though canReviewGame answers false.
        activity.getMTManager().reviewGame();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void destroyDisposesBillingSoALateAnswerIsNotTaken() {
        ActivityController<HeloActivity> controller = Robolectric.buildActivity(HeloActivity.class).setup();
        HeloActivity activity = controller.get();
        MTManager mgr = activity.getMTManager();
        register(mgr, "sku.a");
        mgr.purchaseProduct("sku.a", 1);
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Destroying the activity runs the manager's onDestroy, and IabHelper.dispose clears its
        // pending purchase there.
        controller.destroy();
        // With no pending SKU, IabHelper does not take this paid answer (RESULT_OK, response 0),
        // so the status stays NONE and the product stays unpurchased.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK,
                new Intent().putExtra(IabHelper.RESPONSE_CODE, 0));
        assertEquals(MTManager.PurchaseStatus.PURCHASE_STATUS_NONE, mgr.purchaseStatus);
        assertFalse(mgr.getProductInfo("sku.a").purchased);
    }
}
