/*
 * Robolectric tests of how the browser starts. On a first launch the main activity hands off to
 * the setup screen for a result, and the setup's final button finishes it so the browser loads its
 * bookmarks home page. Later launches skip setup, and text typed in the location bar is loaded
 * either as an address or as a search with the chosen provider. Tests build activities through
 * Robolectric and rely on AppTesting helpers to find views, let posted work run, and finish a page
 * load in a WebView so its visibility can be checked.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Switch;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.filter.FilterStatusView;
import nextapp.atlas.ui.widget.MaterialCircle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {

    /**
     * Holds the local HTTP server that serves the filter list; only the first-launch test sets it,
     * so it stays null elsewhere and tearDown checks for that.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no bookmark provider yet, so the first run seeds the defaults.
        AppTesting.forgetBookmarkProvider();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, so a test does not
            // linger on shutdown.
            server.stop(0);
        }
    }

    @Test
    public void firstLaunchRunsSetupWhoseStartButtonOpensTheBrowserOnItsHomePage() throws Exception {
        // The content filter list that setup keeps comes from this machine.
        server = AppTesting.serveFilterList("[Adblock Plus 2.0]\n||ads.example.com^\n");
        // setup() drives the activity through create, start and resume. Setup is not yet complete
        // in a fresh process, so the browser is expected to start SetupActivity for a result.
        ActivityController<MainBrowserActivity> browser = Robolectric.buildActivity(MainBrowserActivity.class).setup();
        AppTesting.idle();

        // Captures the intent and request code the browser passed when it started setup; the same
        // intent later builds the setup activity and carries the result back.
        ShadowActivity.IntentForResult started = shadowOf(browser.get()).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000, started.requestCode);

        // Runs SetupActivity from the captured intent under its own controller, separate from the
        // browser's.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, started.intent).setup().get();
        ViewPager pager = AppTesting.find(setup.getWindow().getDecorView(), ViewPager.class).get(0);
        // Jumps to the last page (for example index 3 of 4 pages) with smooth scrolling off, so
        // its views exist without an animation to wait for.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppTesting.idle();
        // The last MaterialCircle found in the pager is the one this test presses as the start
        // button.
        List<MaterialCircle> buttons = AppTesting.find(pager, MaterialCircle.class);
        buttons.get(buttons.size() - 1).performClick();
        AppTesting.idle();

        // Setup must return code 3, be finishing and have stored that it is complete, which is
        // what lets later launches skip it.
        assertEquals(3, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        assertTrue(new Settings(setup).isInitialSetupComplete());

        // Robolectric does not pass results between activities, so the test delivers setup's
        // intent and code 3 to the browser by hand.
        shadowOf(browser.get()).receiveResult(started.intent, 3, null);
        AppTesting.idle();
        WebView webView = AppTesting.webViews(browser.get()).get(0);
        assertEquals("atlas:bookmarks", shadowOf(webView).getLastLoadedUrl());
        // Finishes the home page load with no title before the overlay and the title bar are
        // checked.
        AppTesting.playPage(webView, null);

        // Once home has loaded, exactly one BookmarkView covers the hidden WebView, lists
        // DuckDuckGo among the seeded bookmarks, and the title bar shows the bookmarks title.
        List<BookmarkView> overlays = AppTesting.find(browser.get().getWindow().getDecorView(), BookmarkView.class);
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0).isShown());
        assertFalse(webView.isShown());
        assertTrue(AppTesting.shows(overlays.get(0), "DuckDuckGo"));
        assertEquals(browser.get().getString(R.string.title_bookmarks), AppTesting.titleView(browser.get()).getText().toString());
    }

    @Test
    public void setupTurnedMidwayKeepsTheChoiceAndItsStartButton() {
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        AppTesting.idle();
        ViewPager pager = AppTesting.find(setup.get().getWindow().getDecorView(), ViewPager.class).get(0);
        // Page index 1 holds the filter status view, which opens the list selection dialog.
        pager.setCurrentItem(1, false);
        AppTesting.idle();
        AppTesting.find(pager, FilterStatusView.class).get(0).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // EasyList off: EasyPrivacy stays.
        AppTesting.find(select.getWindow().getDecorView(), Switch.class).get(0).performClick();
        AppTesting.click(select, AlertDialog.BUTTON_POSITIVE);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppTesting.idle();

        // recreate destroys and rebuilds the activity as a configuration change does, so the pager
        // and button must be looked up again; the stored choice must survive this.
        setup.recreate();
        AppTesting.idle();
        pager = AppTesting.find(setup.get().getWindow().getDecorView(), ViewPager.class).get(0);
        List<MaterialCircle> buttons = AppTesting.find(pager, MaterialCircle.class);
        buttons.get(buttons.size() - 1).performClick();

        assertEquals(3, shadowOf(setup.get()).getResultCode());
        // Only the EasyPrivacy URL remains; copying into a list compares contents in order.
        assertEquals(List.of(setup.get().getString(DefaultFilter.EASYPRIVACY.urlId)),
                new ArrayList<>(new Settings(setup.get()).getFilterSources()));
    }

    @Test
    public void laterLaunchGoesStraightToTheBrowser() {
        AppTesting.completeSetup();
        ActivityController<MainBrowserActivity> browser = AppTesting.startBrowser(null);

        // Null means nothing was started for a result, so setup was skipped.
        assertNull(shadowOf(browser.get()).getNextStartedActivityForResult());
        assertEquals("atlas:bookmarks", shadowOf(AppTesting.webViews(browser.get()).get(0)).getLastLoadedUrl());
    }

    @Test
    public void urlTypedInTheLocationBarIsLoadedByTheWindow() {
        MainBrowserActivity activity = startAtHome();

        AppTesting.enterLocation(activity, "example.org/news?id=7");

        WebView webView = AppTesting.webViews(activity).get(0);
        assertEquals("http://example.org/news?id=7", shadowOf(webView).getLastLoadedUrl());
        AppTesting.playPage(webView, "News");
        assertTrue(webView.isShown());
        // With a real page loaded the WebView is shown and no bookmark overlay remains in the view
        // tree.
        assertTrue(AppTesting.find(activity.getWindow().getDecorView(), BookmarkView.class).isEmpty());
    }

    @Test
    public void wordsAreSearchedWithTheChosenSearchProvider() {
        MainBrowserActivity activity = startAtHome();
        WebView webView = AppTesting.webViews(activity).get(0);

        AppTesting.enterLocation(activity, "red fox");
        // Spaces become "+" in the query; with no provider stored, Google is used.
        assertEquals("http://www.google.com/search?q=red+fox", shadowOf(webView).getLastLoadedUrl());

        // commit writes synchronously, so the next entry already sees the new provider.
        AppTesting.preferences().edit().putString("searchProvider", "duckduckgo").commit();
        AppTesting.enterLocation(activity, "red fox");
        assertEquals("http://www.duckduckgo.com/html/?q=red+fox", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void slashModeSearchesOnlyWordsAfterASlash() {
        MainBrowserActivity activity = startAtHome();
        WebView webView = AppTesting.webViews(activity).get(0);
        AppTesting.preferences().edit().putString("locationBarSearchMode", "slash").commit();

        // In slash mode a leading slash marks a search: the slash is dropped and the remaining
        // words are searched.
        AppTesting.enterLocation(activity, "/red fox");
        assertEquals("http://www.google.com/search?q=red+fox", shadowOf(webView).getLastLoadedUrl());

        // Without a slash, even a single bare word is loaded as an http host rather than searched.
        AppTesting.enterLocation(activity, "intranet");
        assertEquals("http://intranet", shadowOf(webView).getLastLoadedUrl());
    }

    private static MainBrowserActivity startAtHome() {
        AppTesting.completeSetup();
        // Typing would otherwise ask the search provider's host for suggestions.
        AppTesting.preferences().edit().putBoolean("searchSuggestions", false).commit();
        MainBrowserActivity activity = AppTesting.startBrowser(null).get();
        // Finishes the home load with no title, so later entries start from the shown home page.
        AppTesting.playPage(AppTesting.webViews(activity).get(0), null);
        return activity;
    }
}
