/*
 * Robolectric tests of the browser's window panel. The floating button opens windows, a long press
 * on it reopens the last closed one, and panel rows switch and close windows. Row titles follow
 * the page, and windows come back when the activity is recreated. The limits without Plus are
 * checked too: a fifth window is refused and the dual-view switch is disabled. Each test starts a
 * browser after setup, and the helpers idle the main looper after each action so its effects show
 * before the asserts. webView() returns the first WebView the activity holds, which the tests
 * treat as the window on screen.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.widget.CloseButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Windows: new, switch, close, reopen, the limit without Plus, titles in the panel (JOBS A4), restore (A19). */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    /**
     * Two page URLs that showPage pushes as history entries; A is expected back after reopening
     * and after recreation.
     */
    private static final String A = "http://example.org/a";
    private static final String B = "http://example.org/b";

    /**
     * Kept so a test can recreate the activity, after which activity must be fetched again.
     */
    private ActivityController<MainBrowserActivity> controller;
    private MainBrowserActivity activity;

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        controller = AppTesting.startBrowser(null);
        activity = controller.get();
    }

    @Test
    public void fabOpensANewWindowWithTheHomePage() {
        WebView first = webView();

        newWindow();

        // A new window adds a row and replaces the shown WebView, and with no home URL set it
        // loads atlas:bookmarks.
        assertEquals(2, rows().size());
        assertNotSame(first, webView());
        assertEquals("atlas:bookmarks", shadowOf(webView()).getLastLoadedUrl());

        AppTesting.preferences().edit().putString("homeUrl", "example.org/Docs?Q=Red").commit();
        newWindow();
        assertEquals("http://example.org/Docs?Q=Red", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void panelSwitchesAndClosesWindows() {
        WebView first = webView();
        newWindow();
        WebView second = webView();

        openPanel();
        // Row 0 is the first window; clicking it brings that WebView back on screen.
        rows().get(0).performClick();
        AppTesting.idle();
        assertSame(first, webView());

        openPanel();
        // Closing row 0 leaves one row, and the second window is shown.
        AppTesting.find(rows().get(0), CloseButton.class).get(0).performClick();
        AppTesting.idle();
        assertEquals(1, rows().size());
        assertSame(second, webView());
    }

    @Test
    public void fabLongPressReopensTheLastClosedWindow() {
        showPage(A, "First");
        newWindow();
        openPanel();
        // This closes the first window, which had page A.
        AppTesting.find(rows().get(0), CloseButton.class).get(0).performClick();
        AppTesting.idle();

        openPanel();
        // The long press restores the closed window as a second row and shows it at A, with a
        // toast saying so.
        activity.findViewById(R.id.fab).performLongClick();
        AppTesting.idle();

        assertEquals("Restoring closed window.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());
        assertEquals(A, webView().getUrl());
    }

    @Test
    public void fabLongPressWithNothingClosedSaysSo() {
        openPanel();
        // With nothing closed the long press only shows a toast, and the single row stays.
        activity.findViewById(R.id.fab).performLongClick();
        AppTesting.idle();

        assertEquals("No closed windows to restore.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    @Test
    public void fifthWindowIsRefusedWithoutPlus() {
        // The starting window and three new ones make four rows.
        newWindow();
        newWindow();
        newWindow();
        assertEquals(4, rows().size());

        // The fifth attempt shows the Too many windows dialog and adds no row.
        newWindow();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppTesting.shows(dialog.getWindow().getDecorView(), "Too many windows"));
        assertEquals(4, rows().size());
    }

    @Test
    public void dualViewIsLockedWithoutPlus() {
        openPanel();

        // Without Plus the dual-view switch is disabled, and only one WebView exists.
        assertFalse(toggle(R.string.windowpanel_toggle_dual_view).isEnabled());
        assertEquals(1, AppTesting.webViews(activity).size());
    }

    @Test
    public void panelShowsEachWindowsTitleAndFollowsChanges() {
        WebView webView = webView();
        // With no title yet the row shows the URL.
        showPage(A, null);
        assertEquals(A, label(rows().get(0)));

        // Each title reported through the chrome client replaces the row label once the looper
        // idles.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example page");
        AppTesting.idle();
        assertEquals("Example page", label(rows().get(0)));

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example page, later");
        AppTesting.idle();
        assertEquals("Example page, later", label(rows().get(0)));
    }

    @Test
    public void windowsAreRestoredWhenTheActivityIsRecreated() {
        // Two windows with their own URL and title; the second one is on screen when the activity
        // is recreated.
        showPage(A, "First");
        newWindow();
        showPage(B, "Second");

        // recreate() tears down and rebuilds the activity, so the old reference is stale and is
        // fetched again.
        controller.recreate();
        activity = controller.get();
        AppTesting.idle();
        // The shown window's page comes back and reports its title again.
        WebView restored = webView();
        shadowOf(restored).getWebChromeClient().onReceivedTitle(restored, "First");
        AppTesting.idle();

        // Both rows come back in their order with their titles, and the restored WebView is at A.
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(A, restored.getUrl());
        assertEquals("First", label(rows.get(0)));
        assertEquals("Second", label(rows.get(1)));
    }

    private WebView webView() {
        return AppTesting.webViews(activity).get(0);
    }

    /** The page goes to url (a history entry) and is loading; its title arrives when not null. */
    private void showPage(String url, String title) {
        // Pushing the history entry is what makes getUrl() return url; onPageStarted then reports
        // the load as a real page would.
        WebView webView = webView();
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        if (title != null) {
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        }
        AppTesting.idle();
    }

    private void openPanel() {
        AppTesting.openWindowPanel(activity);
    }

    /**
     * Each new window goes through the panel and its floating button, as a user would.
     */
    private void newWindow() {
        openPanel();
        activity.findViewById(R.id.fab).performClick();
        AppTesting.idle();
    }

    /** The rows of the window panel, in order. */
    private List<View> rows() {
        return AppTesting.windowRows(activity);
    }

    /**
     * A row's label is the text of its first TextView.
     */
    private static String label(View row) {
        return AppTesting.find(row, TextView.class).get(0).getText().toString();
    }

    /** The window panel's switch under the given label. */
    private SwitchCompat toggle(int labelId) {
        return AppTesting.windowPanelSwitch(activity, labelId);
    }
}
