/*
 * Serves a fixed HTML page from a local HTTP server and opens it in the main browser. It then
 * replays one page load through the WebView's client callbacks and checks the page detail screen
 * the browser launches. One test reads the info, performance and source tabs. One holds the source
 * request open until the screen is destroyed and checks the later failure message. One picks a
 * resource and follows the result back into the browser, which shows it in a new window. The
 * server handler records the User-Agent of each request so the source fetch's header can be
 * checked.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.widget.TextDocumentView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageDetailTest {

    /**
     * The page text ends in a newline, so the source tab shows exactly two lines.
     */
    private static final String PAGE = "<html><head><title>Local page</title></head>\n<body>Served here</body></html>\n";

    private HttpServer server;
    private String pageUrl;
    /**
     * volatile because the server's handler thread writes it while the test thread reads it.
     */
    private volatile String sourceAgent;
    private MainBrowserActivity browser;
    private WebView webView;

    @Before
    public void servePage() throws Exception {
        server = AppTesting.localServer();
        byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
        // The handler keeps the User-Agent of the latest request and then answers with the page
        // bytes.
        server.createContext("/page.html", exchange -> {
            sourceAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            AppTesting.respond(exchange, "text/html", page);
        });
        pageUrl = AppTesting.url(server, "/page.html");

        AppTesting.completeSetup();
        // The browser starts on a VIEW intent for the served page; its first WebView is the one
        // the callbacks below drive.
        browser = AppTesting.startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl))).get();
        webView = AppTesting.webViews(browser).get(0);
        // The page loads with a style sheet and an image.
        ShadowWebView shadow = shadowOf(webView);
        // The calls follow a real load: start, partial progress, two resource loads, full
        // progress, finish. The detail screen's "Loading complete" Yes and its count of 2 loaded
        // resources come from these calls.
        shadow.getWebViewClient().onPageStarted(webView, pageUrl, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 30);
        shadow.getWebViewClient().onLoadResource(webView, resource("style.css"));
        shadow.getWebViewClient().onLoadResource(webView, resource("logo.png"));
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, pageUrl);
        // The title comes last: onPageFinished takes WebView.getTitle(), which the stand-in
        // WebView answers with the URL.
        shadow.getWebChromeClient().onReceivedTitle(webView, "Local page");
        // Runs the main looper's posted work so every callback has been handled before a test
        // opens the detail screen.
        AppTesting.idle();
    }

    @After
    public void stopServer() {
        // Delay 0 closes the server at once, so the next test's setUp can open a fresh one.
        server.stop(0);
    }

    @Test
    public void pageDetailsShowTheSettingsNumbersAndSourceOfTheLoadedPage() throws Exception {
        // The browser starts the detail screen for a result; the test builds the activity from
        // that recorded intent.
        ShadowActivity.IntentForResult started = openPageDetail();
        // delivered() sends the intent through a parcel, so the test fails if the detail screen
        // needs extras that do not survive parcelling.
        PageDetailActivity detail = Robolectric.buildActivity(PageDetailActivity.class, delivered(started.intent)).setup().get();
        AppTesting.idle();

        // Each tab's view is read as a flat list of texts in which a label is followed by its
        // value; assertRow relies on that order.
        List<String> info = AppTesting.texts(tab(detail, PageDetailActivity.InfoFragment.class).getView());
        assertRow(info, "Address", pageUrl);
        assertRow(info, "Title", "Local page");
        assertRow(info, "Profile", "HIFI");
        assertRow(info, "JavaScript", "Yes");
        assertRow(info, "Private browsing", "No");

        List<String> performance = AppTesting.texts(tab(detail, PageDetailActivity.PerformanceFragment.class).getView());
        assertRow(performance, "Loading complete", "Yes");
        assertRow(performance, "Loaded resources", "2");
        assertRow(performance, "Blocked resources", "0");
        // The load time is measured, so only its form is checked: digits followed by " ms".
        assertTrue(performance.get(performance.indexOf("Load time") + 1).matches("\\d+ ms"));

        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(3, false);
        Fragment source = tab(detail, PageDetailActivity.SourceFragment.class);
        // The source comes from the server on another thread, so the test polls until the document
        // view appears.
        AppTesting.waitFor(() -> !AppTesting.find(source.getView(), TextDocumentView.class).isEmpty());
        TextDocumentView document = AppTesting.find(source.getView(), TextDocumentView.class).get(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < document.getAdapter().getCount(); i++) {
            List<TextView> row = AppTesting.find(document.getAdapter().getView(i, null, document), TextView.class);
            // The last TextView of a row holds the line text; the ones before it hold the line
            // number.
            lines.add(row.get(row.size() - 1).getText().toString());
        }
        assertEquals(List.of("<html><head><title>Local page</title></head>", "<body>Served here</body></html>"), lines);
        // The source request must carry a User-Agent with the expected desktop prefix; the actual
        // value is the failure message.
        assertTrue(sourceAgent, sourceAgent.startsWith("Mozilla/5.0 (X11; Linux)"));
    }

    @Test
    public void sourceFailingAfterTheScreenClosedIsShownWithoutCrash() throws Exception {
        // asked opens once the server holds the source request. closed keeps the response back
        // until the screen is destroyed, so the failure arrives after the activity is gone.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // Replaces the handler from servePage with one that waits and then answers 503.
        server.removeContext("/page.html");
        server.createContext("/page.html", exchange -> {
            asked.countDown();
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        ActivityController<PageDetailActivity> controller =
                Robolectric.buildActivity(PageDetailActivity.class, openPageDetail().intent).setup();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(3, false);
        AppTesting.idle();
        // The source view is kept before destruction so the error text can be looked for in it
        // afterward.
        ViewGroup source = (ViewGroup) tab(controller.get(), PageDetailActivity.SourceFragment.class).getView();
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // The screen is destroyed first and the response released second, so the failure reaches a
        // screen that no longer exists. The test passes only if that causes no crash and the
        // message still shows.
        controller.pause().stop().destroy();
        closed.countDown();
        AppTesting.waitFor(() -> source.getChildCount() > 0);
        assertTrue(AppTesting.shows(source, "Unable to get the source of " + pageUrl));
    }

    @Test
    public void aResourceOpensInANewWindow() throws Exception {
        ShadowActivity.IntentForResult started = openPageDetail();
        PageDetailActivity detail = Robolectric.buildActivity(PageDetailActivity.class, started.intent).setup().get();
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2, false);
        AppTesting.idle();

        // The resources tab at index 2 is a ListView holding the two resources loaded in
        // servePage.
        ListView resources = (ListView) tab(detail, PageDetailActivity.ResourcesFragment.class).getView();
        assertEquals(2, resources.getAdapter().getCount());
        // Clicks row 1, logo.png, then confirms the dialog with its positive button.
        resources.performItemClick(resources.getAdapter().getView(1, null, resources), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTesting.idle();
        assertTrue(detail.isFinishing());
        // The detail screen finishes with result code 2 and an intent that sets EXTRA_NEW_WINDOW.
        assertEquals(2, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra(Atlas.EXTRA_NEW_WINDOW, false));

        // Hands that result back to the browser as the system would, keyed by the intent that
        // started the detail screen.
        shadowOf(browser).receiveResult(started.intent, 2, shadowOf(detail).getResultIntent());
        AppTesting.idle();
        WebView shown = AppTesting.webViews(browser).get(0);
        // A new WebView now comes first and has loaded the resource, while the original still
        // holds the page.
        assertTrue(shown != webView);
        assertEquals(resource("logo.png"), shadowOf(shown).getLastLoadedUrl());
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());
    }

    private String resource(String name) {
        // Resources sit beside the page on the same server, so their URLs differ only in the file
        // name.
        return pageUrl.replace("page.html", name);
    }

    private ShadowActivity.IntentForResult openPageDetail() {
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_page_detail));
        // Choosing the page detail item makes the browser start the detail activity for a result,
        // and the shadow records that start.
        return shadowOf(browser).getNextStartedActivityForResult();
    }

    /** The intent as the system hands it to another activity: written to a parcel and read back. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to position 0 so createFromParcel reads from the start of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static Fragment tab(PageDetailActivity detail, Class<? extends Fragment> type) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by class, not by pager position; when none matches, the
            // AssertionError names the missing tab.
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static void assertRow(List<String> texts, String label, String value) {
        int index = texts.indexOf(label);
        assertTrue(label + " missing from " + texts, index >= 0);
        // The value is the text directly after the label's first occurrence in the list.
        assertEquals(label, value, texts.get(index + 1));
    }
}
