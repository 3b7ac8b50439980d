/*
 * Billing stand-in, written for this project: the app's in-app billing classes answer as on a device
 * without a store. Setup fails, so no inventory and no purchase are ever had, and Plus stays locked.
 */
package nextapp.atlas.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its item type ("inapp" or "subs"), the signed purchase JSON
 * and the store's signature of that JSON. The SKU is the JSON's "productId".
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId", null);
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + ", " + sku + ")";
    }
}
