/*
 * Calls the browser's WebViewClient directly with HTTP authentication and SSL error callbacks,
 * then answers the dialogs it shows and checks what reached the handler. AuthAnswer and SslAnswer
 * record one answer string each and fail if they are answered a second time. This lets a test tell
 * OK, Cancel and a back-press cancel apart, and catch a dialog that answers twice. setUp starts a
 * browser past its first-run setup and takes the client the app installed on the primary WebView.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.click;
import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.texts;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import nextapp.atlas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthSslDialogTest {

    /**
     * The primary window's WebView, passed back into every callback as the real WebView would pass
     * itself.
     */
    private WebView webView;
    /**
     * The client the app set on the WebView; the tests call its callbacks in place of a page load.
     */
    private WebViewClient client;

    @Before
    public void setUp() {
        completeSetup();
        webView = webViews(startBrowser(null).get()).get(0);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void httpAuthOkSendsTheEnteredCredentialsAndCancelRefuses() {
        AuthAnswer first = new AuthAnswer();
        // Host and realm come as the third and fourth arguments and must land in the message
        // format in that order.
        client.onReceivedHttpAuthRequest(webView, first, "intranet.example", "Staff");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(R.id.http_auth_dialog_message);
        assertEquals(dialog.getContext().getString(R.string.http_auth_dialog_message_format, "intranet.example", "Staff"),
                message.getText().toString());
        ((EditText) dialog.findViewById(R.id.http_auth_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.http_auth_password)).setText("s3cret");
        // OK passes both typed fields to proceed, which records them as one string.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed ann s3cret", first.answer);

        // A new handler for each request, since a handler takes only one answer.
        AuthAnswer second = new AuthAnswer();
        client.onReceivedHttpAuthRequest(webView, second, "intranet.example", "Staff");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel must close the dialog as well as refuse the request.
        assertFalse(dialog.isShowing());
        assertEquals("cancel", second.answer);
    }

    @Test
    public void sslErrorListsTheProblemsAndProceedsOrGoesBack() {
        // SSL_UNTRUSTED here plus SSL_EXPIRED below make two problems; the dialog must list a line
        // for each and none for the id mismatch, which is not set.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("bad.example", "Nobody", "20200101000000Z", "20300101000000Z"), "https://bad.example/");
        error.addError(SslError.SSL_EXPIRED);

        SslAnswer first = new SslAnswer();
        client.onReceivedSslError(webView, first, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.contains(dialog.getContext().getString(R.string.ssl_error_untrusted)));
        assertTrue(texts.contains(dialog.getContext().getString(R.string.ssl_error_expired)));
        assertFalse(texts.contains(dialog.getContext().getString(R.string.ssl_error_id_mismatch)));
        // Proceeding passes nothing back but the choice itself.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed", first.answer);

        SslAnswer second = new SslAnswer();
        client.onReceivedSslError(webView, second, error);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals("cancel", second.answer);
    }

    @Test
    public void dismissingEitherDialogWithBackRefuses() {
        AuthAnswer auth = new AuthAnswer();
        client.onReceivedHttpAuthRequest(webView, auth, "intranet.example", "Staff");
        // cancel() acts as the back key; idle delivers the cancel listener, which must refuse the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("cancel", auth.answer);

        SslAnswer ssl = new SslAnswer();
        // A single id-mismatch error is enough here, since only the back-press path is checked.
        client.onReceivedSslError(webView, ssl, new SslError(SslError.SSL_IDMISMATCH,
                new SslCertificate("other.example", "Nobody", "20200101000000Z", "20300101000000Z"), "https://bad.example/"));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("cancel", ssl.answer);
    }

    /** The WebView's side of an auth request: remembers how it was answered. */
    private static final class AuthAnswer extends HttpAuthHandler {
        /**
         * Null until answered; then "proceed", the user name and the password joined by spaces, or
         * "cancel".
         */
        String answer;

        @Override
        public void proceed(String username, String password) {
            // Fails on a second answer, such as a button click followed by the dialog's cancel
            // listener.
            assertNull(answer);
            answer = "proceed " + username + " " + password;
        }

        @Override
        public void cancel() {
            assertNull(answer);
            answer = "cancel";
        }
    }

    /**
     * SSL counterpart of AuthAnswer, with the same one-answer rule; proceed takes no credentials.
     */
    private static final class SslAnswer extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            assertNull(answer);
            answer = "proceed";
        }

        @Override
        public void cancel() {
            assertNull(answer);
            answer = "cancel";
        }
    }
}
