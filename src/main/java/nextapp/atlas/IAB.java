/*
 * Wraps IabHelper for one activity. The constructor starts billing setup asynchronously; when
 * setup finishes, it registers a purchase-update receiver and queries the inventory, and an owned
 * Plus license found there is passed to AppSettings.installPlusKey. launchPlusPurchase starts the
 * purchase flow, and the activity's results reach the helper through handleActivityResult. The
 * purchase listener then installs the key and broadcasts ACTION_UPGRADE_PURCHASED. dispose
 * unregisters the receiver and releases the helper, and it also runs internally when setup throws.
 */
package nextapp.atlas;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import nextapp.atlas.iab.IabBroadcastReceiver;
import nextapp.atlas.iab.IabHelper;
import nextapp.atlas.iab.IabResult;
import nextapp.atlas.iab.Inventory;
import nextapp.atlas.iab.Purchase;

public class IAB {
    private static final int RC_REQUEST_PURCHASE = 1001;

    private final Activity activity;
    private final LocalBroadcastManager lbm;
    private final IabHelper iabHelper;
    private IabBroadcastReceiver iabBroadcastReceiver;

    /**
     * disposed makes dispose run once and makes late inventory results be ignored; failed turns
     * launchPlusPurchase into a no-op.
     */
    private boolean disposed = false;
    private boolean failed = false;
    
    public IAB(final Activity activity) {
        this.activity = activity;
    	lbm = LocalBroadcastManager.getInstance(activity);
        iabHelper = new IabHelper(activity, Atlas.APP_LICENSE_KEY);
        iabHelper.enableDebugLogging(true);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabResult result) {
                try {
                    // A failed setup is only logged, and the code goes on to register and query;
                    // an IllegalStateException from those steps marks this instance failed and
                    // disposes it.
                    if (!result.isSuccess()) {
                        Log.w(Atlas.LOG_TAG, "Failed to start in-app-billing.");
                    }

                    iabBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    activity.registerReceiver(iabBroadcastReceiver, broadcastFilter);

                    iabHelper.queryInventoryAsync(iabQueryInventoryFinishedListener);
                } catch (final IllegalStateException e) {
                    failed = true;
                    Log.d(Atlas.LOG_TAG, "Failed to set up in-app billing, disabling feature for this instance.");
                    dispose();
                }
            }
        });
    }
    
    public void dispose() {
        if (!disposed) {
            disposed = true;
            
            // The receiver is still null if setup never reached registration, so there is nothing
            // to unregister.
            if (iabBroadcastReceiver != null) {
                activity.unregisterReceiver(iabBroadcastReceiver);
            }
            
            if (iabHelper != null) {
                try {
                    iabHelper.dispose();
                } catch (IllegalStateException e) {
                    failed = true;
                    Log.d(Atlas.LOG_TAG, "Failed to dispose in-app-billing.");
                }
            }
        }
    }
    
    /**
     * Returns true when the helper recognized and handled the request code.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        return iabHelper.handleActivityResult(requestCode, responseCode, intent);
    }

    private IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
        }
    };

    private IabHelper.QueryInventoryFinishedListener iabQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Setup can finish after dispose, so results arriving then are dropped.
            if (disposed) return;
            
            if (result.isFailure()) {
                Log.d(Atlas.LOG_TAG, "IAB: Failed to retrieve inventory.");
                return;
            }

            Purchase plusLicense = inventory.getPurchase(Atlas.SKU_PLUS_LICENSE);
            if (plusLicense != null) {
                AppSettings.installPlusKey(activity, plusLicense);
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase plusLicense) {
            // installed is true only when the result succeeded, a purchase came back, and
            // installPlusKey verified and stored it; this broadcast follows the
            // ACTION_LICENSE_STATE_UPDATE that installPlusKey already sent.
            boolean installed = false;
            if (result != null && result.isSuccess() && plusLicense != null) {
                installed = AppSettings.installPlusKey(activity, plusLicense);
            }

            if (installed) {
                Intent intent = new Intent(Atlas.ACTION_UPGRADE_PURCHASED);
                lbm.sendBroadcast(intent);
            }
        }
    };
    
    public boolean isFailed() {
        return failed;
    }
    
    /**
     * RC_REQUEST_PURCHASE is the request code the helper later matches in handleActivityResult.
     */
    public void launchPlusPurchase() {
        if(failed) return;
        String payload = "";
        iabHelper.launchPurchaseFlow(activity, Atlas.SKU_PLUS_LICENSE, RC_REQUEST_PURCHASE, onPurchaseFinishedListener, payload);
    }
}
