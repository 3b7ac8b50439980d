/*
 * Robolectric tests of the WebView long-press menu. Each test gives the shown WebView a faked
 * hit-test result, calls showContextMenu and inspects the AlertDialog that appears. showMenu,
 * itemIds and choose read the dialog's list adapter as MenuItems and click by the position of a
 * resource id, so tests name actions by id rather than by place. panelWindows reads the window
 * panel's tagged views to count open windows and keep their order.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.nextStarted;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.model.WindowModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

    /**
     * Passed as the hit-test extra; the assertions compare loaded URLs and clipboard text against
     * these strings exactly.
     */
    private static final String LINK = "http://link.example/page";
    private static final String IMAGE = "http://img.example/cat.png";

    @Before
    public void setUp() {
        // Runs before each test and ahead of its startBrowser call.
        completeSetup();
    }

    @Test
    public void linkMenuOpensCopiesAndSavesTheLink() {
        // A null intent starts the browser on its own start page.
        MainBrowserActivity browser = startBrowser(null).get();
        // Index 0 is the WebView currently shown; the new-window check below relies on this index
        // changing to the new window's WebView.
        WebView first = webViews(browser).get(0);

        AlertDialog menu = showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK);
        // The full item list is compared in order, so adding, removing or reordering a link action
        // fails this assertion.
        assertEquals(Arrays.asList(R.id.browser_context_action_open, R.id.browser_context_action_open_new_window,
                R.id.browser_context_action_open_new_window_background, R.id.browser_context_action_open_app,
                R.id.browser_context_action_link_copy, R.id.browser_context_action_link_save), itemIds(menu));
        // Open loads the link in the same WebView rather than a new window.
        choose(menu, R.id.browser_context_action_open);
        assertEquals(LINK, shadowOf(first).getLastLoadedUrl());

        // Each later action is picked from a freshly shown menu, built from the same hit-test
        // result.
        choose(showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.browser_context_action_link_copy);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.browser_context_action_open_app);
        // nextStarted returns the next activity intent the browser started, here the chooser.
        Intent chooser = nextStarted(browser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real target intent; it must carry the link as data and be marked
        // browsable.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(LINK, target.getDataString());
        assertTrue(target.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Saving goes through the download path, which first asks for the storage permission.
        choose(showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.browser_context_action_link_save);
        // Only the permission request is checked; the test goes no further along the download
        // path.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(browser).getLastRequestedPermission().requestedPermissions));

        choose(showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.browser_context_action_open_new_window_background);
        // A background open leaves the first WebView shown, so the same instance is still at index
        // 0.
        assertSame(first, webViews(browser).get(0));
        List<WindowModel> windows = panelWindows(browser);
        // The panel now lists two windows, the new one second, already holding the link as its
        // URL.
        assertEquals(2, windows.size());
        assertEquals(LINK, windows.get(1).getUrl());

        choose(showMenu(first, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.browser_context_action_open_new_window);
        WebView shown = webViews(browser).get(0);
        // A foreground open shows a new WebView that loads the link; the count reaches 3 because
        // the background window from above is still open.
        assertNotSame(first, shown);
        assertEquals(LINK, shadowOf(shown).getLastLoadedUrl());
        assertEquals(3, panelWindows(browser).size());
    }

    @Test
    public void imageMenuViewsAndDownloadsTheImage() {
        MainBrowserActivity browser = startBrowser(null).get();
        WebView webView = webViews(browser).get(0);

        AlertDialog menu = showMenu(webView, WebView.HitTestResult.IMAGE_TYPE, IMAGE);
        // An image hit offers only these two actions, in this order.
        assertEquals(Arrays.asList(R.id.browser_context_action_view_image, R.id.browser_context_action_download_image),
                itemIds(menu));
        choose(menu, R.id.browser_context_action_view_image);
        // Viewing the image loads its URL in the current WebView.
        assertEquals(IMAGE, shadowOf(webView).getLastLoadedUrl());

        choose(showMenu(webView, WebView.HitTestResult.IMAGE_TYPE, IMAGE), R.id.browser_context_action_download_image);
        // Downloading the image asks for the same storage permission as saving a link.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(browser).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void blankAreasAndTextFieldsGetNoMenu() {
        MainBrowserActivity browser = startBrowser(null).get();
        WebView webView = webViews(browser).get(0);

        // Neither a blank area nor a text field may produce a menu.
        for (int type : new int[] { WebView.HitTestResult.UNKNOWN_TYPE, WebView.HitTestResult.EDIT_TEXT_TYPE }) {
            // Clears the latest dialog so one left over from the previous type cannot be mistaken
            // for a new menu.
            ShadowDialog.reset();
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, null));
            webView.showContextMenu();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Passes when no dialog was created or the latest one is not showing.
            assertFalse("menu for type " + type, dialog != null && dialog.isShowing());
        }
    }

    private static AlertDialog showMenu(WebView webView, int type, String extra) {
        // The shadow returns this hit-test result to the browser's menu code instead of a real hit
        // test.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        webView.showContextMenu();
        // Runs work posted to the main looper so the dialog is actually shown before it is read.
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog was ever created, the latest dialog is null and this line fails with an
        // exception.
        assertTrue(menu.isShowing());
        return menu;
    }

    private static List<Integer> itemIds(AlertDialog menu) {
        // The adapter is expected to hold MenuItems; any other item type fails with a
        // ClassCastException below.
        ListAdapter adapter = menu.getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((MenuItem) adapter.getItem(i)).getItemId());
        }
        return ids;
    }

    private static void choose(AlertDialog menu, int itemId) {
        // Looks the id up in the current item list, so callers never hard-code positions.
        int position = itemIds(menu).indexOf(itemId);
        assertTrue("no item " + itemId, position >= 0);
        shadowOf(menu).clickOnItem(position);
        // Lets the action's posted work run before the caller checks its effects.
        idle();
    }

    /** The windows the window panel lists, in its order. */
    private static List<WindowModel> panelWindows(MainBrowserActivity browser) {
        // A LinkedHashSet keeps first-seen order and drops repeats, since more than one view in
        // the panel can carry the same WindowModel tag; two tagged views for one window count
        // once.
        LinkedHashSet<WindowModel> models = new LinkedHashSet<>();
        // Walks every view under the window panel; only those tagged with a WindowModel count as
        // windows.
        for (View view : find(browser.findViewById(R.id.window_panel), View.class)) {
            if (view.getTag() instanceof WindowModel) {
                models.add((WindowModel) view.getTag());
            }
        }
        return new ArrayList<>(models);
    }
}
