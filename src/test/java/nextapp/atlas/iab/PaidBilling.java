package nextapp.atlas.iab;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import nextapp.atlas.AppSettings;
import nextapp.atlas.Atlas;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only: makes the billing stand-in answer as a store where Plus can be bought, with purchases
 * signed by a key made here. Tests use it with
 * {@code @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")}
 * and call {@link #reset()} afterwards; the app's own checks run unchanged.
 */
public final class PaidBilling {
    private static final KeyPair KEYS = generateKeys();
    private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    /** Whether the store reports Plus as already owned when the app asks for its inventory. */
    public static boolean owned = true;

    private PaidBilling() {}

    public static String json(String sku) {
        return "{\"orderId\":\"test-order\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
    }

    public static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KEYS.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Purchase purchase(String sku, String signature) {
        try {
            return new Purchase(IabHelper.ITEM_TYPE_INAPP, json(sku), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's answer to the purchase screen, as handed to onActivityResult. */
    public static Intent purchaseResult(String sku, String signature) {
        return new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json(sku))
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
    }

    /** Forgets the licence the process cached and the store's state, so the next test starts unpaid. */
    public static void reset() throws ReflectiveOperationException {
        owned = true;
        for (String name : new String[] {"plusKeyAvailable", "plusKeyType"}) {
            Field field = AppSettings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("plusKeyAvailable") ? (Object) false : null);
        }
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store: billing is available, the inventory holds Plus while {@link #owned}, purchases start. */
    @Implements(IabHelper.class)
    public static class Store {
        @Implementation
        protected IabResult connectToBillingService() {
            return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Test store.");
        }

        @Implementation
        protected Inventory queryInventory() {
            Inventory inventory = new Inventory();
            if (owned) {
                String json = json(Atlas.SKU_PLUS_LICENSE);
                inventory.addPurchase(purchase(Atlas.SKU_PLUS_LICENSE, sign(json)));
            }
            return inventory;
        }

        @Implementation
        protected IabResult startPurchase(Activity act, String sku, String itemType, int requestCode, String extraData) {
            return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Test purchase started.");
        }
    }

    /** The store's signing key stands in for the app's licence key; the real verification runs. */
    @Implements(Security.class)
    public static class StoreKey {
        @Implementation
        public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
            return reflector(SecurityReflector.class).verifyPurchase(PUBLIC_KEY, signedData, signature);
        }
    }

    @ForType(Security.class)
    interface SecurityReflector {
        @Static
        @Direct
        boolean verifyPurchase(String base64PublicKey, String signedData, String signature);
    }
}
