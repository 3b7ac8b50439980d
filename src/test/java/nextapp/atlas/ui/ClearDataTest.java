/*
 * Robolectric tests of ClearDataDialog and CookieClearDialog, created directly on a plain
 * Activity. Each test ticks boxes, presses the positive button, waits for the confirming toast and
 * then checks the history rows, the cookies and whether form data was cleared. setUp seeds one
 * history entry and one cookie and resets the form-data record, so every check starts from the
 * same known state; box looks a checkbox up by its label.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import java.util.List;
import nextapp.atlas.data.history.HistoryStore;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The clear-browsing-data and clear-cookies dialogs (E5), as the settings screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataTest {
    private Activity activity;
    private HistoryStore history;

    @Before
    public void setUp() {
        // A bare Activity is enough as context because the dialogs are built by hand rather than
        // opened from the settings screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        history = new HistoryStore(activity);
        history.addEntry("http://example.com/", "Example", 1);
        CookieManager.getInstance().setCookie("http://example.com/", "session=abc");
        // Resets the shadow's record so wasClearFormDataCalled reflects only calls made in this
        // test.
        shadowOf(WebViewDatabase.getInstance(activity)).resetClearFormData();
    }

    @Test
    public void clearDataDeletesOnlyWhatIsTicked() throws Exception {
        ClearDataDialog dialog = new ClearDataDialog(activity);
        dialog.show();
        box(dialog, "History").performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Data cleared.");

        // Only History was ticked, so the history is emptied while the cookie and form data are
        // left untouched.
        assertEquals(0, AppTesting.rowCount(history.query()));
        assertEquals("session=abc", CookieManager.getInstance().getCookie("http://example.com/"));
        assertFalse(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
    }

    @Test
    public void theAllBoxTicksAndLocksEveryBoxAndNoBoxClearsNothing() throws Exception {
        ClearDataDialog empty = new ClearDataDialog(activity);
        empty.show();
        // With nothing ticked, only idle is needed before the toast is checked, and the single
        // history row is kept.
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Nothing selected to clear.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppTesting.rowCount(history.query()));

        ClearDataDialog dialog = new ClearDataDialog(activity);
        dialog.show();
        // Ticking the all box ticks every box and disables the single ones, with Cookies checked
        // as one example.
        box(dialog, "All of the above").performClick();
        for (CheckBox box : AppTesting.find(dialog.getWindow().getDecorView(), CheckBox.class)) {
            assertTrue(box.isChecked());
        }
        assertFalse(box(dialog, "Cookies").isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Data cleared.");

        assertEquals(0, AppTesting.rowCount(history.query()));
        assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
        assertTrue(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
    }

    @Test
    public void clearCookiesDeletesEveryCookie() throws Exception {
        // A second cookie on another host shows that clearing reaches every host, not just the
        // seeded one.
        CookieManager.getInstance().setCookie("http://example.org/", "cart=42");
        CookieClearDialog dialog = new CookieClearDialog(activity);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Cookies cleared.");

        assertFalse(CookieManager.getInstance().hasCookies());
        // Clearing cookies leaves the history row in place.
        assertEquals(1, AppTesting.rowCount(history.query()));
    }

    private static CheckBox box(AlertDialog dialog, String label) {
        List<CheckBox> boxes = AppTesting.find(dialog.getWindow().getDecorView(), CheckBox.class);
        for (CheckBox box : boxes) {
            // contentEquals compares the label with the box's CharSequence text without converting
            // it.
            if (label.contentEquals(box.getText())) {
                return box;
            }
        }
        // Fails the test, naming the label, when no box carries it.
        throw new AssertionError("No box " + label);
    }

    /** The dialogs clear on a worker thread and post their toast back to the main thread. */
    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Repeats the check so that a wait ending without the expected toast still fails with both
        // texts shown.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
