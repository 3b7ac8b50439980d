/*
 * An Application subclass that mostly holds app-wide constants: intent action and extra names
 * built from shared prefixes, internal and external URL prefixes, activity class names, request
 * and result codes, time and size limits, and the license identifiers that AppSettings and IAB
 * use. Three static helpers act on these constants. setResultOpenUrl packages a URL as an activity
 * result, isUrlInternal tests for the internal prefix, and forceCloseWebViewFailure ends the
 * process, optionally scheduling a relaunch first. externalProtocols is built once in a static
 * block and cannot be modified.
 */
package nextapp.atlas;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nextapp.atlas.ui.MainBrowserActivity;

public class Atlas extends Application {
    public static final String LOG_TAG = "nextapp.atlas";
    
    public static final String PACKAGE_NAME = "nextapp.atlas";
    /**
     * Package of the separate key app whose signature AppSettings compares with this app's to
     * unlock Plus.
     */
    public static final String PACKAGE_PLUS_KEY = "nextapp.atlas.rk";

    /**
     * Each ACTION_ and EXTRA_ constant below is a prefix plus a name, e.g. ACTION_MODEL_NEW is
     * "nextapp.atlas.ACTION.MODEL_NEW".
     */
    public static final String ACTION_PREFIX = "nextapp.atlas.ACTION.";
    public static final String EXTRA_PREFIX = "nextapp.atlas.EXTRA.";

    /**
     * Sent by AppSettings.installPlusKey through LocalBroadcastManager after a verified purchase
     * has been stored.
     */
    public static final String ACTION_LICENSE_STATE_UPDATE = ACTION_PREFIX + "LICENSE_STATE_UPDATE";
    public static final String ACTION_MODEL_NEW = ACTION_PREFIX + "MODEL_NEW";
    public static final String ACTION_MODEL_UPDATE = ACTION_PREFIX + "MODEL_UPDATE";
    public static final String ACTION_CONTENT_FILTER_UPDATE = ACTION_PREFIX + "CONTENT_FILTER_UPDATE";
    public static final String ACTION_CONTENT_FILTER_UPDATE_FAIL = ACTION_PREFIX + "CONTENT_FILTER_UPDATE_FAIL";
    public static final String ACTION_INITIATE_UPGRADE = ACTION_PREFIX + "INITIATE_UPGRADE";
    public static final String ACTION_FORCE_RESTART = ACTION_PREFIX + "FORCE_RESTART";
    public static final String ACTION_SHUTDOWN_TIMEOUT = ACTION_PREFIX + "SHUTDOWN_TIMEOUT";
    /**
     * Sent by IAB only when a completed purchase was verified and installed.
     */
    public static final String ACTION_UPGRADE_PURCHASED = ACTION_PREFIX + "UPGRADE_PURCHASED";

    public static final String EXTRA_URL = EXTRA_PREFIX + "URL";
    public static final String EXTRA_MODEL_ID = EXTRA_PREFIX + "MODEL_ID";
    public static final String EXTRA_ENABLE_EARLY_EXIT = EXTRA_PREFIX + "ENABLE_EARLY_EXIT";
    public static final String EXTRA_NEW_WINDOW = EXTRA_PREFIX + "NEW_WINDOW";
    public static final String EXTRA_PAGE_DETAIL = EXTRA_PREFIX + "PAGE_DETAIL";
    
    public static final String URL_PREFIX_ABOUT = "about:";

    // Internal URL namespace.
    public static final String URL_PREFIX_INTERNAL = "atlas:";

    // Internal URLs
    public static final String URL_PROPERTIES = URL_PREFIX_INTERNAL + "properties";
    /**
     * All internal URLs share URL_PREFIX_INTERNAL, so isUrlInternal matches each of them.
     */
    public static final String URL_PLUS = URL_PREFIX_INTERNAL + "plus";
    public static final String URL_BOOKMARKS = URL_PREFIX_INTERNAL + "bookmarks";
    public static final String URL_RECOVERY = URL_PREFIX_INTERNAL + "recovery";

    // External URL namespaces
    public static final String URL_PREFIX_MAGNET = "magnet:";
    public static final String URL_PREFIX_TEL = "tel:";

    /**
     * A package name is appended to form a store details URL, e.g. this prefix plus
     * PACKAGE_PLUS_KEY.
     */
    public static final String MARKET_URL_PREFIX = "market://details?id=";
    
    // Implementation classes
    public static final String ACTIVITY_ABOUT = "nextapp.atlas.ui.AboutActivity";
    /**
     * Fully qualified activity class names kept as strings, so intents can be built by name.
     */
    public static final String ACTIVITY_BOOKMARK_IMPORT = "nextapp.atlas.ui.BookmarkImportActivity";
    public static final String ACTIVITY_COOKIE_VIEWER = "nextapp.atlas.ui.CookieViewerActivity";
    public static final String ACTIVITY_GEOLOCATION_SETTINGS = "nextapp.atlas.ui.GeolocationSettingsActivity";
    public static final String ACTIVITY_HISTORY = "nextapp.atlas.ui.HistoryActivity";
    public static final String ACTIVITY_MAIN_BROWSER = "nextapp.atlas.ui.MainBrowserActivity";
    public static final String ACTIVITY_PAGE_DETAIL = "nextapp.atlas.ui.PageDetailActivity";
    public static final String ACTIVITY_SETTINGS = "nextapp.atlas.ui.preference.SettingsActivity";
    public static final String ACTIVITY_SETUP = "nextapp.atlas.ui.SetupActivity";
    public static final String ACTIVITY_SITE_MANAGER = "nextapp.atlas.ui.SiteManagerActivity";
    public static final String ACTIVITY_SOURCE = "nextapp.atlas.ui.SourceActivity";

