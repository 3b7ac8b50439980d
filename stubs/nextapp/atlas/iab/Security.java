/*
 * Billing stand-in, written for this project: the app's in-app billing classes answer as on a device
 * without a store. Setup fails, so no inventory and no purchase are ever had, and Plus stays locked.
 */
package nextapp.atlas.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of purchase data.
 */
public class Security {
    private static final String TAG = "nextapp.atlas.iab";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature (base64) is a valid SHA1withRSA signature of signedData (UTF-8) by
     * the RSA key base64PublicKey (base64 of an X.509 SubjectPublicKeyInfo). Anything missing or
     * undecodable gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            // Bad base64, bad key, missing algorithm, malformed signature.
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
