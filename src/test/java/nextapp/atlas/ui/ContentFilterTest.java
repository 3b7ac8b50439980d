/*
 * Robolectric tests of content filter jobs. A local HttpServer answers every path from the files
 * map and counts requests; /held.txt sends the first 20 bytes of the ABP list and then blocks on
 * the release latch, so tests can watch the wait dialog and the update dialog mid-download. Tests
 * store list URLs through Settings, either as setup would (chooseLists) or as the settings screen
 * would (changeListsInSettings), start the browser, await the loaded filters and probe the
 * WebViewClient's shouldInterceptRequest. tearDown opens the latch before stopping the server so a
 * held handler is not left waiting.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.ContentFilterFactory;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.filter.FilterStatusView;
import nextapp.atlas.ui.widget.MaterialCircle;
import nextapp.maui.text.StringUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Content filter jobs: lists load from a local server, the wait dialog, the update dialog, blocking. */
@RunWith(RobolectricTestRunner.class)
public class ContentFilterTest {

    /**
     * An ABP list with a title, one blocking rule and one exception rule; once loaded it reports
     * two rules under the name Local ads.
     */
    private static final String ABP_LIST =
            "[Adblock Plus 2.0]\n! Title: Local ads\n||ads.example.com^\n@@||ads.example.com/ok/\n";
    /**
     * A hosts list with a title and two blocked hosts, reported as two rules under the name Local
     * hosts.
     */
    private static final String HOSTS_LIST = "# Title: Local hosts\n0.0.0.0 tracker.test\n0.0.0.0 pixel.test\n";
    private static final String PAGE = "http://news.test/";

