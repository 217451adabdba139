package de.pelnevan.comunio2016.billing;

/**
 * Test code only: makes the store stand-in report an item as bought, the one way a licence is
 * ever paid here.
 */
public class PaidStore {
	public static void pay(String sku) {
		IabHelper.owned.put(sku, new Purchase("order-" + sku, sku, System.currentTimeMillis() / 1000, 0, 0, "ver-1.6"));
	}

	public static void clear() {
		IabHelper.owned.clear();
	}
}
