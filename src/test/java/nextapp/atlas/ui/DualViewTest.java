/*
 * Robolectric tests for dual view, run with PaidBilling's shadows so the Plus-only switch is
 * enabled. setUp starts the browser with one pane, and tearDown resets PaidBilling after each
 * test. Each test turns dual view on through the window panel switch. It then checks the second
 * pane, focus by touch through the action bar title, or closing a pane by dragging the splitter to
 * an edge.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.iab.PaidBilling;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dual view with Plus: two panes, focus by touch, the splitter closes a pane (JOBS A20). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
public class DualViewTest {
    private MainBrowserActivity activity;

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        activity = AppTesting.startBrowser(null).get();
        // Lets posted startup work finish before a test reads the panes.
        AppTesting.idle();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        PaidBilling.reset();
    }

    @Test
    public void dualViewSwitchShowsTwoPanes() {
        WebView first = AppTesting.webViews(activity).get(0);

        switchDualView();

        List<WebView> panes = AppTesting.webViews(activity);
        assertEquals(2, panes.size());
        // Turning dual view on keeps the first WebView and adds a second one that loads the
        // bookmarks page.
        assertTrue(panes.contains(first));
        assertEquals("atlas:bookmarks", shadowOf(panes.get(1)).getLastLoadedUrl());
    }

    @Test
    public void touchingAPaneFocusesIt() {
        switchDualView();
        List<WebView> panes = AppTesting.webViews(activity);
        showPage(panes.get(0), "http://example.org/one", "One");
        showPage(panes.get(1), "http://example.org/two", "Two");

        // Each tap must move focus. The action bar then shows the touched pane's title.
        touch(panes.get(0));
        assertEquals("One", title());
        touch(panes.get(1));
        assertEquals("Two", title());
    }

    @Test
    public void draggingTheSplitterToAnEdgeClosesThatPane() {
        switchDualView();
        WebView trailing = AppTesting.webViews(activity).get(1);
        WindowManagerView wm = (WindowManagerView) activity.findViewById(R.id.window_view_container);
        // The drag stays at the horizontal middle and moves vertically, so the splitter position
        // is a y coordinate in the pane layout.
        int x = wm.getWidth() / 2;
        int splitter = wm.getSplitterPosition();
        assertTrue(splitter > 0);

        // Dragging to y = 2, next to the top edge, closes the leading pane. Only the trailing
        // WebView is left and the dual view switch turns off.
        drag(wm, x, splitter, 2);

        List<WebView> panes = AppTesting.webViews(activity);
        assertEquals(1, panes.size());
        assertEquals(trailing, panes.get(0));
        assertFalse(AppTesting.windowPanelSwitch(activity, R.string.windowpanel_toggle_dual_view).isChecked());
    }

    private void switchDualView() {
        AppTesting.openWindowPanel(activity);
        SwitchCompat toggle = AppTesting.windowPanelSwitch(activity, R.string.windowpanel_toggle_dual_view);
        // Fails with this message when the Plus shadows did not unlock the switch.
        assertTrue("dual view locked: Plus not restored", toggle.isEnabled());
        toggle.performClick();
        AppTesting.idle();
    }

    private static void showPage(WebView webView, String url, String title) {
        webView.loadUrl(url);
        // The helper calls the page-start and title callbacks itself, so the browser records this
        // URL and title for the pane.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        AppTesting.idle();
    }

    /** The action bar's title: the second text of the bar's view, after the load percentage. */
    private String title() {
        View bar = activity.getSupportActionBar().getCustomView();
        return AppTesting.find(bar, TextView.class).get(1).getText().toString();
    }

    /** A tap in the middle of the pane, delivered from the window's root as the screen does. */
    private void touch(WebView pane) {
        int[] at = new int[2];
        // The location is in window coordinates, matching the root view that dispatches the event.
        // For example, a pane at (0, 600) of size 720×600 is tapped at (360, 900).
        pane.getLocationInWindow(at);
        float x = at[0] + pane.getWidth() / 2f;
        float y = at[1] + pane.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Dispatching from the decor view sends the event through the same parent views a real
        // touch passes, so any interception on the way runs. A down and an up 50 ms apart make a
        // tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTesting.idle();
    }

    /** Drags the splitter from (x, from) to (x, to) in the pane layout's coordinates. */
    private static void drag(ViewGroup wm, float x, float from, float to) {
        long now = SystemClock.uptimeMillis();
        // A down, two moves and an up. With the splitter at 400 and the target at 2, the first
        // move goes to 201 and the second to 2.
        wm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        wm.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        wm.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        wm.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, to, 0));
        AppTesting.idle();
    }
}
