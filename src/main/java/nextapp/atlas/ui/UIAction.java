package nextapp.atlas.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nextapp.atlas.Atlas;

/**
 * Actions which leave the application.
 */
public class UIAction {

    private static final String WEB_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the store listing of a package in the store application, or in a browser when no store
     * application is installed.
     */
    public static void openStorePackage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Atlas.MARKET_URL_PREFIX + packageName)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE_URL_PREFIX + packageName)));
        }
    }
}