    public static final String SUGGEST_USER_AGENT = "Android/1.0";

    /**
     * Desktop browser user agent string.
     */
    @Deprecated
    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.141 Safari/537.36";

    public static final int REQUEST_ID_STANDARD = 1000;
    public static final int REQUEST_ID_FILE_CHOOSER = 1001;
    public static final int REQUEST_ID_PRIVATE_BROWSER_TIMEOUT = 1002;

    /**
     * Custom result codes start at 2, above the platform's RESULT_CANCELED (0), RESULT_OK (-1) and
     * RESULT_FIRST_USER (1); RESULT_ID_OPEN_URL carries EXTRA_URL, set by setResultOpenUrl.
     */
    public static final int RESULT_ID_OPEN_URL = 2;
    public static final int RESULT_ID_SETTINGS_UPDATE = 3;
    public static final int RESULT_ID_OPEN_UPGRADE = 4;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product stays below the int limit, so
     * it does not overflow before widening to long.
     */
    public static final long CONTENT_FILTER_CACHE_MAX_AGE = 24 * 60 * 60 * 1000;
    
    /**
     * 10 * 1000 = 10,000 ms between content filter retries.
     */
    public static final long FILTER_RETRY_INTERVAL = 10 * 1000;
    
    /**
     * The inventory lookup and purchase flow in IAB use this SKU, and installPlusKey rejects a
     * purchase with any other.
     */
    public static final String SKU_PLUS_LICENSE = "plus_license_key";

    /**
     * Key that AppSettings uses to verify purchase signatures and that IAB passes to IabHelper.
     */
    public static final String APP_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    public static final int TEXT_ZOOM_MINIMUM = 25;

    public static final int TEXT_ZOOM_MAXIMUM = 400;
            
    public static final int CLOSED_WINDOW_QUEUE_SIZE = 10;
    /**
     * Not final, so it can be changed at runtime; the default is 5 * 1000 = 5,000 ms.
     */
    public static long DOUBLE_BACK_BUTTON_PRESS_MAXIMUM_INTERVAL = 5 * 1000;

    public static final long ANIMATION_START_DELAY = 50;

    public static final long ANIMATION_DURATION_ACTION_MODE = 300;
    public static final long ANIMATION_DURATION_CIRCULAR_REVEAL = 500;
    public static final long ANIMATION_DURATION_CONTENT = 275;
    public static final long ANIMATION_DURATION_CONTENT_FLIP = 500;
    
    /**
     * Evaluated once at class load; true only on API levels below 19.
     */
    public static final boolean WEBVIEW_PRIVATE_BROWSING_SUPPORT = Build.VERSION.SDK_INT < 19;
    
    public static final long TIME_1_MINUTE = 60000;
    /**
     * 60,000 * 60 * 24 = 86,400,000 ms, the same value as CONTENT_FILTER_CACHE_MAX_AGE.
     */
    public static final long TIME_1_DAY = TIME_1_MINUTE * 60 * 24;
    
    public static final String BOOKMARKS_FILE_NAME = "Bookmarks.xbel";
    public static final String PRIVATE_BROWSER_STATE_FILE_NAME = "private_browser";
    public static final String STATE_DIR_NAME = "State";
    public static final String SITE_DATA_DIR_NAME = "SiteData";
    public static final String CONTENT_FILTER_CACHE_DIR_NAME = "ContentFilterCache";
    
    public static final long TIME_RETAIN_URL_EDIT = 30000;
    
    // URL schemes treated as external protocols.
    public static final Set<String> externalProtocols;
    static {
        // Schemes are stored without the trailing colon, unlike the URL_PREFIX_ constants, so a
        // lookup must use the bare scheme; the unmodifiable wrapper makes add() throw
        // UnsupportedOperationException.
        Set<String> s = new HashSet<String>();
        s.add("magnet");
        s.add("market");
        s.add("tel");
        s.add("mailto");
        externalProtocols = Collections.unmodifiableSet(s);
    }

    /**
     * EXTRA_NEW_WINDOW is added only when newWindow is true, so a receiver must treat a missing
     * extra as false.
     */
    public static void setResultOpenUrl(Activity activity, String url, boolean newWindow) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_URL, url);
        if (newWindow) {
            intent.putExtra(EXTRA_NEW_WINDOW, true);
        }
        activity.setResult(RESULT_ID_OPEN_URL, intent);
    }
    
    /**
     * When restart is true, an RTC alarm launches MainBrowserActivity 100 ms later, and
     * System.exit(0) runs right after scheduling it. FLAG_CANCEL_CURRENT replaces any pending
     * intent that has the same request code.
     */
    public static void forceCloseWebViewFailure(Context context, boolean restart) {
        Log.w(LOG_TAG, "Application invoking System.exit() by user request due to non-correctable failure of Android WebView API.");
        if (restart) {
            Intent intent = new Intent(context, MainBrowserActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_ID_STANDARD, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }
        System.exit(0);
    }

    /**
     * A null URL returns false; the match is a case-sensitive prefix test on "atlas:", so "about:"
     * URLs do not count as internal.
     */
    public static boolean isUrlInternal(String url) {
        return url != null && url.startsWith(URL_PREFIX_INTERNAL);
    }
    
    /**
     * Schema versions for the history and geolocation databases.
     */
    public static final int CURRENT_DB_VERSION_HISTORY = 1;
    public static final int CURRENT_DB_VERSION_GEOLOCATION = 1;

    public static final boolean DEBUG_LICENSE = false;
    public static final boolean DEBUG_LOG_BLOCKING = false;
    public static final boolean DEBUG_TEST_LICENSE_INSTALL = false;
    public static final boolean DEBUG_LOG_METRICS = false;
}
