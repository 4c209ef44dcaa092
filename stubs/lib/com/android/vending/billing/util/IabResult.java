// Stand-in for the store's in-app billing helper library (com.android.vending.billing.util),
// which is not served on Maven Central: the outcome of a billing call.
package com.android.vending.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The store's response code (0: OK, 7: item already owned, -1005: cancelled by the user). */
    public int a() {
        return response;
    }

    /** True when the call failed. */
    public boolean d() {
        return response != IabHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
