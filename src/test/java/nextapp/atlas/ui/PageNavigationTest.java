/*
 * Drives the main browser's page history through its Robolectric WebView shadow. arrive() pushes a
 * history entry and plays a full load, and the tests then press back, use the refresh item, and
 * use the back/forward list opened by the history navigate item. The back-key tests depend on a
 * double-press rule: after time has passed, a first press only shows a toast, and a second press
 * finishes the activity or closes the window. setUp turns off search suggestions and starts the
 * browser on page A.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Spinner;
import java.time.Duration;
import nextapp.atlas.R;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Reload/stop, the back key and the back/forward list (JOBS A5). */
@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    private static final String A = "http://example.org/a";
    private static final String B = "http://example.org/b";
    private static final String C = "http://example.org/c";

    private MainBrowserActivity activity;

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("searchSuggestions", false).commit();
        activity = AppTesting.startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(A))).get();
    }

    @Test
    public void backKeyGoesBackThenExitsOnSecondPress() {
        arrive(A);
        arrive(B);

        activity.onBackPressed();
        // Going back loads A without finishing the load, so the test plays it to the end itself.
        assertEquals(A, webView().getUrl());
        AppTesting.playPage(webView(), webView().getUrl(), null);

        // A minute has passed, so the next press counts as a first press again.
        readForAWhile();
        activity.onBackPressed();
        assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
        // The first press only warns; a second press within the interval finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithNoPageHistoryClosesTheWindowOnSecondPress() {
        arrive(A);
        readForAWhile();
        // The floating button opens a second window with no page history of its own, so back warns
        // that it will close the window.
        activity.findViewById(R.id.fab).performClick();
        AppTesting.idle();

        activity.onBackPressed();
        assertEquals("Press Back again to close this window.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        AppTesting.idle();

        // Closing the second window keeps the activity running and returns to the first window
        // showing A.
        assertFalse(activity.isFinishing());
        assertEquals(A, webView().getUrl());
    }

    @Test
    public void refreshStopsALoadingPageThenReloads() {
        WebView webView = webView();
        // A single entry and a load stopped at 50 percent leave the page counted as still loading.
        shadowOf(webView).pushEntryToHistory(A);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, A, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        AppTesting.idle();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // While the page loads, refresh stops the load instead of reloading.
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // After the stop, the same item reloads.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void refreshRightAfterALoadCompletesIsIgnored() {
        arrive(A);

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        // arrive() ends with a finished load and no time passes before the click, so this refresh
        // does not reload.
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void backForwardListStepsAndJumps() {
        arrive(A);
        arrive(B);
        arrive(C);
        // Opens the back/forward list with three entries; the current one is C.
        shadowOf(activity).clickMenuItem(R.id.action_history_navigate);
        AppTesting.idle();

        AppTesting.tapActionItem(activity, R.id.action_back);
        assertEquals(B, webView().getUrl());
        AppTesting.tapActionItem(activity, R.id.action_forward);
        assertEquals(C, webView().getUrl());

        // Choosing A in the drop-down jumps two entries back in one step.
        choose(A);
        assertEquals(A, webView().getUrl());
    }

    @Test
    public void viewAllOpensHistoryWithoutNavigating() {
        arrive(A);
        arrive(B);
        activity.onBackPressed();
        AppTesting.playPage(webView(), webView().getUrl(), null);
        // Drains the started intents so the next one seen comes from the view-all entry.
        while (AppTesting.nextStarted(activity) != null) {
            // Drops what the start opened.
        }
        shadowOf(activity).clickMenuItem(R.id.action_history_navigate);
        AppTesting.idle();

        choose(activity.getString(R.string.history_actionmode_action_view_all));

        assertEquals("nextapp.atlas.ui.HistoryActivity", AppTesting.nextStarted(activity).getComponent().getClassName());
        assertEquals(A, webView().getUrl());
    }

    @Test
    public void backOnTheFirstPageLeavesNoLoadFailureBehind() {
        arrive(A);
        WindowView window = AppTesting.find(activity.getWindow().getDecorView(), WindowView.class).get(0);

        // Going back from the only entry returns false. Six seconds of main-looper time then pass,
        // so any delayed failure overlay would have appeared.
        assertFalse(window.historyNavigate(-1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(AppTesting.find(window, WebViewFailOverlay.class).isEmpty());
    }

    private WebView webView() {
        return AppTesting.webViews(activity).get(0);
    }

    /** The page at url loads to the end and becomes a new entry of the page history. */
    private void arrive(String url) {
        WebView webView = webView();
        shadowOf(webView).pushEntryToHistory(url);
        // After the push, webView.getUrl() is the new entry's URL, so the load played is for that
        // page.
        AppTesting.playPage(webView, webView.getUrl(), null);
    }

    /** Time passes, more than the double-press interval of the back key. */
    private static void readForAWhile() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /** Picks the entry of the back/forward list's drop-down that reads text. */
    private void choose(String text) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.history_spinner);
        // Compares each entry's string form with text; setSelection followed by idle lets the
        // selection listener navigate.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                AppTesting.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }
}
