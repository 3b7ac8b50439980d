/*
 * Sends VIEW intents to the main browser as another app would, once at start and once to the
 * running activity through newIntent. It checks which URL the first WebView last loaded and how
 * many window rows exist. After a played page, the new link takes the first WebView and the old
 * page stays in a second window. With only the start page open, the link replaces it and one
 * window remains.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A VIEW intent from another app (JOBS A3). */
@RunWith(RobolectricTestRunner.class)
public class LinksFromAppsTest {

    @Before
    public void setUp() {
        AppTesting.completeSetup();
    }

    @Test
    public void linkOpensAtStartAndInTheRunningBrowser() {
        ActivityController<MainBrowserActivity> controller =
                AppTesting.startBrowser(view("http://example.org/first"));
        MainBrowserActivity activity = controller.get();
        assertEquals("http://example.org/first", shadowOf(AppTesting.webViews(activity).get(0)).getLastLoadedUrl());
        // Completes the first page's load, so the window holds a played page rather than the page
        // a plain start shows.
        AppTesting.playPage(AppTesting.webViews(activity).get(0), "First");

        // newIntent delivers the link to the running activity; idle lets it act before the
        // assertions.
        controller.newIntent(view("https://example.com/second"));
        AppTesting.idle();

        assertEquals("https://example.com/second", shadowOf(AppTesting.webViews(activity).get(0)).getLastLoadedUrl());
        // The page that was open is kept in its own window.
        assertEquals(2, AppTesting.windowRows(activity).size());
    }

    @Test
    public void linkReplacesAnInternalPage() {
        // Started with no intent, the window shows the app's own page, which the link then
        // replaces.
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(null);
        MainBrowserActivity activity = controller.get();

        controller.newIntent(view("https://example.com/second"));
        AppTesting.idle();

        assertEquals("https://example.com/second", shadowOf(AppTesting.webViews(activity).get(0)).getLastLoadedUrl());
        assertEquals(1, AppTesting.windowRows(activity).size());
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
