/*
 * Exercises the browser window's geolocation prompt through its WebChromeClient. setUp starts the
 * main browser and reports a page start on its first WebView. Each test then sends prompt requests
 * through ask, which records what the app passes back through a GeolocationPermissions.Callback.
 * The tests check that the dialog's choice is given to the page and also kept per host in
 * GeolocationStore, and that a stored choice is reused without a new dialog. They also check that
 * allowing without the app's own location permission requests that permission and answers false
 * for now.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.click;
import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import nextapp.atlas.R;
import nextapp.atlas.data.geolocation.GeolocationStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPromptTest {

    private MainBrowserActivity browser;
    private WebView webView;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        completeSetup();
        browser = startBrowser(null).get();
        webView = webViews(browser).get(0);
        chrome = shadowOf(webView).getWebChromeClient();
        // Reporting a page start gives the window a current page before any prompt arrives; idle
        // is called after it, as after every step whose effect is read next.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://maps.example/", null);
        idle();
    }

    @Test
    public void answerIsStoredForTheSiteAndGivenToThePage() {
        // Grants the app's own fine-location permission so that a positive answer can reach the
        // page as true; the second test leaves it ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Answer allow = ask("http://maps.example/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.geolocation_prompt_dialog_message, "http://maps.example/"),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://maps.example/ true", allow.answer);
        assertEquals(GeolocationStore.State.ALLOW, new GeolocationStore(browser).getState("maps.example"));

        Answer deny = ask("http://tracker.example/");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://tracker.example/ false", deny.answer);
        assertEquals(GeolocationStore.State.DENY, new GeolocationStore(browser).getState("tracker.example"));

        // Later requests are answered from the store, without asking again.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://maps.example/ true", ask("http://maps.example/").answer);
        assertEquals("http://tracker.example/ false", ask("http://tracker.example/").answer);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void allowWithoutTheAppsLocationPermissionAsksForItAndRefusesForNow() {
        Answer allow = ask("http://maps.example/");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // The user chose allow, yet the page gets false because the app lacks the permission; the
        // site's decision is still stored as ALLOW.
        assertEquals("http://maps.example/ false", allow.answer);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(GeolocationStore.State.ALLOW, new GeolocationStore(browser).getState("maps.example"));
    }

    /**
     * Passes the origin to the chrome client with a fresh callback, then idles so a dialog or a
     * stored answer is delivered before the caller reads answer, which stays null if the callback
     * never runs.
     */
    private Answer ask(String origin) {
        Answer answer = new Answer();
        chrome.onGeolocationPermissionsShowPrompt(origin, answer);
        idle();
        return answer;
    }

    private static final class Answer implements GeolocationPermissions.Callback {
        String answer;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            assertEquals(false, retain);
            answer = origin + " " + allow;
        }
    }
}
