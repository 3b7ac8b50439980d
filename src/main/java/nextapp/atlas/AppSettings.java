/*
 * Decides whether the Plus features are unlocked and whether a time-limited trial applies.
 * isPlusKeyAvailable caches the unlock in static fields. It checks the cache first, then a signed
 * purchase record kept in a separate "_license" preferences file, then whether a key package is
 * installed that shares a signature with this app. installPlusKey verifies a purchase, stores that
 * record, sets the cache and broadcasts a license-state update, so later getModuleStatePlus and
 * shouldDisplayPlusWelcome calls return without reading storage again. The trial depends on the
 * "testFull" default preference and on the current time being before the cutoff X.
 */
package nextapp.atlas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.GregorianCalendar;

import nextapp.atlas.iab.Purchase;
import nextapp.atlas.iab.Security;

public class AppSettings {
    /**
     * Records how the unlock was found: IAP for a verified stored purchase, APK for the matching
     * key package; it stays null until isPlusKeyAvailable or installPlusKey finds one.
     */
    public enum PlusKeyType {
        IAP,
        APK
    }
    
    /**
     * available means the Plus features may be used; trial means they are usable only through the
     * time-limited trial.
     */
    public enum ModuleState {
        NOT_AVAILABLE(false, false),
        INSTALLED_TRIAL(true, true),
        INSTALLED(true, false);
        
        public final boolean available;
        public final boolean trial;
        
        ModuleState(boolean available, boolean trial) {
            this.available = available;
            this.trial = trial;
        }
    }

    /**
     * Preference key that setTestFull and installPlusKey write with the current time in
     * milliseconds each time they commit a change.
     */
    static final String KEY_LAST_UPDATE = "_lastUpdate";
    
    /**
     * Cutoff in epoch milliseconds, computed once in the static block below from a
     * GregorianCalendar in the default time zone; isTestFullPossible compares the clock against it
     * and getFullFinish reports it.
     */
    public static final long X;
    
    static {
        GregorianCalendar gc = new GregorianCalendar(2014, 7, 23);
        X = gc.getTimeInMillis();
    }
    
    /**
     * Process-wide cache; this class only ever sets it to true after a successful check, and once
     * true, isPlusKeyAvailable skips the storage and package lookups.
     */
    private static boolean plusKeyAvailable;
    private static PlusKeyType plusKeyType;
    
    static {
        plusKeyAvailable = false;
    }
    
    /**
     * Precedence: a found key gives INSTALLED whatever the trial flag says; otherwise
     * INSTALLED_TRIAL needs both "testFull" true and the clock before X; anything else is
     * NOT_AVAILABLE.
     */
    public static ModuleState getModuleStatePlus(Context context) {
        return isPlusKeyAvailable(context) ? ModuleState.INSTALLED
    			: PreferenceManager.getDefaultSharedPreferences(context).getBoolean("testFull", false)
    			&& isTestFullPossible() ? ModuleState.INSTALLED_TRIAL : ModuleState.NOT_AVAILABLE;
    }
    
    public static PlusKeyType getPlusKeyType() {
        return plusKeyType;
    }
    
    /**
     * Returns X whenever "testFull" is set, even after X has passed, so callers must compare it
     * with the clock; -1 means the trial was never enabled.
     */
    public static long getFullFinish(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("testFull", false) ? X : -1;
    }
    
    public static void setTestFull(Context context, boolean newValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("testFull", newValue);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        // commit() writes synchronously, so a following getModuleStatePlus already sees the new
        // flag.
        editor.commit();
    }
    
    public static boolean isTestFullPossible() {
        long time = System.currentTimeMillis();
        return time < X;
    }

    /**
     * Reads the record stored by installPlusKey. A missing JSON or signature returns false before
     * any verification; otherwise Security.verifyPurchase checks the signature against
     * APP_LICENSE_KEY.
     */
    private static boolean validateStoredKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_license", Context.MODE_MULTI_PROCESS);
        String json = preferences.getString("plus_json", null);
        String signature = preferences.getString("plus_signature", null);
        
        if(json == null || signature == null)
            return false; 
        return Security.verifyPurchase(Atlas.APP_LICENSE_KEY, json, signature);
    }
    
    /**
     * Compares the signing certificates of the given package and of this app pair by pair and
     * returns true on the first equal pair. An uninstalled package throws NameNotFoundException,
     * which returns false.
     */
    private static boolean validateKeyPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo appPkgInfo = pm.getPackageInfo(Atlas.PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            if(pkgInfo == null || appPkgInfo == null)
                return false;
            
            for(Signature pkgSig : pkgInfo.signatures) {
                String pkgSigText = pkgSig.toCharsString();
                for(Signature appSig : appPkgInfo.signatures) {
                    String appSigText = appSig.toCharsString();
                    if(pkgSigText != null && pkgSigText.equals(appSigText))
                        return true;
                }
            }
            return false;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
        
    }
    
    /**
     * Rejects a purchase with another SKU, or with missing or unverifiable signed data, before
     * touching storage. Only after the commit does it set the cache and send
     * ACTION_LICENSE_STATE_UPDATE through LocalBroadcastManager, which reaches only receivers
     * inside this app; true is returned only on that path.
     */
    public static boolean installPlusKey(Context context, Purchase plusLicense) {
        if(!Atlas.SKU_PLUS_LICENSE.equals(plusLicense.getSku())) {
            return false;       
        }
        String json = plusLicense.getOriginalJson();
        String signature = plusLicense.getSignature();
        if(json == null || signature == null
                || !Security.verifyPurchase(Atlas.APP_LICENSE_KEY, json, signature)) {
            return false;
        }
        // Same file name, mode and keys that validateStoredKey reads; changing one side without
        // the other would lose the stored unlock.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_license", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("plus_item_type", plusLicense.getItemType());
        editor.putString("plus_json", json);
        editor.putString("plus_signature", signature);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
        plusKeyType = PlusKeyType.IAP;
        plusKeyAvailable = true;
        
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(Atlas.ACTION_LICENSE_STATE_UPDATE);
        lbm.sendBroadcast(intent);
        
        return true;
    }
    
    /**
     * Checks in order: the cache, then the stored purchase (IAP), then the key package (APK). A
     * false result does not short-circuit later calls, so each call repeats both checks until one
     * succeeds.
     */
    private static boolean isPlusKeyAvailable(Context context) {
        if(plusKeyAvailable) {
           return true;
        }
        
        plusKeyAvailable = validateStoredKey(context);
        if(plusKeyAvailable) {
            plusKeyType = PlusKeyType.IAP;
        }

        // Fall back to the separate key package.
        if(!plusKeyAvailable) {
            plusKeyAvailable = validateKeyPackage(context, Atlas.PACKAGE_PLUS_KEY);
            if(plusKeyAvailable)
                plusKeyType = PlusKeyType.APK;
        }
        
        return plusKeyAvailable;
    }
    
    /**
     * True only while a key is found and Settings reports that the Plus welcome has not yet been
     * completed.
     */
    public static boolean shouldDisplayPlusWelcome(Context context, Settings settings) {
        return isPlusKeyAvailable(context) && !settings.isPlusWelcomeComplete(); 
    }
}
