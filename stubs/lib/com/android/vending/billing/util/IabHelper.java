// Stand-in for the store's in-app billing helper library (com.android.vending.billing.util),
// which is not served on Maven Central. It stands in for the store's billing service too, and
// that store answers unpaid: set-up succeeds, the inventory holds no purchase and every purchase
// flow fails with a store error. Only a test's own call to setItemOwnedForTest marks an item owned.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    /** The store's record of the items the user owns. */
    private static final Set<String> ownedItems = Collections.synchronizedSet(new HashSet<String>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Context and key are ignored. The real helper keeps the key to check each purchase's
     * signature, and this one checks nothing.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: records in the store that the user owns (or no longer owns) the item. */
    public static void setItemOwnedForTest(String sku, boolean owned) {
        if (owned) {
            ownedItems.add(sku);
        } else {
            ownedItems.remove(sku);
        }
    }

    /** Connects to the store; the listener is told on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second startSetup is accepted and reports success again, where the real helper throws
        // IllegalStateException once it is set up.
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed)
                    return;
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful"));
            }
        });
    }

    /** Set up. */
    public boolean c() {
        return setupDone;
    }

    /** Disposed of. */
    public boolean d() {
        return disposed;
    }

    /** Ends the pending asynchronous call, if any. */
    public void b() {
        asyncInProgress = false;
    }

    /** Disposes of the helper: no listener is told anything afterwards. */
    public void a() {
        setupDone = false;
        disposed = true;
    }

    /** Asks the store which items the user owns; the listener is told on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        startAsync();
        // The real helper queries the store on a background thread. Here the answer is built
        // inside the main-thread post, so it arrives only when the main looper runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                if (disposed)
                    return;
                Inventory inventory = new Inventory();
                synchronized (ownedItems) {
                    for (String sku : ownedItems)
                        inventory.addPurchase(new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful"), inventory);
            }
        });
    }

    /**
     * Asks the store to sell the item. This store shows no buy screen and takes no payment: it
     * answers at once, "already owned" for an owned item and a billing error otherwise.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        startAsync();
        IabResult result = ownedItems.contains(sku)
                ? new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned")
                : new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Unable to buy item: billing unavailable");
        asyncInProgress = false;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Returns true when the activity result belongs to a purchase flow; no flow of this store waits for one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void startAsync() {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up");
        if (asyncInProgress)
            throw new IllegalStateException("Another billing operation is in progress");
        asyncInProgress = true;
    }
}
