package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.model.WindowModel;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.widget.CloseButton;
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
        AppTesting.playPage(AppTesting.webViews(activity).get(0), "First");

        controller.newIntent(view("https://example.com/second"));
        AppTesting.idle();

        assertEquals("https://example.com/second", shadowOf(AppTesting.webViews(activity).get(0)).getLastLoadedUrl());
        // The page that was open is kept in its own window.
        assertEquals(2, windowCount(activity));
    }

    @Test
    public void linkReplacesAnInternalPage() {
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(null);
        MainBrowserActivity activity = controller.get();

        controller.newIntent(view("https://example.com/second"));
        AppTesting.idle();

        assertEquals("https://example.com/second", shadowOf(AppTesting.webViews(activity).get(0)).getLastLoadedUrl());
        assertEquals(1, windowCount(activity));
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The rows of the window panel. */
    private static int windowCount(MainBrowserActivity activity) {
        List<View> rows = new ArrayList<>();
        collectRows(activity.findViewById(R.id.window_panel), rows);
        return rows.size();
    }

    private static void collectRows(View view, List<View> rows) {
        if (view.getTag() instanceof WindowModel && !(view instanceof CloseButton)) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }
}
