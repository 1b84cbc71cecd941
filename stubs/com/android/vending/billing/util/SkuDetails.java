// Stand-in for the Play billing helper: a product as the store's catalog describes it.
package com.android.vending.billing.util;

public class SkuDetails {
    final String sku;
    private final String description;
    private final String localCurrency;
    private final String priceMicros;

    public SkuDetails(String sku, String description, String localCurrency, String priceMicros) {
        this.sku = sku;
        this.description = description;
        this.localCurrency = localCurrency;
        this.priceMicros = priceMicros;
    }

    public String getDescription() {
        return description;
    }

    public String getLocalCurrency() {
        return localCurrency;
    }

    public String getPriceMicros() {
        return priceMicros;
    }
}
