package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location-bar suggestions: bookmarks, history and the search provider's suggestions. */
@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionsTest {

    private HttpServer server;
    private ProxySelector systemProxySelector;
    private final List<URI> suggestionRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTesting.forgetContentFilters();
        // The default bookmarks are seeded afresh, not taken over from an earlier test.
        AppTesting.forgetBookmarkProvider();
        // The search provider's suggestion URL is a constant of the app (the default provider's own
        // address). This machine's server answers for it as the HTTP proxy of every connection that
        // is not to this machine, so nothing leaves the machine.
        server = AppTesting.localServer();
        server.createContext("/", exchange -> {
            suggestionRequests.add(exchange.getRequestURI());
            // Answers after a network's usual delay: the app asks for suggestions before it looks up
            // its bookmarks and history, and merges the answer with what that lookup found.
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Suggestions for the typed word only; the page address the bar opens with gets none.
            byte[] body = ("q=wiki".equals(exchange.getRequestURI().getRawQuery().replaceFirst(".*&", ""))
                    ? "[\"wiki\",[\"wiki how\",\"wikitravel guide\"]]" : "[\"\",[]]").getBytes(StandardCharsets.UTF_8);
            AppTesting.respond(exchange, "application/x-suggestions+json; charset=UTF-8", body);
        });
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                return Collections.singletonList("127.0.0.1".equals(host) || "localhost".equals(host)
                        ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    /** The rows the location bar's drop-down offers, as they read. */
    private static List<String> offered(AutoCompleteTextView field) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void typedTextGetsBookmarksHistoryAndSearchSuggestions() throws Exception {
        AppTesting.completeSetup();
        Activity activity = AppTesting.startBrowser(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://travel.test/wiki"))).get();
        // With no filter lists the page loads once the (empty) filter set is in place.
        AppTesting.awaitFilters();
        WebView webView = AppTesting.webViews(activity).get(0);
        // A page's progress rises before it reaches 100; the finished load goes into the history.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        AppTesting.playPage(webView, "Wiki Travel");

        AutoCompleteTextView field = AppTesting.openLocationBar(activity);
        field.setText("wiki");

        // Bookmark, history entry, then the provider's suggestions.
        List<String> expected = Arrays.asList("Wikipedia", "Wiki Travel", "wiki how", "wikitravel guide");
        AppTesting.waitFor(() -> offered(field).equals(expected));

        assertEquals(expected, offered(field));
        // Asked through the default provider's own suggestion address.
        assertTrue(suggestionRequests.toString(), suggestionRequests.contains(
                URI.create("http://www.google.com/complete/search?client=android&q=wiki")));
    }
}
