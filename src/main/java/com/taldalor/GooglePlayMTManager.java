/*
 * Wraps Google Play in-app billing for the game's product list kept in the base class, turning
 * asynchronous `IabHelper` callbacks into status fields that callers read later.
 * `initIabConnection` must run first; it creates the helper and starts setup, whose success sets
 * `initialized`. Purchase, query and consume requests go to the helper with this object as the
 * listener, so the results come back in the listener methods below. Those methods update
 * `products` and the purchase, retrieval, restore and provisioning statuses. The latest inventory,
 * or a purchase cached when there is none, is kept so that `consumePurchase` has a `Purchase` to
 * send back to the store.
 */
package com.taldalor;

import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.glitchsoft.native_activity.HeloActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This instance is passed as the listener to every helper call, so setup, query, purchase and
 * consume results all arrive in this one object.
 */
public class GooglePlayMTManager extends MTManager 
                                 implements
                                     IabHelper.QueryInventoryFinishedListener,
                                     IabHelper.OnIabPurchaseFinishedListener,
                                     IabHelper.OnConsumeFinishedListener,
                                     // creating a listener for determing whether the core client was properly set up
				                     IabHelper.OnIabSetupFinishedListener
{
    public static final String LOG_TAG = "HELO_PRINT_GOOGLE_MT";

    /**
     * Assigned in the constructor, so it refers to the most recently constructed manager.
     */
    public static GooglePlayMTManager singleton = null;
    private IabHelper mHelper = null;

    // cached latest inventory from the last inventory query
    Inventory latestInventoryFromServer = null;
    /**
     * Holds a successful purchase that arrived while no inventory had been queried yet, so
     * `consumePurchase` still has a purchase to consume.
     */
    Purchase cachedLatestPurchaseInfo = null;

    /**
     * Compared with the helper's response code only when a purchase callback delivers no
     * `Purchase` object.
     */
    private int ALREADY_PURCHASED_RESPONSE_ID = 7;

    // these fields would hold whatever user pressed for purchase
    // so that we can mark the product as purchased
    // later after getting our callback
    private String cachedPurchaseSku = "";

    // the public key for this app
    private String googlePublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	/**
	 * Becomes true only when setup reports success; until then `requestProductInfo`, and
	 * `restoreTransactions` through it, silently do nothing.
	 */
	private boolean initialized = false;

    public GooglePlayMTManager(HeloActivity hActivity)
    {
        super(hActivity);
        singleton = this;
    }

    public void initIabConnection()
    {
        // Every other method checks `mHelper` for null, so any request made before this call is
        // dropped without a status change.
        mHelper = new IabHelper(super.activity, googlePublicKey);
        mHelper.enableDebugLogging(true, "HELO_PRINT_MT");
	    // initiate an iab setup request
	    mHelper.startSetup(this);
    }

    public void onDestroy() {
        // release the billing service connection
        if (mHelper != null)
       	    mHelper.dispose();
    }
    
    // make a purchase request
    public void purchaseProduct(String sku, int quantity) {

        // Cached before the flow starts because the already-owned branch of
        // `onIabPurchaseFinished` receives no `Purchase` and must use this SKU to find the
        // product.
        cachedPurchaseSku = sku;
        if (mHelper != null)
       	    mHelper.launchPurchaseFlow(super.activity, sku, MT_PURCHASE_REQUEST_CODE_VALUE, this);
    }

    // request restore items
    // restore items are finally determined in
    // onQueryInventoryFinished()
    public void restoreTransactions()
    {
        // Needs `products` to be filled already; with an empty array no query is sent and the
        // restore status stays unchanged.
        if (products.length > 0) {
            String[] skus = new String[products.length];
            for (int x=0; x<products.length; x++)
        	    skus[x] = products[x].sku;
            requestProductInfo(skus);
        }
    }
    
    // request detailed info for products from marketplace
    public void requestProductInfo(String[] skus)
    {
		// check if we can handle this request
		if (!initialized)
			return;

        // The `true` passed to `queryInventoryAsync` also asks for SKU details, which
        // `onQueryInventoryFinished` uses to fill descriptions and prices.
        List<String> skuList = new ArrayList<String>();
        for (int x=0; x<skus.length; x++)
            skuList.add(skus[x]);
        // query from google IAP server
        if (mHelper != null)
            mHelper.queryInventoryAsync(true, skuList, this);
    }
    
    // reset all requests for product
    public void clearRequestedProducts()
    {
        
    }
    
    // tell server to consume the purchase
    public void consumePurchase(String sku)
    {
       Log.d(LOG_TAG, "GooglePlayMTManager consumeProduct():"+sku);

       // Chooses the purchase to consume in order: the stored inventory's purchase for this SKU,
       // then the cached latest purchase, otherwise it marks provisioning as failed without
       // calling the store.
       if (latestInventoryFromServer != null)
       {
           Purchase consumableFirstPurchase = 
               latestInventoryFromServer.getPurchase(sku);

           Log.d(LOG_TAG, "GooglePlayMTManager consumePurchase" +
             " latestInventoryFromServer != null" + consumableFirstPurchase);

           if (mHelper != null)
               mHelper.consumeAsync(consumableFirstPurchase, this);
       }
       else if (cachedLatestPurchaseInfo != null)
       {
           Log.d(LOG_TAG, "GooglePlayMTManager consumePurchase" +
             " cachedLatestPurchaseInfo != null" + cachedLatestPurchaseInfo);

           if (mHelper != null)
               mHelper.consumeAsync(cachedLatestPurchaseInfo, this);
           // Cleared so that a later call cannot consume the same cached purchase again.
           cachedLatestPurchaseInfo = null;
       }
       else
       {
           Log.d(LOG_TAG, "GooglePlayMTManager consumePurchase" +
                                        " PROVISION_PRODUCT_STATUS_FAILURE");
           provisionProductStatus =
                  ProvisionProductStatus.PROVISION_PRODUCT_STATUS_FAILURE;
       }
    }

    public boolean handleActivityResult( int requestCode,
				         			       int resultCode,
				         			       Intent data)
    {
        // Returns false when there is no helper, so the caller sees the activity result as not
        // handled here.
        return (mHelper != null)?
          mHelper.handleActivityResult(requestCode, resultCode, data):false;
    }

    /*
     *  Listener Methods
     */

        // Listener that's called when we finish querying the items and
        // subscriptions we own
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {

	   // On success, fills product details from the inventory and then flags each owned SKU as
	   // purchased, and sets both the retrieval and the restore status to success.
	   if (result.isSuccess()) {

              latestInventoryFromServer = inv;
              productInfoRetrievalState =
        ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_SUCCESS;

              productRestoreStatus =
          ProductRestoreStatus.PRODUCT_RESTORE_STATUS_SUCCESS;

              for (int x=0; x<products.length; x++) {

           	 if (inv.hasDetails(products[x].sku)) {

           	     // The title is always blanked; only the description, currency and price come from
           	     // the store.
           	     products[x].title = "";

                     products[x].description = 
           	         inv.getSkuDetails(products[x].sku).getDescription();

                     products[x].local = 
           	         inv.getSkuDetails(products[x].sku).getLocalCurrency();

                     try {
                        // The store reports the price in micros, so 990000 becomes 990000 /
                        // 1000000 = 0.99.
                        products[x].price = 
                  Float.valueOf(
                inv.getSkuDetails(products[x].sku).getPriceMicros())/1000000f;

                     } catch (NumberFormatException e) {
                        // Falls back to a price of 0 when the micros value cannot be parsed.
                        products[x].price = 0;
                     }

                     Log.d(LOG_TAG, "GooglePlayMTManager" +
	                                      " onQueryInventoryFinished" +
	                             " price:"+products[x].price +
	               " description:"+products[x].description);
           	 }
              }

              // Marks ownership by matching each owned purchase's SKU against the product list
              // returned by the activity's manager, skipping null entries.
              for (int y=0; y<inv.getAllPurchases().size(); y++) {

           	 String purchasedSku =
           	       inv.getAllPurchases().get(y).getSku();

           	 for (int x=0;
           	      x<activity.getMTManager().products.length;
           	      x++) {

           	    if (activity.getMTManager().products[x] != null) {

                        if (activity.getMTManager().products[x].sku.
                                    equals(purchasedSku)) {

                            // flag product as purchased
                            activity.getMTManager().products[x].
                                    purchased = true;
                        }
           	    }
           	 }
              }
	   }
   	   else if (result.isFailure()) {
              // A single failed query marks both retrieval and restore as failed, because both are
              // served by the same query.
              productInfoRetrievalState =
        ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_FAILURE;

               productRestoreStatus =
          ProductRestoreStatus.PRODUCT_RESTORE_STATUS_FAILURE;
	   }
        }

         // Callback for when a purchase is finished
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A non-null `info` means the store returned a purchase; a null one is handled through
            // the response code and the cached SKU.
            Log.d(LOG_TAG, "GooglePlayMTManager onIabPurchaseFinished:"+info);

            if (info != null) {

                if (result.isSuccess()) {

                  Log.d(LOG_TAG, "GooglePlayMTManager " +
                                    "result.isSuccess() PURCHASE_STATUS_SUCCESS");

                  // grab the sku for the info that was purchased
                  String purchasedSKU = info.getSku();
                  // set the item to be purchased
                  for (int x=0; x<products.length; x++) {
               	      // Stops at the first product with a matching SKU.
               	      if (purchasedSKU.equals(products[x].sku)) {
               		  products[x].purchased = true;
                          break;
                      }
                  }

                  // Storing the purchase here lets a later `consumePurchase` find it in the
                  // inventory branch.
                  if (latestInventoryFromServer != null)
                      latestInventoryFromServer.addPurchase(info);
                  else
                      cachedLatestPurchaseInfo = info;

                  purchaseStatus = PurchaseStatus.PURCHASE_STATUS_SUCCESS;
                }
                // TODO: Grab PURCHASE_STATUS_CANCEL if user cancelled the orders!!!!!
                else {
                  Log.d(LOG_TAG, "GooglePlayMTManager " +
                                    "result PURCHASE_STATUS_FAILURE");
                 purchaseStatus = PurchaseStatus.PURCHASE_STATUS_FAILURE;
                }
            }
            else
            {
               // Treated as a success: the SKU from the last `purchaseProduct` call is marked as
               // purchased, even though no `Purchase` is stored for a later consume.
               if (result.getResponse() == ALREADY_PURCHASED_RESPONSE_ID) {
            	   // Mark the product as in-app purchased.
                   for (int x=0; x<products.length; x++) {
           	      // `cachedPurchaseSku` holds the SKU of the most recent `purchaseProduct` call.
           	      if (cachedPurchaseSku.equals(products[x].sku)) {
           		  products[x].purchased = true;
           		  break;
           	      }
                   }
                   
                   // this success
                   purchaseStatus = PurchaseStatus.PURCHASE_STATUS_SUCCESS;
                   Log.d(LOG_TAG, "GooglePlayMTManager "+
                          "ALREADY_PURCHASED_RESPONSE_ID: "+
                          "PURCHASE_STATUS_SUCCESS:");
               }
               else {
                  Log.d(LOG_TAG, "GooglePlayMTManager "+
            			        "PURCHASE_STATUS_FAILURE:");
                  // this is fail
                  purchaseStatus = PurchaseStatus.PURCHASE_STATUS_FAILURE;
               }
            }            	
         }  
         
         public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "GooglePlayMTManager onConsumeFinished:"+purchase);

            // On success, `notifyConsume` clears the purchased flag on every product with this SKU
            // before provisioning is reported as successful.
            if (result.isSuccess()) {
       	        notifyConsume(purchase.getSku());

          	provisionProductStatus =
                   ProvisionProductStatus.PROVISION_PRODUCT_STATUS_SUCCESS;
                   Log.d(LOG_TAG, "GooglePlayMTManager "+
 			                      "PROVISION_PRODUCT_STATUS_SUCCESS:");
       	    }
       	    else if (result.isFailure())
            {
                    provisionProductStatus =
               	    ProvisionProductStatus.PROVISION_PRODUCT_STATUS_FAILURE;
                    Log.d(LOG_TAG, "GooglePlayMTManager "+
             	                  "PROVISION_PRODUCT_STATUS_FAILURE:");
            }
         }


		
	/*
	* Creating Listener for In App Setup Finished
	*/
	public void onIabSetupFinished(IabResult result)
	{
		// A failed setup leaves `initialized` false, and nothing here retries the setup.
		if (result.isSuccess())
			  initialized = true;
	}	
	
	@Override
    public boolean canReviewGame() {
        // Always reports that review is unavailable, although `reviewGame` still works if it is
        // called.
        return false;
    }

    @Override
    public void reviewGame() {
        String urlString =
                "market://details?id=" + super.activity.getApplication().getPackageName();

        super.activity.connectToURL(urlString);
    }

}
