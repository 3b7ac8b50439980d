/*
 * Robolectric tests of the site manager activity: it lists stored site domains, edits one site's
 * mode through a dialog, and selects and deletes sites, and without Plus its menu entry opens
 * nothing. The Plus test installs the PaidBilling shadows. Teardown resets billing and forgets
 * site data after each test so none of it carries into the next. The second test replaces
 * SiteDataStore.load with a shadow that blocks reads of example.com on a latch. That lets a row
 * view be handed to another site while the first site's read is still pending, and the test then
 * checks that the reused row keeps showing the second site.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.forgetSiteData;
import static nextapp.atlas.testing.AppTesting.texts;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import nextapp.atlas.R;
import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.data.site.SiteDataStore;
import nextapp.atlas.iab.PaidBilling;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The site manager (E2), reached from the browser's menu with Plus. */
@RunWith(RobolectricTestRunner.class)
public class SiteManagerTest {

    @After
    public void tearDown() throws Exception {
        PaidBilling.reset();
        forgetSiteData();
    }

    /**
     * The PaidBilling Store and StoreKey shadows, with the iab package instrumented, give this
     * test Plus, which the site manager menu entry needs; the last test shows the entry doing
     * nothing without them.
     */
    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void listsEditsAndDeletesStoredSites() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Three sites are stored with default settings before setup and before the browser starts,
        // so the manager has them to list.
        for (String site : new String[] {"example.com", "example.net", "example.org"}) {
            SiteDataStore.save(app, site, new SiteData());
        }
        AppTesting.completeSetup();
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        shadowOf(browser).clickMenuItem(R.id.action_site_manager);
        // The intent the browser's menu started is fed to a real SiteManagerActivity that
        // Robolectric builds and takes through setup.
        SiteManagerActivity manager = Robolectric.buildActivity(SiteManagerActivity.class,
                AppTesting.nextStarted(browser)).setup().get();
        final ListView list = manager.findViewById(R.id.list_view);
        // Rows fill in from reads on other threads, so waitFor polls until the last site is listed
        // and no row still shows Loading….
        waitFor(() -> texts(list).contains("example.org") && !texts(list).contains("Loading…"));
        assertEquals("example.com", texts(list).get(0));

        // Tapping the first row opens the editor dialog, and every StateView in it labelled
        // Desktop is clicked to pick desktop mode.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        for (StateView control : AppTesting.find(editor.getWindow().getDecorView(), StateView.class)) {
            if ("Desktop".contentEquals(control.getText())) {
                control.performClick();
            }
        }
        // Confirming saves the choice; the row then shows Desktop, and example.com's stored data
        // reports desktop mode.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(list).contains("Desktop"));
        forgetSiteData();
        assertTrue(SiteDataStore.load(app, "example.com").isDesktopMode());

        // A long press on the second row starts a selection and a tap adds the third; delete and
        // its confirmation then remove both example.net and example.org.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        manager.findViewById(R.id.action_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(list).contains("example.org"));
        // Only example.com is left in storage, and it is still the first row.
        assertArrayEquals(new String[] {"example.com"}, SiteDataStore.getDomains(app));
        assertEquals("example.com", texts(list).get(0));
    }

    /**
     * Here SlowSiteDataStore stands in for SiteDataStore.load, and instrumenting the site package
     * lets the shadow apply.
     */
    @Test
    @Config(shadows = SlowSiteDataStore.class, instrumentedPackages = "nextapp.atlas.data.site")
    public void rowReusedForAnotherSiteShowsThatSite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SiteDataStore.save(app, "example.com", new SiteData());
        SiteDataStore.save(app, "example.net", new SiteData());
        SiteManagerActivity manager = Robolectric.buildActivity(SiteManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.list_view);
        // Waits until row 1 shows Mobile from example.net's fast read and a thread is blocked
        // reading example.com.
        waitFor(() -> texts(list.getChildAt(1)).contains("Mobile") && !SlowSiteDataStore.readers.isEmpty());

        // Scrolling hands the first row's view to the second site while the first is still reading.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        // getView for position 1 is given row 0's view to reuse; once it shows Mobile the rebind
        // is done, while example.com's read is still held.
        waitFor(() -> texts(row).contains("Mobile"));
        // Releasing the latch lets the held read finish with desktop mode; joining every reader
        // and idling the looper delivers whatever that read posts.
        SlowSiteDataStore.slow.countDown();
        for (Thread reader : SlowSiteDataStore.readers) {
            reader.join();
        }
        AppTesting.idle();

        // The reused row must show example.net and Mobile, not the late Desktop result of
        // example.com.
        assertEquals(List.of("example.net", "Mobile"), texts(row).subList(0, 2));
    }

    @Test
    public void withoutPlusTheMenuOpensNoSiteManager() {
        // Without the billing shadows there is no Plus, so the menu item starts no activity and
        // nextStarted gives null.
        AppTesting.completeSetup();
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        shadowOf(browser).clickMenuItem(R.id.action_site_manager);
        assertNull(AppTesting.nextStarted(browser));
    }

    /** Site settings where example.com's take until the test lets them go; every other site's are mobile. */
    @Implements(SiteDataStore.class)
    public static class SlowSiteDataStore {
        /**
         * Holds at one until the test counts it down; every example.com read waits here.
         */
        static final CountDownLatch slow = new CountDownLatch(1);
        /**
         * Threads that entered the slow path, so the test can see a read is pending and join it;
         * copy-on-write because reader threads add to it while the test thread reads it.
         */
        static final List<Thread> readers = new CopyOnWriteArrayList<>();

        @Implementation
        protected static SiteData load(Context context, String domain) {
            SiteData siteData = new SiteData();
            // Only example.com blocks and comes back in desktop mode; any other domain gets a
            // fresh SiteData at once, which the tests expect to show as Mobile.
            if ("example.com".equals(domain)) {
                readers.add(Thread.currentThread());
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, and the read still returns desktop data.
                    Thread.currentThread().interrupt();
                }
                siteData.setDesktopMode(true);
            }
            return siteData;
        }
    }
}
