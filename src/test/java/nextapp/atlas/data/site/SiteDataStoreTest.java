package nextapp.atlas.data.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.lang.reflect.Field;
import java.util.Map;
import nextapp.atlas.CookiePolicy;
import nextapp.atlas.Experience;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.ViewMode;
import nextapp.maui.collections.CacheMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteDataStoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        forgetCache();
    }

    @After
    public void tearDown() throws Exception {
        forgetCache();
    }

    @Test
    public void siteSettingsAreSavedAndLoadedBackFromStorage() throws Exception {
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
        assertTrue(SiteDataStore.save(context, "example.org", data));

        forgetCache();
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
    public void siteWithoutItsOwnSettingsGetsTheSavedDefaults() throws Exception {
        SiteData defaults = SiteDataStore.loadDefault(context);
        defaults.setDesktopMode(true);
        defaults.setTextZoom(125);
        assertTrue(SiteDataStore.saveDefault(context, defaults));
        SiteDataStore.save(context, "example.org", new SiteData());

        SiteDataStore.delete(context, new String[] { "example.org" });
        forgetCache();
        SiteData loaded = SiteDataStore.load(context, "example.org");

        assertTrue(loaded.isSystemDefault());
        assertTrue(loaded.isDesktopMode());
        assertEquals(125, loaded.getTextZoom());
        // The defaults' own file is not listed as a site.
        assertArrayEquals(new String[0], SiteDataStore.getDomains(context));
    }

    /** SiteDataStore keeps its cache for the life of the process and has no call to empty it. */
    private static void forgetCache() throws Exception {
        Field cacheField = SiteDataStore.class.getDeclaredField("cache");
        cacheField.setAccessible(true);
        Field mapField = CacheMap.class.getDeclaredField("map");
        mapField.setAccessible(true);
        ((Map<?, ?>) mapField.get(cacheField.get(null))).clear();
        Field defaultField = SiteDataStore.class.getDeclaredField("defaultSiteData");
        defaultField.setAccessible(true);
        defaultField.set(null, null);
    }
}
