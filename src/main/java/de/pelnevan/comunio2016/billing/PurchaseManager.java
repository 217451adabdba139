/*
 * Wraps IabHelper in-app billing for this app and stores purchase states in an AccountDatabase.
 * Each constructor starts setup asynchronously. onIabSetupFinished sets isSetup and reports to the
 * listener, and QueryInventory, LaunchPurchaseFlow and both Consume methods do nothing but log
 * until it is set. A successful inventory query caches the Inventory, which the Consume methods
 * read, and writes every owned catalog item to the database before rechecking the license. The
 * hosting activity must forward onActivityResult so purchase results reach onIabPurchaseFinished.
 */
package de.pelnevan.comunio2016.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.pelnevan.comunio2016.AccountDatabase;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener {

    private static final String TAG = "PurchaseManager";
    /**
     * Passed to launchPurchaseFlow; the helper matches the request code of results forwarded
     * through onActivityResult against it.
     */
    static final int RC_REQUEST = 13401; // request code for the purchase flow

    IabHelper mHelper;
    /**
     * Stays false until setup reports success; every operation method checks it before calling the
     * helper.
     */
    boolean isSetup;

    private AccountDatabase mPurchaseDatabase = null;
    /**
     * Null until a successful inventory query, so both Consume methods need QueryInventory to have
     * finished first.
     */
    private Inventory mInventory = null;
    private String mPayloadContents = "ver-1.2";

    PurchaseManagerListener parentActivity = null;

    /**
     * Only the sku is kept; the name resource id passed in is not stored.
     */
    public static class CatalogEntry {
        public String sku;

        public CatalogEntry(String sku, int nameId) {
            this.sku = sku;
        }
    }

    /**
     * onQueryInventoryFinished looks up every sku listed here in the inventory; only these items
     * are written to the database.
     */
    public static final CatalogEntry[] CATALOG = new CatalogEntry[]{
            new CatalogEntry("comunio2016_playerstatus", R.string.shop_playerstatus),
            new CatalogEntry("comunio2016_player_stats", R.string.shop_playerstats),
            new CatalogEntry("comunio2016_player_lastpoints", R.string.shop_playerlastpoints),
            new CatalogEntry("comunio2016_bundle", R.string.shop_bundle),
            new CatalogEntry("android.test.purchased", R.string.android_test_purchased), // Google test item, always purchased
            new CatalogEntry("android.test.canceled", R.string.android_test_canceled), // Google test item, always canceled
            new CatalogEntry("android.test.refunded", R.string.android_test_refunded), // Google test item, always refunded
            new CatalogEntry("android.test.item_unavailable", R.string.android_test_item_unavailable) // Google test item, not purchasable
    };

    /*
        Build Billing Purchase Manager
     */
    public PurchaseManager(Context ctx, AccountDatabase db, PurchaseManagerListener parent) {
        mPurchaseDatabase = db;
        parentActivity = parent;

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(ctx, base64EncodedPublicKey);

        mHelper.enableDebugLogging(false);

        isSetup = false;
        // Setup is asynchronous, so calls made before onIabSetupFinished succeeds are logged and
        // ignored.
        mHelper.startSetup(this);

    }


    /*
        Build Billing Purchase Manager with its own account database
     */
    public PurchaseManager(Context ctx, PurchaseManagerListener parent) {
        // A null context leaves no database, and the database writes guarded by null checks are
        // then skipped.
        if (ctx != null) {
            mPurchaseDatabase = new AccountDatabase(ctx);
        }
        parentActivity = parent;

        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(ctx, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        isSetup = false;
        mHelper.startSetup(this);
    }

    /**
     * Releases only the database; the billing helper is left as it is.
     */
    public void Close() {
        if (mPurchaseDatabase != null) {
            mPurchaseDatabase.Close();
        }
    }

    /*
        Start Dialog to purchase an item
    */
    public void LaunchPurchaseFlow(Activity parent, String sku) {
        String payload = "ver-1.6";

        // Also refuses while the helper reports an async operation in progress.
        if (isSetup && (!mHelper.mAsyncInProgress)) {
            mHelper.launchPurchaseFlow(parent, sku, RC_REQUEST,
                    this, payload);
        } else {
            Logging.Write(TAG, "not set up, not launching purchase.");
        }
    }

    /*
        Ask for item info
     */
    public void QueryInventory() {
        if (isSetup) {
            mHelper.queryInventoryAsync(this);
        } else {
            Logging.Write(TAG, "not set up, not querying inventory.");
        }
    }

    public void Consume(String sku) {
        if (isSetup) {
            mHelper.consumeAsync(mInventory.getPurchase(sku), this);
        } else {
            Logging.Write(TAG, "not set up, not consuming item");
        }
    }

    /**
     * Skus with no purchase in the cached inventory are not sent to the helper. The rest are
     * consumed in one batch, and an empty batch makes no helper call.
     */
    public void Consume(List<String> sku) {
        if (isSetup) {
            List<Purchase> p = new ArrayList<Purchase>();
            for (String cur : sku) {
                Purchase pur = mInventory.getPurchase(cur);
                if (pur == null) {
                    if (mPurchaseDatabase != null) {
                        // Records a sku that is not owned as order "unknown", purchase state 2,
                        // consumption state 1, time 0 and an empty payload.
                        mPurchaseDatabase.updatePurchase("unknown", cur, 2, 1, 0, "");
                    }
                } else {
                    p.add(mInventory.getPurchase(cur));
                }
            }
            if (!p.isEmpty()) {
                mHelper.consumeAsync(p, this);
            }
        } else {
            Logging.Write(TAG, "not set up, not consuming item");
        }
    }


    // Callback for when the billing setup is finished
    public void onIabSetupFinished(IabResult result) {
        // The listener hears the outcome either way; only success sets isSetup.
        Logging.Write(TAG, "Setup finished.");

        if (result.isSuccess()) {
            isSetup = true;
            Logging.Write(TAG, "Setup successful.");
        } else {
            Logging.Write(TAG, "Setup not successful.");
        }
        if (parentActivity != null) {
            parentActivity.PurchaseManagerSetupFinished(result.isSuccess(), result.getMessage());
        }
    }

    /*
        Verify the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        if (payload == mPayloadContents)
            return true;

        return true;
    }


    /*
        When viewing our inventory, check what items are already bought
     */
    public void onQueryInventoryFinished(IabResult result,
                                         Inventory inventory) {
        Logging.Write(TAG, "Query inventory finished.");

        // Is it a failure?
        if (result.isFailure()) {
            // On failure the database and the cached inventory stay unchanged, and the listener
            // gets false with the helper's message.
            if (parentActivity != null) {
                parentActivity.PurchaseManagerQueryInventoryFinished(result.isSuccess(), result.getMessage());
            }
            Logging.Write(TAG, "Query inventory was successful.");
            return;
        }

        if (mPurchaseDatabase != null) {
            // The database is reopened before writing. Then each catalog item that is owned and
            // passes the payload check is stored with its order id, sku, states, time and payload.
            mPurchaseDatabase.ReOpen();
            for (int i = 0; i < CATALOG.length; i++) {
                Purchase premiumPurchase = inventory.getPurchase(CATALOG[i].sku);

                if (premiumPurchase != null) {
                    if (verifyDeveloperPayload(premiumPurchase)) {
                        String mysku = premiumPurchase.getSku();
                        Logging.Write(TAG, "update SKU " + mysku);

                        mPurchaseDatabase.updatePurchase(premiumPurchase.getOrderId(), mysku, premiumPurchase.getPurchaseState(), premiumPurchase.getConsumptionState(), premiumPurchase.getPurchaseTime(), premiumPurchase.getDeveloperPayload());
                    }
                }
            }
        }
        // The license is rechecked after the updates, even when no catalog item was owned.
        mPurchaseDatabase.CheckLicense("");

        // Kept for later Consume calls, which look up purchases by sku in it.
        mInventory = inventory;
        // update the UI
        if (parentActivity != null) {
            parentActivity.PurchaseManagerQueryInventoryFinished(result.isSuccess(), result.getMessage());
        }
    }

    /**
     * Returns whether the helper handled the result, so the activity can pass results with other
     * request codes on to its own handling.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /*
        Callback to handle the result of buying something
     */
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Logging.Write(TAG, "Purchase finished: " + result + ", purchase: " + (purchase != null ? purchase.getSku() : null));

        if (result.isSuccess()) {

            Logging.Write(TAG, "Purchase successful.");

            // The purchase object is read only on success; on failure the listener is still told
            // the outcome.
            String mysku = purchase.getSku();
            Logging.Write(TAG, "SKU " + mysku);

            if (mPurchaseDatabase != null) {
                // The same reopen, update and license-check sequence as after an inventory query,
                // applied to the single new purchase.
                mPurchaseDatabase.ReOpen();
                mPurchaseDatabase.updatePurchase(purchase.getOrderId(), mysku, purchase.getPurchaseState(), purchase.getConsumptionState(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
                mPurchaseDatabase.CheckLicense("");
                Logging.Write(TAG, "buy time " + purchase.getPurchaseTime());
            }

        }
        if (parentActivity != null) {
            parentActivity.PurchaseFinished(result.isSuccess(), result.getMessage());
        }
    }

    /*
        Callback to handle the result of consuming something
     */
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (result.isSuccess()) {
            String mysku = purchase.getSku();
            Logging.Write(TAG, "SKU " + mysku);

            if (mPurchaseDatabase != null) {
                // A consumed purchase is stored with purchase state 2, the same value Consume
                // writes for unowned skus. Failed consumes are not recorded and no listener is
                // called.
                mPurchaseDatabase.updatePurchase(purchase.getOrderId(), mysku, 2, purchase.getConsumptionState(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
            }

        }
    }

    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        // Pairs each purchase with the result at the same index, so both lists must line up in
        // length and order.
        for (int i = 0; i < purchases.size(); i++) {
            onConsumeFinished(purchases.get(i), results.get(i));
        }
    }

}
