/*
 * Checks the paid Plus upgrade as the user meets it. It covers the purchase button on the upgrade
 * page, the licence kept in the app's "_license" shared preferences, the welcome dialog, and the
 * gates Plus opens: menu items, two switches, the site manager and the window limit. Tests
 * configured with PaidBilling's shadows route purchases through a test store whose answers arrive
 * through onActivityResult. The other tests run without those shadows. windowsBeforeRefusal uses
 * the limit of six set in setUp to tell the free limit of four from the Plus limit.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.time.Duration;
import nextapp.atlas.AppSettings;
import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.iab.PaidBilling;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlusTest {

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        // Room for more than the 4 windows allowed without Plus.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("windowLimit", "6").commit();
    }

    @After
    public void resetBilling() throws ReflectiveOperationException {
        PaidBilling.reset();
    }

    @Test
    public void withoutPlusThePurchaseButtonOpensTheStoreListingAndEveryGateStaysClosed() {
        // No billing shadows are set here, so the purchase button opens the store listing instead.
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        openPlusPage(browser);
        assertNotNull(browser.findViewById(R.id.purchase));

        browser.findViewById(R.id.purchase).performClick();
        idle();
        // The first click opens a market: URI for the listing.
        Intent store = AppTesting.nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=nextapp.atlas.rk", store.getDataString());

        // No store app: the listing opens on the web.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        browser.findViewById(R.id.purchase).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=nextapp.atlas.rk",
                AppTesting.nextStarted(browser).getDataString());

        assertGates(browser, false);
        assertEquals(4, windowsBeforeRefusal(browser));
    }

    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void newPurchaseIsInstalledWelcomedOnceAndOpensTheGates() {
        // owned = false makes the store report no purchase at start, so the gates begin closed.
        PaidBilling.owned = false;
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(null);
        MainBrowserActivity browser = controller.get();
        WebView webView = openPlusPage(browser);
        browser.findViewById(R.id.purchase).performClick();
        idle();
        // With the store shadowed, the purchase button starts no intent, and the gates stay closed
        // until a result arrives.
        assertNull(AppTesting.nextStarted(browser));
        assertGates(browser, false);

        // The purchase answer comes back under the file chooser's request code, signed for the
        // Plus SKU.
        browser.onActivityResult(Atlas.REQUEST_ID_FILE_CHOOSER, Activity.RESULT_OK,
                PaidBilling.purchaseResult(Atlas.SKU_PLUS_LICENSE, PaidBilling.sign(PaidBilling.json(Atlas.SKU_PLUS_LICENSE))));
        idle();

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(browser.getString(R.string.plus_welcome_title), shadowOf(welcome).getTitle().toString());
        // The licence keeps the exact purchase JSON under plus_json.
        assertEquals(PaidBilling.json(Atlas.SKU_PLUS_LICENSE), licence(browser).getString("plus_json", null));
        assertGates(browser, true);

        // A second passes first, so the refresh is not dropped as coming right after the last
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(browser).clickMenuItem(R.id.action_refresh);
        AppTesting.playPage(webView, null);
        // After the reload, the Plus page hides the purchase button and shows the installed
        // message.
        assertNull(browser.findViewById(R.id.purchase));
        assertTrue(shows(webView.getRootView(), browser.getString(R.string.layout_plus_installed_message)));

        welcome.dismiss();
        idle();
        controller.pause().stop().destroy();
        AppTesting.startBrowser(null);
        // The latest dialog is still the dismissed welcome, so a later start shows no second
        // welcome.
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void restoredPurchaseOpensTheGatesAndIsWelcomedOnTheNextStartOnly() {
        // owned is not cleared here, so the store reports Plus as owned. The first start saves the
        // licence without a welcome.
        ActivityController<MainBrowserActivity> first = AppTesting.startBrowser(null);
        assertNotNull(licence(first.get()).getString("plus_json", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertGates(first.get(), true);
        // With Plus, the limit of six from setUp applies.
        assertEquals(6, windowsBeforeRefusal(first.get()));
        first.pause().stop().destroy();

        // After a restore, the welcome shows on the next start only.
        ActivityController<MainBrowserActivity> second = AppTesting.startBrowser(null);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        welcome.dismiss();
        idle();
        second.pause().stop().destroy();

        AppTesting.startBrowser(null);
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void purchasesWithAnotherSkuABadSignatureOrNoPurchaseStartedAreRefused() {
        PaidBilling.owned = false;
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        openPlusPage(browser);

        // An answer to no purchase (the file chooser shares the request code) is not a purchase.
        String plusJson = PaidBilling.json(Atlas.SKU_PLUS_LICENSE);
        browser.onActivityResult(Atlas.REQUEST_ID_FILE_CHOOSER, Activity.RESULT_OK,
                PaidBilling.purchaseResult(Atlas.SKU_PLUS_LICENSE, PaidBilling.sign(plusJson)));

        browser.findViewById(R.id.purchase).performClick();
        idle();
        String otherJson = PaidBilling.json("other_item");
        // Second attempt: a signed purchase of another SKU.
        browser.onActivityResult(Atlas.REQUEST_ID_FILE_CHOOSER, Activity.RESULT_OK,
                PaidBilling.purchaseResult("other_item", PaidBilling.sign(otherJson)));

        browser.findViewById(R.id.purchase).performClick();
        idle();
        // Third attempt: the Plus SKU with a signature made for other JSON, so data and signature
        // do not match.
        browser.onActivityResult(Atlas.REQUEST_ID_FILE_CHOOSER, Activity.RESULT_OK,
                PaidBilling.purchaseResult(Atlas.SKU_PLUS_LICENSE, PaidBilling.sign(otherJson)));
        idle();

        // None of the three attempts stores a licence or shows a welcome.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(licence(browser).getString("plus_json", null));
        assertGates(browser, false);
    }

    @Test
    public void trialFlagAStoredLicenceWithoutAValidSignatureOrAKeyPackageWithAnotherSignatureDoNotOpenPlus() {
        Context app = RuntimeEnvironment.getApplication();
        // Four conditions are set together, and none of them may open Plus. They are the test-full
        // flag, a stored licence with a PaidBilling signature made without the store shadows
        // installed, the app's signature, and an installed key package.
        AppSettings.setTestFull(app, true);
        String json = PaidBilling.json(Atlas.SKU_PLUS_LICENSE);
        licence(app).edit().putString("plus_json", json).putString("plus_signature", PaidBilling.sign(json)).commit();
        // The app is signed with {1, 2, 3} and the key package with {4, 5, 6}, so the signatures
        // differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(Atlas.PACKAGE_NAME).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        PackageInfo key = new PackageInfo();
        key.packageName = Atlas.PACKAGE_PLUS_KEY;
        key.signatures = new Signature[] {new Signature(new byte[] {4, 5, 6})};
        shadowOf(app.getPackageManager()).installPackage(key);

        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        openPlusPage(browser);
        assertNotNull(browser.findViewById(R.id.purchase));
        assertGates(browser, false);
        // Only the free limit of four applies, even though setUp allows six.
        assertEquals(4, windowsBeforeRefusal(browser));
    }

    /** Opens atlas:plus from the menu's upgrade item and plays the page. */
    private static WebView openPlusPage(MainBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.action_upgrade);
        WebView webView = AppTesting.webViews(browser).get(0);
        assertEquals(Atlas.URL_PLUS, shadowOf(webView).getLastLoadedUrl());
        AppTesting.playPage(webView, null);
        return webView;
    }

    /** The Plus gates as the user meets them: menu items, dual view switch, per-site override, site manager. */
    private static void assertGates(MainBrowserActivity browser, boolean open) {
        // Rebuilding the menu makes its items reflect the current licence state before they are
        // read.
        browser.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu();
        assertEquals(!open, menu.findItem(R.id.action_upgrade).isVisible());
        assertEquals(open, menu.findItem(R.id.action_site_manager).isEnabled());
        View decor = browser.getWindow().getDecorView();
        // The gates checked here are the first SwitchCompat in the WindowPanel and the first
        // ToggleButton in the ControlPanel.
        assertEquals(open, find(find(decor, WindowPanel.class).get(0), SwitchCompat.class).get(0).isEnabled());
        assertEquals(open, find(find(decor, ControlPanel.class).get(0), ToggleButton.class).get(0).isEnabled());

        shadowOf(browser).clickMenuItem(R.id.action_site_manager);
        Intent started = AppTesting.nextStarted(browser);
        // With the gate open, the item starts the site manager; with it closed, it starts nothing
        // or something else.
        assertEquals(open, started != null && Atlas.ACTIVITY_SITE_MANAGER.equals(started.getComponent().getClassName()));
    }

    /** Opens windows with the new-window button until the limit dialog shows; gives the windows then open. */
    private static int windowsBeforeRefusal(MainBrowserActivity browser) {
        // Counts the first window, and each click without a refusal adds one. With a limit of 4,
        // three clicks succeed and the fourth shows the dialog, returning 4. If no dialog shows in
        // 10 clicks, the result is 11.
        int windows = 1;
        for (int i = 0; i < 10; i++) {
            browser.findViewById(R.id.fab).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                assertTrue(shows(dialog.getWindow().getDecorView(), browser.getString(R.string.error_too_many_windows_title)));
                dialog.dismiss();
                return windows;
            }
            windows++;
        }
        return windows;
    }

    private static boolean shows(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // Only shown views count, so text in hidden layouts does not match.
            if (view.isShown() && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences licence(Context context) {
        // The licence is a private preferences file named after the package with "_license"
        // appended.
        return context.getSharedPreferences(context.getPackageName() + "_license", Context.MODE_PRIVATE);
    }
}
