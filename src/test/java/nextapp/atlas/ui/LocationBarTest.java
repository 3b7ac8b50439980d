/*
 * Drives the location bar in the main browser: openLocationBar opens it, enter types text and
 * presses Go, and the tests read the URL the first WebView last loaded. The tests check how words
 * become a search or an http address under each locationBarSearchMode, and that blank input loads
 * nothing and leaves the bar open. They also check that half-typed text survives closing the bar
 * only while the same page is shown. Last, they check that the long-press menu copies and pastes
 * through the system clipboard.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import nextapp.atlas.R;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The location bar: tap the title, type, Go (JOBS A2). */
@RunWith(RobolectricTestRunner.class)
public class LocationBarTest {

    private MainBrowserActivity activity;

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        // Suggestions from the search provider would go out to the network.
        prefs().edit().putBoolean("searchSuggestions", false).commit();
        activity = AppTesting.startBrowser(null).get();
    }

    @Test
    public void typedAddressLoadsInTheWindow() {
        AutoCompleteTextView field = openLocationBar();
        enter(field, "example.org/page");

        assertEquals("http://example.org/page", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("http://example.org/page", AppTesting.titleView(activity).getText().toString());
        assertFalse(field.isShown());
    }

    @Test
    public void searchModeDecidesWhatWordsBecome() {
        enter(openLocationBar(), "cats and dogs");
        // The default mode turns words with spaces into a search URL, with spaces encoded as "+".
        assertEquals("http://www.google.com/search?q=cats+and+dogs", shadowOf(webView()).getLastLoadedUrl());

        prefs().edit().putString("locationBarSearchMode", "off").commit();
        enter(openLocationBar(), "cats");
        // With mode "off" a single word is taken as a host.
        assertEquals("http://cats", shadowOf(webView()).getLastLoadedUrl());

        prefs().edit().putString("locationBarSearchMode", "slash").commit();
        enter(openLocationBar(), "/cats");
        // In "slash" mode only a leading "/" makes a search, and the slash is dropped from the
        // query; a plain word becomes a host, as the next step shows.
        assertEquals("http://www.google.com/search?q=cats", shadowOf(webView()).getLastLoadedUrl());
        enter(openLocationBar(), "dogs");
        assertEquals("http://dogs", shadowOf(webView()).getLastLoadedUrl());

        // Internal and about: addresses go through as typed, whatever the mode.
        enter(openLocationBar(), "about:blank");
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
        enter(openLocationBar(), "atlas:bookmarks");
        assertEquals("atlas:bookmarks", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void emptyEntryLoadsNothingAndKeepsTheBarOpen() {
        // Read before typing, so the later comparison proves the blank entry loaded nothing.
        String before = shadowOf(webView()).getLastLoadedUrl();
        AutoCompleteTextView field = openLocationBar();

        // Whitespace alone counts as empty.
        enter(field, "   ");

        assertEquals(before, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(field.isShown());
    }

    @Test
    public void halfTypedEntryIsKeptForTheSamePage() {
        AutoCompleteTextView field = openLocationBar();
        field.setText("exam");
        closeLocationBar();

        // Reopening on the same page gives back the unsent text "exam".
        assertEquals("exam", openLocationBar().getText().toString());

        // The bar is already open from the call above, so openField finds the field that is shown
        // instead of opening it again.
        enter(openField(), "example.org");
        closeLocationBar();
        // Playing a new load changes the page, so the kept text no longer applies and the bar
        // shows the page's address.
        AppTesting.playPage(webView(), null);
        // The kept text belongs to the page it was typed over; another page shows its own address.
        assertEquals("http://example.org", openLocationBar().getText().toString());
    }

    @Test
    public void longPressCopiesAndPastes() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        AutoCompleteTextView field = openLocationBar();

        field.setText("example.org/copied");
        longPressChoose(field, R.id.location_context_action_copy);
        assertEquals("example.org/copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("test", "example.net/pasted"));
        longPressChoose(field, R.id.location_context_action_paste);
        assertEquals("example.net/pasted", field.getText().toString());
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private WebView webView() {
        return AppTesting.webViews(activity).get(0);
    }

    private AutoCompleteTextView openLocationBar() {
        return AppTesting.openLocationBar(activity);
    }

    /**
     * Returns the first location field that is shown, failing the test if none is.
     */
    private AutoCompleteTextView openField() {
        for (AutoCompleteTextView field : AppTesting.find(activity.getWindow().getDecorView(), AutoCompleteTextView.class)) {
            if (field.isShown()) {
                return field;
            }
        }
        throw new AssertionError("location bar not open");
    }

    private void closeLocationBar() {
        // The bar runs in an action mode whose close button ends it; if the bar is already closed
        // this does nothing, so callers need not check.
        View close = activity.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button);
        if (close != null && close.isShown()) {
            close.performClick();
            AppTesting.idle();
        }
    }

    private static void enter(AutoCompleteTextView field, String text) {
        field.setText(text);
        // Calls the field's Go editor action directly, as the keyboard's Go key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppTesting.idle();
    }

    private static void longPressChoose(View field, int itemId) {
        // The long press opens an AlertDialog listing MenuItems; the item with the wanted id is
        // clicked by its position, and a missing id fails the test.
        field.performLongClick();
        AppTesting.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                AppTesting.idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + itemId);
    }
}
