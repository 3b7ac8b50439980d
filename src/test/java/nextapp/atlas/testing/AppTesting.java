package nextapp.atlas.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.data.site.SiteDataStore;
import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.ContentFilterFactory;
import nextapp.atlas.model.WindowModel;
import nextapp.atlas.ui.MainBrowserActivity;
import nextapp.atlas.ui.widget.CloseButton;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Shared steps of the tests: a browser past its first-run setup, and pages played through the WebView's clients. */
public final class AppTesting {

    private AppTesting() {}

    /** Setup done with no content-filter lists, as a user who finished setup and chose none. */
    public static void completeSetup() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setFilterSources(new ArrayList<String>());
        settings.setInitialSetupComplete();
    }

    /** Starts the main browser (after {@link #completeSetup()}), with intent when not null. */
    public static ActivityController<MainBrowserActivity> startBrowser(Intent intent) {
        return start(MainBrowserActivity.class, intent);
    }

    /** Starts an activity of type, with intent when not null, and runs the main looper. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type)
                : Robolectric.buildActivity(type, intent);
        controller.setup();
        idle();
        return controller;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The visible WebViews of the activity; the first is the primary window's. */
    public static List<WebView> webViews(Activity activity) {
        List<WebView> visible = new ArrayList<>();
        for (WebView webView : find(activity.getWindow().getDecorView(), WebView.class)) {
            if (webView.isShown() || webView.getParent() != null) {
                visible.add(webView);
            }
        }
        return visible;
    }

    /**
     * Plays the page's part for the URL the WebView was last asked to load: started, progress, title, finished,
     * through the clients the app set on it.
     */
    public static void playPage(WebView webView, String title) {
        playPage(webView, shadowOf(webView).getLastLoadedUrl(), title);
    }

    /** As {@link #playPage(WebView, String)}, for the given URL. */
    public static void playPage(WebView webView, String url, String title) {
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 10);
        if (title != null) {
            shadow.getWebChromeClient().onReceivedTitle(webView, title);
        }
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The activity the browser started last, for a test to start it in turn. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits up to 10 s for work on other threads, running the main looper's posts in between; fails
     * if the condition does not come true.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The filters once loading has ended, or null if it failed or did not end within 10 s. */
    public static Collection<ContentFilter> awaitFilters() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        Collection<ContentFilter> filters = null;
        while (System.currentTimeMillis() < end) {
            try {
                filters = ContentFilterFactory.getFilters();
                break;
            } catch (ContentFilterFactory.FilterLoadException e) {
                if (e.type == ContentFilterFactory.FilterLoadException.Type.FILTER_LOAD_FAILED) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        // The loader's broadcast reaches the windows through the main looper.
        Thread.sleep(50);
        idle();
        return filters;
    }

    /** The texts of all TextViews under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView textView : find(view, TextView.class)) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    /** Whether a TextView under view reads text. */
    public static boolean shows(View view, String text) {
        for (TextView textView : find(view, TextView.class)) {
            if (text.contentEquals(textView.getText())) {
                return true;
            }
        }
        return false;
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The title of the browser's own view in the toolbar, which opens the location bar. */
    public static TextView titleView(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (TextView text : find(toolbar, TextView.class)) {
            if (text.hasOnClickListeners()) {
                return text;
            }
        }
        throw new AssertionError("no title view in the toolbar");
    }

    /** Taps the title in the toolbar and returns the location field it opens. */
    public static AutoCompleteTextView openLocationBar(Activity activity) {
        titleView(activity).performClick();
        idle();
        AutoCompleteTextView location = activity.findViewById(R.id.location);
        Assert.assertNotNull("location bar did not open", location);
        Assert.assertTrue(location.isShown());
        return location;
    }

    /** Taps the title in the toolbar, types into the location field and presses Go. */
    public static void enterLocation(Activity activity, String text) {
        AutoCompleteTextView location = openLocationBar(activity);
        location.setText(text);
        location.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** Taps the shown item of the action bar with the given id. */
    public static void tapActionItem(Activity activity, int id) {
        for (ActionMenuItemView item : find(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (item.getItemData().getItemId() == id && item.isShown()) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no action item " + id);
    }

    /** Opens the window panel (the drawer behind the home button). */
    public static void openWindowPanel(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
    }

    /** The rows of the window panel, in order. */
    public static List<View> windowRows(Activity activity) {
        List<View> rows = new ArrayList<>();
        collectRows(activity.findViewById(R.id.window_panel), rows);
        return rows;
    }

    private static void collectRows(View view, List<View> rows) {
        if (view.getTag() instanceof WindowModel && !(view instanceof CloseButton)) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    /** The window panel's switch under the label of the given string. */
    public static SwitchCompat windowPanelSwitch(Activity activity, int labelId) {
        String label = activity.getString(labelId).toUpperCase();
        for (TextView text : find(activity.findViewById(R.id.window_panel), TextView.class)) {
            if (label.equals(text.getText().toString())) {
                return find((View) text.getParent(), SwitchCompat.class).get(0);
            }
        }
        throw new AssertionError("no switch " + label);
    }

    /** The app's preferences, as Settings opens them. */
    public static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /** The number of rows of the cursor, which is then closed. */
    public static int rowCount(Cursor cursor) {
        try (Cursor rows = cursor) {
            return rows.getCount();
        }
    }

    /** A private field of type, open to the test. */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Drops what SiteDataStore keeps for the process, as a new process would start. */
    public static void forgetSiteData() throws Exception {
        Object cache = field(SiteDataStore.class, "cache").get(null);
        ((Map<?, ?>) field(cache.getClass(), "map").get(cache)).clear();
        field(SiteDataStore.class, "defaultSiteData").set(null, null);
    }

    /** The bookmark provider singleton outlives a test in this JVM; drops it, as a new process would start. */
    public static void forgetBookmarkProvider() throws Exception {
        field(Bookmarks.class, "bookmarkProvider").set(null, null);
    }

    /** The content filter factory is a process-wide singleton; drops it, as a new process would start. */
    public static void forgetContentFilters() throws Exception {
        for (String name : new String[] {"instance", "activeFilters"}) {
            field(ContentFilterFactory.class, name).set(null, null);
        }
    }

    /** A server on this machine (127.0.0.1, a free port), started; add its pages, and stop it after the test. */
    public static HttpServer localServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    /** The URL of path on a local server. */
    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers a request with 200 and body, with its Content-Type when type is not null. */
    public static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Serves list as /list.txt of a local server and makes it the one content filter list, as setup keeps it. */
    public static HttpServer serveFilterList(String list) throws IOException {
        HttpServer server = localServer();
        byte[] bytes = list.getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.txt", exchange -> respond(exchange, null, bytes));
        new Settings(RuntimeEnvironment.getApplication()).setFilterSources(
                Collections.singletonList(url(server, "/list.txt")));
        return server;
    }
}
