/*
 * Checks that SiteDataStore saves per-site settings and a set of defaults and reads them back
 * after AppTesting.forgetSiteData. That call runs before and after every test and again mid-test,
 * so the reads that follow it have to come from storage. isSystemDefault tells whether a loaded
 * SiteData came from the defaults. A site with saved settings gets its own values, with unset ones
 * at the built-in values. A site without them gets the saved defaults, and changing the returned
 * object does not change later loads.
 */
package nextapp.atlas.data.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import nextapp.atlas.CookiePolicy;
import nextapp.atlas.Experience;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.ViewMode;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-site settings kept in storage, the defaults, and a site's fallback to them. */
@RunWith(RobolectricTestRunner.class)
public class SiteDataStoreTest {
    /**
     * The Robolectric application, fetched when each test instance is created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forget() throws Exception {
        AppTesting.forgetSiteData();
    }

    @Test
    public void siteSettingsAreSavedAndLoadedBackFromStorage() throws Exception {
        // A site never saved comes back as the defaults, flagged isSystemDefault.
        SiteData data = SiteDataStore.load(context, "example.org");
        assertTrue(data.isSystemDefault());
        data.setDesktopMode(true);
        data.setContentFilter(false);
        data.setTextZoom(150);
        data.setExperience(Experience.LOFI);
        data.setNewWindowPolicy(NewWindowPolicy.BLOCK);
        data.setGeolocationState(GeolocationState.DENY);
        data.setViewMode(ViewMode.STANDARD);
        data.setCookiePolicy(CookiePolicy.ALLOW_3RD_PARTY);
        // These are the values checked after the reload; save reports success with true.
        assertTrue(SiteDataStore.save(context, "example.org", data));

        // Forgetting here forces the load below to read what save wrote.
        AppTesting.forgetSiteData();
        SiteData loaded = SiteDataStore.load(context, "example.org");

        assertFalse(loaded.isSystemDefault());
        assertEquals("example.org", loaded.getDomain());
        assertTrue(loaded.isDesktopMode());
        assertFalse(loaded.isContentFilter());
        assertEquals(150, loaded.getTextZoom());
        assertEquals(Experience.LOFI, loaded.getExperience());
        assertEquals(NewWindowPolicy.BLOCK, loaded.getNewWindowPolicy());
        assertEquals(GeolocationState.DENY, loaded.getGeolocationState());
        assertEquals(ViewMode.STANDARD, loaded.getViewMode());
        assertEquals(CookiePolicy.ALLOW_3RD_PARTY, loaded.getCookiePolicy());
        assertArrayEquals(new String[] { "example.org" }, SiteDataStore.getDomains(context));
    }

    @Test
    public void defaultsAreBuiltInUntilSavedThenEverySettingIsReadBack() throws Exception {
        // Before any saveDefault, the defaults are the built-in ones: HIFI experience, content
        // filter on and text zoom 100.
        SiteData builtIn = SiteDataStore.loadDefault(context);
        assertTrue(builtIn.isSystemDefault());
        assertEquals(Experience.HIFI, builtIn.getExperience());
        assertTrue(builtIn.isContentFilter());
        assertEquals(100, builtIn.getTextZoom());

        SiteData changed = new SiteData();
        changed.setContentFilter(false);
        changed.setDesktopMode(true);
        changed.setExperience(Experience.MINIMUM);
        changed.setTextZoom(150);
        changed.setNewWindowPolicy(NewWindowPolicy.BLOCK);
        changed.setViewMode(ViewMode.STANDARD);
        changed.setGeolocationState(GeolocationState.DENY);
        changed.setCookiePolicy(CookiePolicy.ALLOW_3RD_PARTY);
        // saveDefault reports success with true, like save.
        assertTrue(SiteDataStore.saveDefault(context, changed));
        AppTesting.forgetSiteData();

        SiteData read = SiteDataStore.loadDefault(context);
        assertTrue(read.isSystemDefault());
        // Defaults belong to no site, so their domain is null.
        assertNull(read.getDomain());
        assertFalse(read.isContentFilter());
        assertTrue(read.isDesktopMode());
        assertEquals(Experience.MINIMUM, read.getExperience());
        assertEquals(150, read.getTextZoom());
        assertEquals(NewWindowPolicy.BLOCK, read.getNewWindowPolicy());
        assertEquals(ViewMode.STANDARD, read.getViewMode());
        assertEquals(GeolocationState.DENY, read.getGeolocationState());
        assertEquals(CookiePolicy.ALLOW_3RD_PARTY, read.getCookiePolicy());
    }

    @Test
    public void aSiteWithoutItsOwnSettingsFallsBackToTheDefaults() throws Exception {
        SiteData defaults = new SiteData();
        defaults.setExperience(Experience.LOFI);
        // Only the experience differs from a fresh SiteData here, which lets the checks below tell
        // the saved defaults from the built-in values.
        SiteDataStore.saveDefault(context, defaults);
        SiteData own = new SiteData();
        own.setDesktopMode(true);
        SiteDataStore.save(context, "example.org", own);
        // An empty SiteData still counts as a site's own settings, so example.com appears in
        // getDomains.
        SiteDataStore.save(context, "example.com", new SiteData());
        AppTesting.forgetSiteData();

        // Both saved sites are listed, example.com before example.org, and the saved defaults are
        // not among them.
        assertArrayEquals(new String[] {"example.com", "example.org"}, SiteDataStore.getDomains(context));
        SiteData site = SiteDataStore.load(context, "example.org");
        assertFalse(site.isSystemDefault());
        assertEquals("example.org", site.getDomain());
        assertTrue(site.isDesktopMode());
        // A site's own settings do not take unset fields from the saved defaults: experience is
        // HIFI, the built-in value, not the defaults' LOFI.
        assertEquals(Experience.HIFI, site.getExperience());

        SiteData other = SiteDataStore.load(context, "example.net");
        assertTrue(other.isSystemDefault());
        assertEquals(Experience.LOFI, other.getExperience());
        other.setExperience(Experience.MINIMUM);
        // Setting MINIMUM on the loaded object did not reach storage, so the next load still reads
        // LOFI.
        assertEquals(Experience.LOFI, SiteDataStore.load(context, "example.net").getExperience());

        // After delete, the site falls back to the defaults entirely and leaves the domain list.
        SiteDataStore.delete(context, new String[] {"example.org"});
        SiteData deleted = SiteDataStore.load(context, "example.org");
        assertTrue(deleted.isSystemDefault());
        assertFalse(deleted.isDesktopMode());
        assertEquals(Experience.LOFI, deleted.getExperience());
        assertArrayEquals(new String[] {"example.com"}, SiteDataStore.getDomains(context));
    }
}