    private HttpServer server;
    /**
     * Concurrent because the server's handler threads read it.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Counts every request the server answers, including 404s; zero means nothing was fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** Until counted down, /held.txt sends the first bytes of the ABP list and then waits. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Drops filters left by an earlier test so each test loads its own.
        AppTesting.forgetContentFilters();
        files.put("/ads.txt", ABP_LIST);
        files.put("/hosts.txt", HOSTS_LIST);
        server = AppTesting.localServer();
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean held = path.equals("/held.txt");
            // The held path serves the ABP list's body, so it loads as Local ads once released.
            String body = files.get(held ? "/ads.txt" : path);
            if (body == null) {
                // A length of -1 sends a 404 with no body, as for /missing.txt.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of 0 selects chunked transfer, so the body can be written in two parts.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The held path sends 20 bytes first, the amount the update dialog is expected to
            // report as progress.
            int first = held ? 20 : bytes.length;
            out.write(bytes, 0, first);
            // Flushing pushes the partial bytes to the client while the handler waits.
            out.flush();
            if (held) {
                try {
                    // Waits at most 20 seconds, so a test that never releases does not block the
                    // handler thread forever.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the rest of the body is still written.
                    Thread.currentThread().interrupt();
                }
            }
            // For unheld paths first equals the length, so this writes nothing more.
            out.write(bytes, first, bytes.length - first);
            out.close();
        });
    }

    @After
    public void tearDown() {
        // Releasing first lets a blocked handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return AppTesting.url(server, path);
    }

    /** Setup done with these lists chosen, as the setup screen stores them. */
    private void chooseLists(String... paths) {
        // Marking setup complete makes the browser start without the setup screen, with these
        // sources already stored.
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        List<String> sources = new ArrayList<>();
        for (String path : paths) {
            sources.add(url(path));
        }
        settings.setFilterSources(sources);
        settings.setInitialSetupComplete();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The texts the dialog shows, one a line. */
    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (TextView view : AppTesting.find(dialog.getWindow().getDecorView(), TextView.class)) {
            // Skips hidden and empty views, so only visible text is compared.
            if (view.isShown() && view.getText().length() > 0) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** The user changes the lists in settings: the settings screen stores them and returns "changed". */
    private void changeListsInSettings(MainBrowserActivity activity, String... paths) {
        // The settings screen is never run: the test takes its started intent, writes the sources
        // itself and delivers code 3 back.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult settingsScreen = shadowOf(activity).getNextStartedActivityForResult();
        List<String> sources = new ArrayList<>();
        for (String path : paths) {
            sources.add(url(path));
        }
        new Settings(activity).setFilterSources(sources);
        shadowOf(activity).receiveResult(settingsScreen.intent, 3, null);
        AppTesting.idle();
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView textView : AppTesting.find(view, TextView.class)) {
            // Keeps only texts longer than one character.
            if (textView.getText().length() > 1) {
                text.append(textView.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private static boolean showing(Dialog dialog) {
        // Null-safe, because no dialog may have been shown yet.
        return dialog != null && dialog.isShowing();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void withNoListsAPageLoadsWithoutWaiting() throws Exception {
        AppTesting.completeSetup();
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(view(PAGE));
        Collection<ContentFilter> filters = AppTesting.awaitFilters();

        WebView webView = AppTesting.webViews(controller.get()).get(0);
        AppTesting.playPage(webView, "News");

        // With no sources the result is an empty collection, not null, and no wait dialog, toast
        // or request occurs.
        assertNotNull(filters);
        assertTrue(filters.isEmpty());
        assertFalse(showing(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests.get());
    }

    @Test
    public void listsLoadAtStart() throws Exception {
        chooseLists("/ads.txt", "/hosts.txt");
        AppTesting.startBrowser(null);

        Collection<ContentFilter> filters = AppTesting.awaitFilters();

        assertNotNull(filters);
        List<String> loaded = new ArrayList<>();
        for (ContentFilter filter : filters) {
            loaded.add(filter.getName() + " " + filter.getRuleCount());
        }
        // Sorting makes the check independent of the order the filters come back in.
        loaded.sort(null);
        assertEquals(Arrays.asList("Local ads 2", "Local hosts 2"), loaded);
        // One request for each of the two lists.
        assertEquals(2, requests.get());
    }

    @Test
    public void windowBlocksSubResourcesARuleMatches() throws Exception {
        chooseLists("/ads.txt", "/hosts.txt");
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(view(PAGE));
        assertNotNull(AppTesting.awaitFilters());
        WebView webView = AppTesting.webViews(controller.get()).get(0);
        AppTesting.playPage(webView, "News");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A blocked request gets a response with null data; a request let through gets null.
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, "http://ads.example.com/banner.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        // The hosts rule also matches a subdomain over https.
        assertNotNull(client.shouldInterceptRequest(webView, "https://www.tracker.test/t.gif"));
        assertNull(client.shouldInterceptRequest(webView, "http://news.test/style.css"));
        // The @@ exception rule lets this path through despite the blocking rule for the same
        // host.
        assertNull(client.shouldInterceptRequest(webView, "http://ads.example.com/ok/logo.png"));
    }

    @Test
    public void aRequestedManualUpdateFetchesTheListsAgain() throws Exception {
        AppTesting.completeSetup();
        AppTesting.startBrowser(null);
        // Starting with no lists loads an empty set; lists are only chosen afterwards.
        assertTrue(AppTesting.awaitFilters().isEmpty());
        chooseLists("/ads.txt");

        // After a manual update request the next load fetches the list again, making one request
        // and returning Local ads.
        ContentFilterFactory.requestManualUpdate();
        Collection<ContentFilter> filters = ContentFilterFactory.loadFilters(RuntimeEnvironment.getApplication(), false, null);

        assertEquals(1, requests.get());
        assertEquals("Local ads", filters.iterator().next().getName());
    }

    @Test
    public void waitDialogHoldsThePageUntilTheListsHaveLoaded() throws Exception {
        chooseLists("/held.txt");
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(view(PAGE));
        WebView webView = AppTesting.webViews(controller.get()).get(0);
        // While /held.txt is still downloading, starting the page load is expected to bring up the
        // wait dialog.
        AppTesting.playPage(webView, null);

        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(showing(wait));
        assertEquals(string(R.string.content_filter_loading_dialog_title), shadowOf(wait).getTitle().toString());

        // Releasing the download lets loading finish; the dialog must then close by itself and the
        // page is filtered.
        release.countDown();
        assertNotNull(AppTesting.awaitFilters());
        AppTesting.waitFor(() -> !wait.isShowing());

        assertFalse(wait.isShowing());
        AppTesting.playPage(webView, "News");
        assertNotNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://ads.example.com/a.js"));
    }

    @Test
    public void skippingTheWaitLoadsThePageUnfiltered() throws Exception {
        chooseLists("/held.txt");
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(view(PAGE));
        WebView webView = AppTesting.webViews(controller.get()).get(0);
        AppTesting.playPage(webView, null);
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();

        // The negative button skips the wait: the dialog closes, no new dialog replaces it, a
        // toast says filtering is not yet available and the page loads unfiltered.
        wait.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTesting.idle();
        AppTesting.playPage(webView, "News");

        assertFalse(wait.isShowing());
        assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(string(R.string.toast_content_filter_not_yet_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://ads.example.com/a.js"));
    }

    @Test
    public void listsReloadWhenSettingsChange() throws Exception {
        chooseLists("/ads.txt");
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(view(PAGE));
        assertNotNull(AppTesting.awaitFilters());

        // Switching to the hosts list fetches once more, two requests in all, and its rules
        // replace those of the ABP list.
        changeListsInSettings(controller.get(), "/hosts.txt");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        AppTesting.waitFor(() -> dialogText(update).contains(string(R.string.filter_update_dialog_message_complete)));
        WebView webView = AppTesting.webViews(controller.get()).get(0);
        AppTesting.playPage(webView, "News");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertEquals(2, requests.get());
        assertNotNull(client.shouldInterceptRequest(webView, "http://tracker.test/t.js"));
        assertNull(client.shouldInterceptRequest(webView, "http://ads.example.com/banner.js"));
    }

    @Test
    public void updateDialogShowsProgressThenTheListsAndTheirRuleCounts() throws Exception {
        AppTesting.completeSetup();
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(null);
        assertNotNull(AppTesting.awaitFilters());

        // The held list must first appear in the update dialog as progress with its URL and 20
        // bytes.
        changeListsInSettings(controller.get(), "/held.txt", "/hosts.txt");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.filter_update_dialog_title), shadowOf(update).getTitle().toString());
        String progress = string(R.string.filter_update_dialog_message_progress_data, url("/held.txt"),
                StringUtil.formatBytes(20, false));
        AppTesting.waitFor(() -> dialogText(update).contains(progress));
        assertTrue(dialogText(update).contains(progress));

        release.countDown();
        // After release the dialog shows completion with a bullet per list and its rule count, the
        // progress line is gone and the negative button reads as dismiss.
        AppTesting.waitFor(() -> dialogText(update).contains(string(R.string.filter_update_dialog_message_complete)));

        String text = dialogText(update);
        assertTrue(text, text.contains(string(R.string.filter_update_dialog_filter_bullet_format, "Local ads", 2)));
        assertTrue(text, text.contains(string(R.string.filter_update_dialog_filter_bullet_format, "Local hosts", 2)));
        assertFalse(text, text.contains(progress));
        assertEquals(string(R.string.action_dismiss), update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void updateDialogReportsAListThatCannotBeFetched() throws Exception {
        AppTesting.completeSetup();
        ActivityController<MainBrowserActivity> controller = AppTesting.startBrowser(null);
        assertNotNull(AppTesting.awaitFilters());

        // The server answers 404 for this path, and the update dialog must report the failure.
        changeListsInSettings(controller.get(), "/missing.txt");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        AppTesting.waitFor(() -> dialogText(update).contains(string(R.string.filter_update_dialog_message_fail)));

        assertTrue(dialogText(update).contains(string(R.string.filter_update_dialog_message_fail)));
    }

    @Test
    public void setupOffersTheListsAndStoresTheChoice() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        AppTesting.idle();
        ViewPager pager = AppTesting.find(setup.getWindow().getDecorView(), ViewPager.class).get(0);
        // Page index 1 holds the filter status view, which by default names EasyList and
        // EasyPrivacy.
        pager.setCurrentItem(1, false);
        AppTesting.idle();
        FilterStatusView status = AppTesting.find(pager, FilterStatusView.class).get(0);
        assertEquals(string(R.string.content_filter_source_name_easylist) + "\n"
                + string(R.string.content_filter_source_name_easyprivacy) + "\n", texts(status));

        status.performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.filter_select_dialog_title), shadowOf(select).getTitle().toString());
        List<Switch> switches = AppTesting.find(select.getWindow().getDecorView(), Switch.class);
        // The selection dialog has four switches, with only the first two on by default.
        assertEquals(4, switches.size());
        assertTrue(switches.get(0).isChecked() && switches.get(1).isChecked());
        assertFalse(switches.get(2).isChecked() || switches.get(3).isChecked());
        // Turning the first switch off and the fourth on leaves EasyPrivacy and Fanboy Social, as
        // the status view then shows.
        switches.get(0).performClick();
        switches.get(3).performClick();
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTesting.idle();
        assertEquals(string(R.string.content_filter_source_name_easyprivacy) + "\n"
                + string(R.string.content_filter_source_name_fanboy_social) + "\n", texts(status));

        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppTesting.idle();
        List<MaterialCircle> buttons = AppTesting.find(pager, MaterialCircle.class);
        buttons.get(buttons.size() - 1).performClick();

        assertEquals(3, shadowOf(setup).getResultCode());
        // Finishing setup stores the chosen lists' URLs in this order.
        assertEquals(Arrays.asList(string(DefaultFilter.EASYPRIVACY.urlId), string(DefaultFilter.FANBOY_SOCIAL.urlId)),
                new ArrayList<>(new Settings(setup).getFilterSources()));
    }
}
