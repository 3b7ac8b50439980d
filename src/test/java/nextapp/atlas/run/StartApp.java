/*
 * Drives one app start end to end under Robolectric, with native graphics on a 360 by 640 dp
 * screen. A local HTTP server supplies the filter list for the run and is stopped in the finally
 * block. The browser activity is built from the launcher or VIEW intent. The setup activity it
 * starts for a result is then built and driven to its last page, and setup's result is handed back
 * to the browser. The toolbar title, location and window count are read from the view tree and
 * printed, and capture writes PNG pictures.
 */
package nextapp.atlas.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.SetupActivity;
import nextapp.atlas.ui.widget.MaterialCircle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher does (the manifest's MAIN/LAUNCHER intent), or with a VIEW intent when
 * -Datlas.url is given, on fresh app data: pictures the setup screen, presses its start button, then
 * prints what the browser shows and pictures it. Not a *Test class: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Pictures go to the directory named by -Datlas.screenshots, or target/screenshots if it
        // is unset.
        File dir = new File(System.getProperty("atlas.screenshots", "target/screenshots"));
        // The content filter list comes from this machine, not from the lists' real hosts.
        HttpServer server = AppTesting.serveFilterList("[Adblock Plus 2.0]\n! Title: Local list\n||ads.example.com^\n");
        try {

            // An empty atlas.url selects the launcher path below.
            String url = System.getProperty("atlas.url", "");
            Intent launch;
            if (url.isEmpty()) {
                launch = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
                assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
            } else {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // Resolving the VIEW intent within the app's own package fills in the component,
                // which the next step needs in order to pick the activity class.
                launch.setComponent(launch.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> browserClass =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start and resume; idling the main looper
            // then runs any posted work before the started activity is checked.
            ActivityController<? extends Activity> browser = Robolectric.buildActivity(browserClass, launch).setup();
            ShadowLooper.idleMainLooper();

            // On fresh data the browser must have started an activity for a result, and that
            // intent builds the setup activity.
            ShadowActivity.IntentForResult setupIntent = shadowOf(browser.get()).getNextStartedActivityForResult();
            assertNotNull("first run did not start setup", setupIntent);
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent.intent).setup().get();
            ShadowLooper.idleMainLooper();
            capture(setup, new File(dir, "setup.png"));

            ViewPager pager = AppTesting.find(setup.getWindow().getDecorView(), ViewPager.class).get(0);
            // Jumps without animation to the last page, where the start button is.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            ShadowLooper.idleMainLooper();
            List<MaterialCircle> buttons = AppTesting.find(setup.getWindow().getDecorView(), MaterialCircle.class);
            // The last MaterialCircle in the tree is pressed as the start button.
            buttons.get(buttons.size() - 1).performClick();
            ShadowLooper.idleMainLooper();
            // Setup must finish with result code 3; receiveResult then hands the browser that code
            // and setup's result intent, as if setup had returned.
            assertEquals(3, shadowOf(setup).getResultCode());
            shadowOf(browser.get()).receiveResult(setupIntent.intent, shadowOf(setup).getResultCode(),
                    shadowOf(setup).getResultIntent());
            ShadowLooper.idleMainLooper();

            Activity activity = browser.get();
            List<WebView> webViews = AppTesting.find(activity.getWindow().getDecorView(), WebView.class);
            // Robolectric's WebView loads nothing: play the page's part (started, progress, finished),
            // which puts up the overlay of an atlas: page such as the bookmarks home page.
            if (!webViews.isEmpty()) {
                // Only the first WebView gets the page played; a null is passed as the second
                // argument.
                AppTesting.playPage(webViews.get(0), null);
            }
            Toolbar toolbar = AppTesting.find(activity.getWindow().getDecorView(), Toolbar.class).get(0);
            StringBuilder title = new StringBuilder();
            for (TextView text : AppTesting.find(toolbar, TextView.class)) {
                // The title joins the toolbar's visible, non-empty TextViews with single spaces.
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    title.append(title.length() == 0 ? "" : " ").append(text.getText());
                }
            }
            System.out.println("Browser: " + activity.getClass().getName());
            System.out.println("Title: " + title);
            // Location is empty when the layout has no WebView.
            System.out.println("Location: " + (webViews.isEmpty() ? "" : webViews.get(0).getUrl()));
            System.out.println("Windows: " + countByName(activity.getWindow().getDecorView(), "WindowListItemView"));
            capture(activity, new File(dir, "browser.png"));
        } finally {
            // Stops the server at once, even when a check failed.
            server.stop(0);
        }
    }

    private static void capture(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates any missing directories; the absolute path gives even a bare file name a parent.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static int countByName(View view, String simpleName) {
        // Matches on simple class name, so a class of that name in any package counts; the view
        // itself adds one, then each child's subtree is added recursively.
        int count = view.getClass().getSimpleName().equals(simpleName) ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += countByName(group.getChildAt(i), simpleName);
            }
        }
        return count;
    }
}
