// Stand-in for the Play billing helper: the product details and purchases of one store answer.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /**
     * Public here so that tests can fill in details; in Play's helper Inventory, addSkuDetails is
     * package-private.
     */
    public void addSkuDetails(SkuDetails d) {
        details.put(d.sku, d);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }

    public void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
