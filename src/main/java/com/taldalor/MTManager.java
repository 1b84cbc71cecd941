package com.taldalor;

import android.content.Intent;

import com.glitchsoft.native_activity.HeloActivity;

public abstract class MTManager {
  public static final String LOG_TAG = "HELO_PRINT_MT";
  protected static int MT_PURCHASE_REQUEST_CODE_VALUE = 10001;
  protected HeloActivity activity = null;
  public static String currentUserName = "";

  /*
  * States of purchase
  */
  public enum PurchaseStatus {
    PURCHASE_STATUS_NONE(0),
    PURCHASE_STATUS_SUCCESS(1),
    PURCHASE_STATUS_FAILURE(2),
    PURCHASE_STATUS_CANCEL(3),
    PURCHASE_STATUS_BUSY(4);

    public final int  result;
    PurchaseStatus(int returnStatus) { result = returnStatus; }
  }

  /*
  * States of product information retrieval
  */
  public enum ProductInfoRetrievalStatus {
    PRODUCT_INFO_RETRIEVAL_STATUS_NONE(0),
    PRODUCT_INFO_RETRIEVAL_STATUS_WAITING(1),
    PRODUCT_INFO_RETRIEVAL_STATUS_SUCCESS(2),
    PRODUCT_INFO_RETRIEVAL_STATUS_FAILURE(3);

    public final int result;
    ProductInfoRetrievalStatus(int returnStatus) { result = returnStatus; }
  }

  /*
  * States of product provisioning
  */
  public enum ProvisionProductStatus {
     PROVISION_PRODUCT_STATUS_NONE(0),
     PROVISION_PRODUCT_STATUS_WAITING(1),
     PROVISION_PRODUCT_STATUS_SUCCESS(2),
     PROVISION_PRODUCT_STATUS_FAILURE(3);

      public final int result;
      ProvisionProductStatus(int returnStatus) { result = returnStatus; }
   }

  /*
   * States of product restoration
   */
  public enum ProductRestoreStatus {
      PRODUCT_RESTORE_STATUS_NONE(0),
      PRODUCT_RESTORE_STATUS_WAITING(1),
      PRODUCT_RESTORE_STATUS_SUCCESS(2),
      PRODUCT_RESTORE_STATUS_FAILURE(3);

      public final int result;
      ProductRestoreStatus(int returnStatus) { result = returnStatus; }
  }

  // specific status states by MTManager
  public PurchaseStatus purchaseStatus = PurchaseStatus.PURCHASE_STATUS_NONE;
  public ProductInfoRetrievalStatus productInfoRetrievalState =
      ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_NONE;
  public ProvisionProductStatus provisionProductStatus =
      ProvisionProductStatus.PROVISION_PRODUCT_STATUS_NONE;
  public ProductRestoreStatus productRestoreStatus =
      ProductRestoreStatus.PRODUCT_RESTORE_STATUS_NONE;

  // basic product information
  public class Product {
      public String sku = "";
      public String title = "";
      public String description = "";
      public String local = "LOCAL";
      public float price = 0.0f;
      public boolean purchased = false;

      public Product(String s)
      {
          sku = s;
      }
  }

  public Product []products = null;

  // contructor
  MTManager(HeloActivity myActivity)
  {
    activity = myActivity;
  }

  public abstract void initIabConnection();

  public abstract void onDestroy();

  // to check if the state is busy
  public boolean isBusy() {
    if ((productInfoRetrievalState ==
          ProductInfoRetrievalStatus.PRODUCT_INFO_RETRIEVAL_STATUS_WAITING) ||
          (purchaseStatus == PurchaseStatus.PURCHASE_STATUS_BUSY) ||
          (provisionProductStatus ==
              ProvisionProductStatus.PROVISION_PRODUCT_STATUS_WAITING)  ||
          (productRestoreStatus == 
              ProductRestoreStatus.PRODUCT_RESTORE_STATUS_WAITING)) {

       return true;
    }

    return false;
  }

  // get the product information for product sku
  // This usually work if requestProductInfo(positive skus) successfully called
  // before
  public Product getProductInfo (String sku) {
    Product p = null;
    for (int x=0; x<products.length; x++) {
  	  if (products[x].sku.equals(sku)) {
  		    p = products[x];
  		    break;
     }
    }
    return p;
 }

  // purchase product sku
  public abstract void purchaseProduct(String sku, int quantity);

  public abstract boolean canReviewGame();

  public abstract void reviewGame();

  public abstract boolean handleActivityResult( int requestCode,
                        int resultCode,
                        Intent data);

  // requests restore purchases from marketplace
  public abstract void restoreTransactions();

  // consumes a purchased consumable product
  public abstract void consumePurchase(String sku);

  // request detailed info for products from marketplace
  public abstract void requestProductInfo(String []skus);

  // reset all requests for product
  public abstract void clearRequestedProducts();

  // count purchased items
  private int getNumberOfPurchasedItems()
  {
	  int s=0;

      for (int x=0; x<products.length; x++)
    	  if (products[x].purchased)
    		  s++;

	  return s;
  }

  // get purchased items
  public String []getPurchasedItems()
  {
	  String []skus = new String[getNumberOfPurchasedItems()];

	  int s=0;
      for (int x=0; x<products.length; x++)
    	 if (products[x].purchased)
    	     skus[s++] = products[x].sku;

	  return skus;
  }

  // marks the products with the given sku as no longer purchased
  public void notifyConsume(String sku)
  {
	  for (int x=0; x<products.length; x++)
		 if (products[x].sku.equals(sku))
			products[x].purchased = false;
  }

  // adds a product sku at index
  public void addProductSKUAtIndex(String sku, int index)
  {
      Product p = new Product(sku);
      products[index] = p;
  }
}
