/*
 * Plain holder for one owned item as the store reports it. The constructor takes every value and
 * the getters only read them back, so a Purchase is filled once at creation and never changed by
 * the shown code.
 */
package de.pelnevan.comunio2016.billing;

/**
 * One bought item as the store reports it.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    int mConsumptionState;
    String mDeveloperPayload;

    /**
     * Takes the six values in field order; getSku is the value Inventory uses as the map key, so a
     * second purchase with the same SKU replaces the first there.
     */
    public Purchase(String orderId, String sku, long purchaseTime, int purchaseState, int consumptionState, String developerPayload) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mConsumptionState = consumptionState;
        mDeveloperPayload = developerPayload;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public int getConsumptionState() { return mConsumptionState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
