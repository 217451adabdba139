/*
 * Callbacks PurchaseManager invokes after billing setup, an inventory query and a purchase, each
 * with a success flag and message.
 */
package de.pelnevan.comunio2016.billing;

public interface PurchaseManagerListener {
    public void PurchaseManagerSetupFinished(boolean success, String errormsg);
    public void PurchaseManagerQueryInventoryFinished(boolean success, String errormsg);
    public void PurchaseFinished(boolean success, String m);
}
