/*
 * Billing stand-in, written for this project: the app's in-app billing classes answer as on a device
 * without a store. Setup fails, so no inventory and no purchase are ever had, and Plus stays locked.
 */
package nextapp.atlas.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases owned, by SKU. Starts empty.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * The purchase of sku, or null if it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
