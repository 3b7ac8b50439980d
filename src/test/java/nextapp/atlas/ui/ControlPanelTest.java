/*
 * Tests the control panel in the browser's end drawer. browse starts the browser on a VIEW intent
 * and plays a page; openControlPanel and closeControlPanel drive the drawer through the options
 * menu and DrawerLayout. Settings chosen with click take effect when the drawer closes, and the
 * save button stores them as defaults or, with the override switch on, for the current site.
 * settle must follow every open or close, because the drawer only moves as its scroller is
 * stepped. tearDown clears billing state and site data so neither leaks into the next test.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ToggleButton;
import java.util.concurrent.TimeUnit;
import nextapp.atlas.R;
import nextapp.atlas.iab.PaidBilling;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The control panel in the browser's end drawer (E1). */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    @After
    public void tearDown() throws Exception {
        // Undoes any Plus state a test set up through the PaidBilling shadows.
        PaidBilling.reset();
        AppTesting.forgetSiteData();
    }

    @Test
    public void changesApplyWhenTheDrawerClosesAndSavedDefaultsSurviveARestart() throws Exception {
        ActivityController<MainBrowserActivity> controller = browse("http://example.com/");
        MainBrowserActivity activity = controller.get();
        WebView webView = AppTesting.webViews(activity).get(0);
        ControlPanel panel = openControlPanel(activity);
        // Without the billing shadows the override switch, the panel's first ToggleButton, is
        // disabled.
        assertFalse(AppTesting.find(panel, ToggleButton.class).get(0).isEnabled());

        click(panel, "Minimum");
        click(panel, "Desktop");
        // The reload count is read just before closing, so exactly one reload on close is
        // asserted.
        int reloads = shadowOf(webView).getReloadInvocations();
        closeControlPanel(activity);

        WebSettings webSettings = webView.getSettings();
        // Closing applied both presets: scripts and images off, and a user agent without the
        // Android token.
        assertFalse(webSettings.getJavaScriptEnabled());
        assertFalse(webSettings.getLoadsImagesAutomatically());
        assertFalse(webSettings.getUserAgentString().contains("Android"));
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        openControlPanel(activity);
        // Saving shows a toast and closes the drawer on its own.
        saveButton(panel).performClick();
        settle(activity);
        assertEquals("Default settings saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(drawer(activity).isDrawerOpen(panel));

        // The first browser is fully destroyed and site data cleared, so the restarted one can
        // only get these settings from the saved defaults.
        controller.pause().stop().destroy();
        AppTesting.forgetSiteData();
        // A different host checks that the saved settings are defaults, not tied to the first
        // site.
        MainBrowserActivity restarted = browse("http://example.org/").get();
        WebSettings restartedSettings = AppTesting.webViews(restarted).get(0).getSettings();
        assertFalse(restartedSettings.getJavaScriptEnabled());
        assertFalse(restartedSettings.getUserAgentString().contains("Android"));
    }

    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void withPlusTheOverrideSwitchSavesTheSitesOwnSettings() throws Exception {
        MainBrowserActivity activity = browse("http://www.example.com/").get();
        WebView webView = AppTesting.webViews(activity).get(0);
        ControlPanel panel = openControlPanel(activity);

        // Turns the override on before picking a preset, so the save goes to the site instead of
        // the defaults.
        AppTesting.find(panel, ToggleButton.class).get(0).performClick();
        click(panel, "LoFi");
        saveButton(panel).performClick();
        settle(activity);
        // The toast names the site without the www prefix of the loaded host.
        assertEquals("Settings saved for example.com.", ShadowToast.getTextOfLatestToast());
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        WindowView window = AppTesting.find(activity.getWindow().getDecorView(), WindowView.class).get(0);
        window.loadUrl("http://other.org/");
        // Loading another host drops the override and restores scripts.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Even with site data cleared, the saved override applies again to another path on the
        // same site.
        AppTesting.forgetSiteData();
        window.loadUrl("http://example.com/news");
        assertFalse(webView.getSettings().getJavaScriptEnabled());
    }

    private static ActivityController<MainBrowserActivity> browse(String url) {
        // Setup runs before each launch, including the restart in the first test.
        AppTesting.completeSetup();
        ActivityController<MainBrowserActivity> controller =
                AppTesting.startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Simulates a finished page titled Page in the new window.
        AppTesting.playPage(AppTesting.webViews(controller.get()).get(0), "Page");
        return controller;
    }

    private static DrawerLayout drawer(MainBrowserActivity activity) {
        return activity.findViewById(R.id.drawer_layout_control_panel);
    }

    private static ControlPanel openControlPanel(MainBrowserActivity activity) {
        // Opens the panel through the options menu item, as a user would.
        shadowOf(activity).clickMenuItem(R.id.action_controlpanel);
        settle(activity);
        ControlPanel panel = activity.findViewById(R.id.control_panel);
        // The drawer counts as open only after settle has finished its slide.
        assertTrue(drawer(activity).isDrawerOpen(panel));
        return panel;
    }

    private static void closeControlPanel(MainBrowserActivity activity) {
        drawer(activity).closeDrawers();
        settle(activity);
    }

    /** Runs the drawer's slide to its end, frame by frame, as drawing would. */
    private static void settle(MainBrowserActivity activity) {
        // 60 frames of 16 ms give just under a second of looper time; computeScroll each frame
        // steps the drawer's scroller, since no real drawing happens here.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer(activity).computeScroll();
        }
        // Runs anything the finished slide posted, such as close or open callbacks.
        idle();
    }

    private static Button saveButton(ControlPanel panel) {
        for (Button button : AppTesting.find(panel, Button.class)) {
            // ToggleButton is itself a Button, so this check skips the override switch; the first
            // plain Button found is taken as save.
            if (!(button instanceof ToggleButton)) {
                return button;
            }
        }
        throw new AssertionError("No save button");
    }

    private static void click(View root, String text) {
        for (StateView view : AppTesting.find(root, StateView.class)) {
            // Matches the whole label exactly; the first StateView with that text is clicked.
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        // A missing label fails loudly rather than silently clicking nothing.
        throw new AssertionError("No control " + text);
    }
}
