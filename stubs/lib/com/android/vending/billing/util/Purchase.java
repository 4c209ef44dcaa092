// Stand-in for the store's in-app billing helper library (com.android.vending.billing.util),
// which is not served on Maven Central: one item the user owns.
package com.android.vending.billing.util;

public class Purchase {

    /**
     * Holds only the SKU, with no order token or signature.
     */
    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
