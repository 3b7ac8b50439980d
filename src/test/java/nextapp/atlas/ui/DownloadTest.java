/*
 * Robolectric tests for how the browser handles a download a page asks for, from the permission
 * request to the DownloadManager enqueue. A local HTTP server answers two paths and appends a line
 * for each request to `seen`. The tests call the WebView's DownloadListener directly and then
 * answer the storage permission request. They check that nothing reaches the server before the
 * answer, that a HEAD request carries the page's cookie and user agent, what request is enqueued
 * and which toast appears.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.localServer;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.url;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import nextapp.atlas.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private String base;
    /** Method, Cookie and User-Agent of each request the server saw. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        completeSetup();
        server = localServer();
        // Answers with a PDF type that carries an extra parameter and an attachment file name, and
        // sends no body (length -1). The enqueued request is expected to carry "application/pdf"
        // with the parameter dropped, and "report.pdf" as its file name.
        server.createContext("/files/report", exchange -> {
            // Runs on the server's own thread while the test reads `seen` from its thread, which
            // is why the list is copy-on-write. A missing header is recorded as "null".
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.getResponseHeaders().add("Content-Type", "application/pdf; qs=0.9");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            seen.add(exchange.getRequestMethod() + " missing");
            // A 404 with no Content-Type gives the browser no type to download, so the second test
            // expects the generic error toast.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        base = url(server, "");
    }

    @After
    public void tearDown() {
        // Stops at once, so each test gets a new server and handlers from setUp.
        server.stop(0);
    }

    @Test
    public void unknownTypeIsFetchedAndDownloadIsEnqueuedWithPageCookiesAndUserAgent() throws Exception {
        String url = base + "/files/report";
        // Set before the browser starts. The same cookie must reach both the HEAD request and the
        // enqueued download.
        CookieManager.getInstance().setCookie(url, "session=abc123");
        MainBrowserActivity browser = startBrowser(null).get();
        DownloadListener page = shadowOf(webViews(browser).get(0)).getDownloadListener();

        // The arguments are url, user agent, content disposition, MIME type and length. A null
        // MIME type is what makes the browser fetch the type itself.
        page.onDownloadStart(url, "AtlasTest/1.0", null, null, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Nothing is fetched while the permission is still unanswered.
        assertTrue(seen.isEmpty());

        // Granting in the shadow application as well as in the result means a later permission
        // check by the browser also passes.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        DownloadManager.Request request = awaitEnqueued(browser);

        // The first request is a HEAD carrying the page cookie and the user agent passed to
        // onDownloadStart.
        assertEquals("HEAD session=abc123 AtlasTest/1.0", seen.get(0));
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(request);
        assertEquals(url, enqueued.getUri().toString());
        assertEquals("application/pdf", enqueued.getMimeType().toString());
        assertEquals("report.pdf", enqueued.getDestination().getLastPathSegment());
        // Pair equality matches the key exactly, so the lowercase "cookie" key and the mixed-case
        // "User-Agent" key are both part of what is tested.
        assertTrue(enqueued.getRequestHeaders().contains(Pair.create("cookie", "session=abc123")));
        assertTrue(enqueued.getRequestHeaders().contains(Pair.create("User-Agent", "AtlasTest/1.0")));
        assertEquals(browser.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionOrUnknownTypeStartsNoDownload() throws Exception {
        String url = base + "/missing";
        MainBrowserActivity browser = startBrowser(null).get();
        DownloadListener page = shadowOf(webViews(browser).get(0)).getDownloadListener();

        // The first attempt is refused. Once the permission is denied, no request may reach the
        // server.
        page.onDownloadStart(url, "AtlasTest/1.0", null, null, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // Runs any posted work before the check, so a late fetch would show up in `seen`.
        idle();
        assertTrue(seen.isEmpty());

        // With the permission granted the download starts at once, but the server gives no type.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onDownloadStart(url, "AtlasTest/1.0", null, null, 0);
        String error = browser.getString(R.string.download_error_generic_format, url);
        // The HEAD request runs off the main thread, so the toast is polled for rather than
        // expected at once.
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals("HEAD missing", seen.get(0));
        // The failed type lookup enqueues nothing.
        assertEquals(0, downloads(browser).getRequestCount());
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Waits for the fetch of the type (a worker thread) and the enqueue (another) to finish. */
    private static DownloadManager.Request awaitEnqueued(Context context) throws InterruptedException {
        // Polls until a request appears. It then requires exactly one, so a duplicate enqueue
        // fails the test.
        ShadowDownloadManager manager = downloads(context);
        waitFor(() -> manager.getRequestCount() > 0);
        assertEquals(1, manager.getRequestCount());
        // The request's id is not known here, so ids 0 to 9 are tried in turn and the first one
        // present is returned.
        for (long id = 0; id < 10; id++) {
            if (manager.getRequest(id) != null) {
                return manager.getRequest(id);
            }
        }
        throw new AssertionError("enqueued request not found");
    }
}
