/*
 * Checks how the browser's WebChromeClient handles a page's alert, confirm and prompt calls. open
 * starts the browser and reports a page start for a URL. Each test then calls the chrome client
 * with results whose receiver does nothing, so only each result's own state is checked. The tests
 * cover the dialogs' title, text and buttons, and the checkbox on the fifth dialog in a row that
 * stops further dialogs from the page. They also cover the jsFilter preference, which decides
 * whether a scare-style confirm is cancelled without any dialog. Suppression shows as the latest
 * AlertDialog staying the same object.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.click;
import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.preferences;
import static nextapp.atlas.testing.AppTesting.shows;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.List;
import nextapp.atlas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JsDialogTest {

    /** The page side of an answer: nothing more to do once the result is given. */
    private static final JsResult.ResultReceiver ANSWERED = result -> { };

    /**
     * A message written like a scare warning, used as the text the filters should catch; "Leave
     * this page?" is the harmless counterexample.
     */
    private static final String SCARE = "Your phone is infected! Call 1-800-555-0100 now";

    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void alertConfirmAndPromptShowInTheAppsDialogs() {
        open("http://dialogs.example/form");

        JsResult alert = new JsResult(ANSWERED);
        assertTrue(chrome.onJsAlert(webView, "http://dialogs.example/form", "Saved.", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is the page's host, "dialogs.example", not the full URL.
        assertEquals("dialogs.example", shadowOf(dialog).getTitle().toString());
        assertTrue(shows(dialog.getWindow().getDecorView(), "Saved."));
        // An alert has no visible negative button; isVisible treats a missing button as not
        // visible.
        assertFalse(isVisible(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(ANSWERED);
        chrome.onJsConfirm(webView, "http://dialogs.example/form", "Delete it?", confirm);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Negative on a confirm cancels the result rather than confirming false.
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(ANSWERED);
        chrome.onJsPrompt(webView, "http://dialogs.example/form", "Your name?", "Bob", prompt);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's field starts with the page's default "Bob"; the edited text is what the
        // page receives.
        EditText entry = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Bob", entry.getText().toString());
        entry.setText("Alice");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alice", prompt.getStringResult());
    }

    @Test
    public void fifthDialogInARowOffersToStopThePagesDialogs() {
        open("http://nagging.example/");

        // The first four alerts on this page come without a checkbox, so the count runs across
        // separate alerts.
        for (int i = 1; i <= 4; i++) {
            chrome.onJsAlert(webView, "http://nagging.example/", "Nag " + i, new JsResult(ANSWERED));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(find(dialog.getWindow().getDecorView(), CheckBox.class).isEmpty());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
        }

        chrome.onJsAlert(webView, "http://nagging.example/", "Nag 5", new JsResult(ANSWERED));
        AlertDialog fifth = ShadowAlertDialog.getLatestAlertDialog();
        List<CheckBox> boxes = find(fifth.getWindow().getDecorView(), CheckBox.class);
        assertEquals(fifth.getContext().getString(R.string.jsdialog_check_prevent_further_dialogs),
                boxes.get(0).getText().toString());
        // Ticking the box before OK stops later dialogs: the sixth, a confirm, is cancelled and no
        // new dialog appears, though onJsConfirm still returns true.
        boxes.get(0).performClick();
        click(fifth, DialogInterface.BUTTON_POSITIVE);

        JsResult sixth = new JsResult(ANSWERED);
        assertTrue(chrome.onJsConfirm(webView, "http://nagging.example/", "Nag 6", sixth));
        assertSame(fifth, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(sixth).wasCancelled());
    }

    @Test
    public void jsFilterSettingDecidesWhetherScareDialogsAreSuppressed() {
        open("http://scare.example/");
        // WindowView is the WebView's grandparent in the view tree; its model's site data holds
        // the content-filter switch that the "filter" mode follows.
        WindowView window = (WindowView) webView.getParent().getParent();

        setJsFilter("never");
        assertSuppressed(false, SCARE);

        // "filter" follows the site's content filter, which is on by default.
        setJsFilter("filter");
        assertSuppressed(true, SCARE);
        window.getModel().getSiteData().setContentFilter(false);
        assertSuppressed(false, SCARE);

        // "always" suppresses the scare text yet still shows an ordinary message, so the message
        // itself is judged, not only the mode.
        setJsFilter("always");
        assertSuppressed(true, SCARE);
        assertSuppressed(false, "Leave this page?");
    }

    /**
     * Keeps the latest dialog before the call. If suppressed, no newer dialog may appear and the
     * result must be cancelled. Otherwise a new dialog must show the message and OK must confirm
     * it.
     */
    private void assertSuppressed(boolean suppressed, String message) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        JsResult result = new JsResult(ANSWERED);
        assertTrue(chrome.onJsConfirm(webView, "http://scare.example/", message, result));
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        if (suppressed) {
            assertSame(before, after);
            assertTrue(shadowOf(result).wasCancelled());
        } else {
            assertNotSame(before, after);
            assertTrue(shows(after.getWindow().getDecorView(), message));
            click(after, DialogInterface.BUTTON_POSITIVE);
            assertTrue(result.getResult());
        }
    }

    /**
     * Sets webView and chrome, which every test needs before any chrome call.
     */
    private void open(String url) {
        MainBrowserActivity browser = startBrowser(null).get();
        webView = webViews(browser).get(0);
        chrome = shadowOf(webView).getWebChromeClient();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        idle();
    }

    private static void setJsFilter(String mode) {
        // commit writes at once, so the next chrome call already sees the new mode.
        preferences().edit()
                .putString("jsFilter", mode).commit();
    }

    private static boolean isVisible(Button button) {
        return button != null && button.getVisibility() == View.VISIBLE;
    }
}
