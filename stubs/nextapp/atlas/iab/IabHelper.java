/*
 * Billing stand-in, written for this project: the app's in-app billing classes answer as on a device
 * without a store. Setup fails, so no inventory and no purchase are ever had, and Plus stays locked.
 */
package nextapp.atlas.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

/**
 * In-app billing helper. Its answer as a device without a store comes from two small methods,
 * connectToBillingService() and startPurchase(), which report billing as unavailable; the rest is
 * the helper's ordinary bookkeeping. After a failed setup, queryInventoryAsync() and
 * launchPurchaseFlow() throw IllegalStateException.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Extras of the purchase activity's result.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String TAG = "nextapp.atlas.iab";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    protected final Context context;
    protected final String signatureBase64;
    protected boolean debugLog = false;
    protected boolean setupDone = false;
    protected boolean disposed = false;

    /**
     * The purchase flow waiting for its activity result: request code, item type and listener
     * (null when none is pending).
     */
    protected int purchaseRequestCode;
    protected String purchasingItemType;
    protected OnIabPurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is the app's licence key, against which purchases are verified.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Connects to the store and reports the result to listener before returning.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("Billing helper set up twice.");
        }
        IabResult result = connectToBillingService();
        setupDone = result.isSuccess();
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Binds to the store's billing service. There is no store: billing is unavailable.
     */
    protected IabResult connectToBillingService() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device.");
    }

    /**
     * Reports the owned purchases to listener on the main thread.
     *
     * @throws IllegalStateException if setup has not succeeded or the helper was disposed of
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("query inventory");
        final Inventory inventory = queryInventory();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory loaded."), inventory);
                }
            }
        });
    }

    /**
     * The purchases the store reports as owned: none.
     */
    protected Inventory queryInventory() {
        return new Inventory();
    }

    /**
     * Starts buying sku; the outcome comes through handleActivityResult() with requestCode, or at
     * once to listener when the purchase cannot start.
     *
     * @throws IllegalStateException if setup has not succeeded or the helper was disposed of
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("start a purchase");
        IabResult result = startPurchase(act, sku, ITEM_TYPE_INAPP, requestCode, extraData);
        if (result.isSuccess()) {
            purchaseRequestCode = requestCode;
            purchasingItemType = ITEM_TYPE_INAPP;
            purchaseListener = listener;
        } else {
            logDebug("Purchase not started: " + result);
            if (listener != null) {
                listener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Opens the store's purchase screen for a result with requestCode. There is no store: billing
     * is unavailable.
     */
    protected IabResult startPurchase(Activity act, String sku, String itemType, int requestCode, String extraData) {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device.");
    }

    /**
     * Returns false, doing nothing, unless a purchase flow with this request code is pending.
     * Otherwise reports the purchase (verified against the licence key) or the failure to the flow's
     * listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode != BILLING_RESPONSE_RESULT_OK ? responseCode : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing.");
            } else if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Releases the helper; it cannot be set up or used afterwards.
     */
    public void dispose() {
        setupDone = false;
        disposed = true;
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper already disposed.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing not set up, cannot " + operation + ".");
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
