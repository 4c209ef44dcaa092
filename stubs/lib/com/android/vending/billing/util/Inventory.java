// Stand-in for the store's in-app billing helper library (com.android.vending.billing.util),
// which is not served on Maven Central: the items the user owns, as the store reports them.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    /**
     * Holds purchases only, no item details such as prices.
     */
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    /** The purchase of the item, or null when the user does not own it. */
    public Purchase a(String sku) {
        return purchases.get(sku);
    }
}
