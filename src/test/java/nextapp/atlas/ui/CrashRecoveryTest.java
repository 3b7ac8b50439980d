/*
 * Tests the overlay shown when a window stops responding and the crash-restore flow that follows.
 * stall visits a page through the WebView's own callbacks, then starts a refresh that never
 * progresses and lets five seconds of looper time pass so the overlay appears. The restart test
 * swaps the browser's restart receiver for one that only records, writes CrashSaveState itself,
 * then starts a second browser and checks its reopen page. The last test lets saved state grow
 * older than the limit and expects the ordinary start page.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.field;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.playPage;
import static nextapp.atlas.testing.AppTesting.shows;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.recovery.CrashSaveState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** CrashSaveState's clock is Robolectric's, so a test can let the saved state grow old. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "nextapp.atlas.recovery")
public class CrashRecoveryTest {

    /**
     * The page every visit reports; the reopen page must show and reload exactly this URL.
     */
    private static final String STORY = "http://news.example/story";

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void unresponsiveWindowShowsTheOverlayAndWaitRemovesIt() throws Exception {
        MainBrowserActivity browser = startBrowser(null).get();
        WindowView window = stall(browser);

        WebViewFailOverlay overlay = find(window, WebViewFailOverlay.class).get(0);
        // shows checks that the overlay displays the timeout title text.
        assertTrue(shows(overlay, browser.getString(R.string.window_timeout_dialog_title)));
        // A plain tap on Restart only explains that it needs a long press.
        button(overlay, R.string.window_timeout_dialog_option_restart).performClick();
        assertEquals(browser.getString(R.string.window_timeout_dialog_option_restart_long_click_toast),
                ShadowToast.getTextOfLatestToast());
        // After the plain tap the overlay is still there, exactly once.
        assertEquals(1, find(window, WebViewFailOverlay.class).size());

        button(overlay, R.string.window_timeout_dialog_option_wait).performClick();
        // Wait removes the overlay from the window.
        assertTrue(find(window, WebViewFailOverlay.class).isEmpty());
    }

    /**
     * Restart broadcasts FORCE_RESTART; the browser's receiver saves the windows with CrashSaveState
     * and then ends the process through Atlas.forceCloseWebViewFailure (System.exit). The test takes
     * that receiver out and saves as it does, so the next launch can be checked in this process.
     * LocalBroadcastManager is a process-wide singleton that still holds the receivers of browsers
     * earlier tests left open, so this test starts a fresh one first.
     */
    @Test
    public void restartSavesTheWindowsAndTheNextLaunchOffersToReopenThem() throws Exception {
        // Clearing the singleton by reflection makes getInstance build a fresh manager with no
        // receivers left from earlier tests.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        ActivityController<MainBrowserActivity> controller = startBrowser(null);
        MainBrowserActivity browser = controller.get();
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(browser);
        // Taking the real receiver out means the long press reaches only the recording receiver
        // below.
        local.unregisterReceiver(forceRestartReceiver(browser));
        local.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the action, so the assertion can check that exactly one broadcast
                // arrived.
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("nextapp.atlas.ACTION.FORCE_RESTART"));
        WindowView window = stall(browser);

        WebViewFailOverlay overlay = find(window, WebViewFailOverlay.class).get(0);
        button(overlay, R.string.window_timeout_dialog_option_restart).performLongClick();
        // Runs the looper so the local broadcast is delivered.
        idle();
        assertEquals(Collections.singletonList("nextapp.atlas.ACTION.FORCE_RESTART"), broadcasts);
        // Saves the stalled window's model as the real receiver would have done.
        CrashSaveState.write(browser, Collections.singletonList(window.getModel()));
        // Ends the first browser so the next launch reads the saved state.
        controller.pause().stop().destroy();

        MainBrowserActivity next = startBrowser(null).get();
        WebView webView = webViews(next).get(0);
        // Finishing a page load in the new browser brings up the reopen page.
        playPage(webView, null);
        // The root view holds the whole page, for the formatted title check below.
        View page = next.findViewById(R.id.crash_page_reopen).getRootView();
        assertEquals("Story", ((TextView) next.findViewById(R.id.crash_page_title)).getText().toString());
        assertEquals(STORY, ((TextView) next.findViewById(R.id.crash_page_url)).getText().toString());
        // The page title is the resource format filled with the saved page title.
        assertTrue(shows(page, next.getString(R.string.crash_recovery_page_title_format, "Story")));

        next.findViewById(R.id.crash_page_reopen).performClick();
        // Reopen loads the saved URL in the new browser's WebView.
        assertEquals(STORY, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedWindowsOlderThanFifteenSecondsAreNotOffered() {
        MainBrowserActivity browser = startBrowser(null).get();
        // The WebView's grandparent is its WindowView, the same layout stall relies on.
        WindowView window = (WindowView) webViews(browser).get(0).getParent().getParent();
        visit(webViews(browser).get(0));
        CrashSaveState.write(browser, Collections.singletonList(window.getModel()));

        // Sixteen seconds of looper time puts the saved state past the fifteen-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        WebView webView = webViews(startBrowser(null).get()).get(0);
        // With no offer, the new browser loads its bookmarks start page.
        assertEquals("atlas:bookmarks", shadowOf(webView).getLastLoadedUrl());
    }

    /** Visits the story, then reloads it from the menu; the reload never starts. */
    private static WindowView stall(MainBrowserActivity browser) throws InterruptedException {
        WebView webView = webViews(browser).get(0);
        visit(webView);
        // The browser ignores a refresh within 500 ms (wall clock) of a completed load.
        Thread.sleep(600);
        // Triggers the reload through the options menu.
        shadowOf(browser).clickMenuItem(R.id.action_refresh);
        // Five seconds of looper time with no load progress is long enough for the overlay to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return (WindowView) webView.getParent().getParent();
    }

    private static void visit(WebView webView) {
        // Calls the clients in the order a real load would: started, progress, finished, then the
        // title.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, STORY, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, STORY);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Story");
        // Lets the browser's posted reactions to these callbacks run.
        idle();
    }

    private static BroadcastReceiver forceRestartReceiver(BrowserActivity browser) throws Exception {
        // Reads the private receiver field by reflection so the test can unregister that exact
        // instance.
        return (BroadcastReceiver) field(BrowserActivity.class, "forceRestartReceiver").get(browser);
    }

    private static Button button(View view, int text) {
        // Compares the full label text, so the match does not depend on the button's order in the
        // view.
        String label = view.getContext().getString(text);
        for (Button button : find(view, Button.class)) {
            if (label.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
