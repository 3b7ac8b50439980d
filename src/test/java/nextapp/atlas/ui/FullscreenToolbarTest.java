/*
 * Robolectric tests for the fullscreen switch in the window panel and for the toolbar that hides
 * as the page scrolls. A click on the switch toggles the window's FLAG_FULLSCREEN, the master
 * frame's system UI flags and the saved setting. A long press adds immersive mode and hides the
 * navigation bar. The toolbar tests scroll the WebView or report progress, then advance the main
 * looper by 300 ms. They expect the toolbar translated to minus its height when hidden and to 0
 * when shown, within half a pixel.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.playPage;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenToolbarTest {

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void windowPanelSwitchTurnsFullscreenAndImmersiveOnAndOff() {
        MainBrowserActivity browser = startBrowser(null).get();
        View masterFrame = browser.findViewById(R.id.master_frame);
        SwitchCompat fullscreen = fullscreenSwitch(browser);

        fullscreen.performClick();
        assertTrue(isWindowFullscreen(browser));
        // Plain fullscreen sets only the fullscreen flag on the master frame.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, masterFrame.getSystemUiVisibility());
        assertTrue(new Settings(browser).isFullscreenEnabled());

        // A long press asks for immersive mode, which also hides the navigation bar.
        fullscreen.performLongClick();
        // The long press keeps the switch on and adds the immersive and hide-navigation flags.
        assertTrue(fullscreen.isChecked());
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                masterFrame.getSystemUiVisibility());

        fullscreen.performClick();
        assertFalse(isWindowFullscreen(browser));
        // Turning it off clears every system UI flag, including the immersive ones the long press
        // added.
        assertEquals(0, masterFrame.getSystemUiVisibility());
        assertFalse(new Settings(browser).isFullscreenEnabled());
    }

    @Test
    public void toolbarHidesWhenThePageScrollsDownAndReturnsAtTheTop() {
        MainBrowserActivity browser = startBrowser(null).get();
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        WebView webView = webViews(browser).get(0);
        assertTrue(toolbar.getHeight() > 0);

        webView.scrollTo(0, 2000);
        // Moves the main looper's clock forward so the delayed or animated toolbar movement
        // completes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.5f);

        webView.scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, toolbar.getTranslationY(), 0.5f);
    }

    @Test
    public void toolbarReturnsWhenThePageStartsLoadingAgain() {
        MainBrowserActivity browser = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a"))).get();
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        WebView webView = webViews(browser).get(0);
        playPage(webView, "A");
        webView.scrollTo(0, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.5f);

        // A link to a part of the same page: the progress starts over without a new page start.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, toolbar.getTranslationY(), 0.5f);
    }

    private static SwitchCompat fullscreenSwitch(MainBrowserActivity browser) {
        String label = browser.getString(R.string.windowpanel_toggle_fullscreen);
        // Finds the switch by the label text in its parent view, ignoring case.
        for (SwitchCompat toggle : find(browser.findViewById(R.id.window_panel), SwitchCompat.class)) {
            ViewGroup labeled = (ViewGroup) toggle.getParent();
            for (TextView text : find(labeled, TextView.class)) {
                // SwitchCompat is itself a TextView, so find returns the switch among the texts,
                // and it is skipped here. Otherwise the switch's own text could match.
                if (text != toggle && label.equalsIgnoreCase(text.getText().toString())) {
                    return toggle;
                }
            }
        }
        throw new AssertionError("No fullscreen switch in the window panel");
    }

    private static boolean isWindowFullscreen(MainBrowserActivity browser) {
        // Tests the fullscreen bit in the window's layout flags.
        return (browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
