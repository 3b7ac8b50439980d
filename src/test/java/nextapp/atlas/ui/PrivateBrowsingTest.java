/*
 * Checks the private browser activity. Started from the main browser's menu, it adds no history,
 * and while it runs the main menu offers open instead of start, even after the main activity is
 * recreated. Destroying it brings the start item back. A second test sets a 60-second shutdown
 * timeout with auto-scheduled alarms and shows that the private browser finishes only after a full
 * timeout spent paused. menu() builds a fresh RoboMenu for each check, so it sees the current
 * state.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.nextStarted;
import static nextapp.atlas.testing.AppTesting.playPage;
import static nextapp.atlas.testing.AppTesting.preferences;
import static nextapp.atlas.testing.AppTesting.rowCount;
import static nextapp.atlas.testing.AppTesting.start;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import java.time.Duration;
import nextapp.atlas.R;
import nextapp.atlas.data.history.HistoryStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrivateBrowsingTest {

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void menuStartsPrivateBrowserThatKeepsNoHistoryAndStopEndsIt() {
        ActivityController<MainBrowserActivity> mainController = startBrowser(null);
        MainBrowserActivity main = mainController.get();
        playPage(webViews(main).get(0), "http://public.example/", "Public");
        assertTrue(menu(main).findItem(R.id.action_private_browsing_start).isVisible());

        shadowOf(main).clickMenuItem(R.id.action_private_browsing_start);
        Intent intent = nextStarted(main);
        assertEquals(PrivateBrowserActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PrivateBrowserActivity> controller = start(PrivateBrowserActivity.class, intent);
        PrivateBrowserActivity privateBrowser = controller.get();
        playPage(webViews(privateBrowser).get(0), "http://secret.example/", "Secret");

        // Only the public page is in the history store; the private page added no row.
        assertEquals(1, rowCount(new HistoryStore(RuntimeEnvironment.getApplication()).query()));
        Menu privateMenu = menu(privateBrowser);
        assertTrue(privateMenu.findItem(R.id.action_private_browsing_stop).isVisible());
        assertFalse(privateMenu.findItem(R.id.action_private_browsing_start).isVisible());
        // While the private browser runs, the main browser's menu opens it instead of starting one,
        // also after the main browser is destroyed and made again.
        main = mainController.recreate().get();
        Menu mainMenu = menu(main);
        assertTrue(mainMenu.findItem(R.id.action_private_browsing_open).isVisible());
        assertFalse(mainMenu.findItem(R.id.action_private_browsing_start).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_private_browsing_open);
        assertEquals(PrivateBrowserActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        shadowOf(privateBrowser).clickMenuItem(R.id.action_private_browsing_stop);
        assertTrue(privateBrowser.isFinishing());
        // Destroying the private activity ends the session, so the main menu shows start again.
        controller.pause().stop().destroy();
        assertTrue(menu(main).findItem(R.id.action_private_browsing_start).isVisible());
    }

    @Test
    public void shutdownTimeoutEndsPrivateBrowserLeftInBackground() {
        preferences().edit()
                .putString("privateBrowsingShutdownTimeout", "60").commit();
        // Auto-scheduled alarms fire as the main looper's clock passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        ActivityController<PrivateBrowserActivity> controller = start(PrivateBrowserActivity.class, null);
        PrivateBrowserActivity privateBrowser = controller.get();

        controller.pause();
        // 59 seconds paused is one second short of the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(privateBrowser.isFinishing());
        // Coming back cancels the alarm, so time spent in front does not count.
        controller.resume();
        // 120 seconds in front pass without finishing, because resume cancelled the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertFalse(privateBrowser.isFinishing());

        controller.pause();
        // 60 seconds after the second pause the alarm fires; the count restarted at that pause
        // rather than at the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(privateBrowser.isFinishing());
    }

    private static Menu menu(Activity activity) {
        // A new RoboMenu is filled by onCreateOptionsMenu on each call, so item visibility matches
        // the state at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
