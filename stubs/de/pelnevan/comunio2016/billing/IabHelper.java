/*
 * Stand-in for the app store's in-app billing link. No store can be had here: setup succeeds,
 * the store reports nothing owned, and a purchase never completes, so every licence stays unpaid.
 * Only test code may put items into {@link #owned}.
 */
package de.pelnevan.comunio2016.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** what the store reports as owned; empty: nothing is ever paid */
    static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public boolean mAsyncInProgress = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Setup always reports OK here and binds to no billing service, while the public helper
     * reports a failure result when billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (owned) {
            for (Purchase p : owned.values())
                inv.addPurchase(p);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * Every purchase here ends as USER_CANCELED with a null Purchase, posted to the main looper.
     * The public helper opens the store's purchase screen and reports the outcome from
     * handleActivityResult, which here always returns false.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed: no store."), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : purchases)
            results.add(consume(p));
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * Always OK here, even for a SKU that was never owned. The public helper asks the store to
     * consume the purchase's token.
     */
    private IabResult consume(Purchase p) {
        synchronized (owned) {
            owned.remove(p.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku());
    }
}
