package nextapp.atlas.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.Settings;
import nextapp.atlas.ui.MainBrowserActivity;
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
        ActivityController<MainBrowserActivity> controller = intent == null
                ? Robolectric.buildActivity(MainBrowserActivity.class)
                : Robolectric.buildActivity(MainBrowserActivity.class, intent);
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
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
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
}
