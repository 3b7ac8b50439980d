/*
 * Robolectric tests for how the page's WebViewClient hands links to installed apps. setUp
 * registers activities that handle browsable VIEW intents for tel, mailto and https.
 * shouldOverrideUrlLoading returning true means the browser took the link and showed a chooser of
 * apps; false means the WebView loads it itself. The tests cover choosing an app, cancelling the
 * chooser, https links that reach a chooser only once VIDEO's package is installed, and the
 * "externalAppSupport" setting turning all of this off.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.nextStarted;
import static nextapp.atlas.testing.AppTesting.preferences;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import nextapp.atlas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppTest {

    private static final ComponentName DIALER = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Compose");
    private static final ComponentName READER = new ComponentName("com.example.reader", "com.example.reader.Open");
    /**
     * VIDEO is installed only in the third test. It then makes https links open a chooser that
     * lists only this app, not READER.
     */
    private static final ComponentName VIDEO = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Watch");

    @Before
    public void setUp() {
        completeSetup();
        install(DIALER, "tel");
        install(MAIL, "mailto");
        install(READER, "https");
    }

    @Test
    public void telLinkOffersTheAppsAndChoosingOneOpensIt() {
        MainBrowserActivity browser = startBrowser(null).get();
        WebView webView = webViews(browser).get(0);

        // Only DIALER handles tel, so the chooser holds one row. Clicking it starts DIALER with
        // the tel URL as the data and closes the chooser.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "tel:5551234"));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.open_with_app_dialog_title), shadowOf(chooser).getTitle().toString());
        ListView apps = find(chooser.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        idle();

        Intent started = nextStarted(browser);
        assertEquals(DIALER, started.getComponent());
        assertEquals("tel:5551234", started.getDataString());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void cancelLoadsTheUrlInTheBrowser() {
        MainBrowserActivity browser = startBrowser(null).get();
        WebView webView = webViews(browser).get(0);

        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        // The negative button hands the link back to the WebView, which loads mailto itself, and
        // no activity is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("mailto:someone@example.org", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted(browser));
    }

    @Test
    public void otherSchemesGoOnlyToPriorityAppsAndTheSettingTurnsAppsOff() {
        MainBrowserActivity browser = startBrowser(null).get();
        WebView webView = webViews(browser).get(0);
        WebViewClient client = client(webView);

        // Only an ordinary app (and the browser itself) handles https: the browser loads it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://video.example/watch"));
        // A listed scheme with no app at all is also left to the browser.
        assertFalse(client.shouldOverrideUrlLoading(webView, "magnet:?xt=urn:btih:0123"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        install(VIDEO, "https");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://video.example/watch"));
        ListView apps = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(1, apps.getAdapter().getCount());
        // Cleared so the null check below catches any new dialog, not the one just shown.
        ShadowAlertDialog.reset();

        // With the setting off, even tel, which has an app, goes to the WebView and no chooser
        // appears.
        preferences().edit()
                .putBoolean("externalAppSupport", false).commit();
        assertFalse(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static void install(ComponentName component, String scheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The filter matches the VIEW intents with the default and browsable categories that a
        // link produces for this scheme.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
