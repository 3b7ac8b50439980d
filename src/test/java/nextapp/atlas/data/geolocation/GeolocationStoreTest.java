/*
 * Checks GeolocationStore's per-site geolocation decisions under Robolectric. A site with no
 * decision reads NO_DATA, and update stores an allow or deny decision that a later update for the
 * same site replaces. remove drops decisions either by site name or by state. A store built in
 * setUp is used by every test.
 */
package nextapp.atlas.data.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import nextapp.atlas.data.geolocation.GeolocationStore.State;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeolocationStoreTest {

    private GeolocationStore store;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The store is built from the Robolectric application context before each test.
        store = new GeolocationStore(context);
    }

    @Test
    public void decisionsAreStoredReplacedAndRemoved() {
        assertEquals(State.NO_DATA, store.getState("example.org"));

        // Two sites get opposite decisions so that the later reads can tell them apart.
        assertTrue(store.update("example.org", true, 0));
        assertTrue(store.update("maps.example.net", false, 0));
        assertEquals(State.ALLOW, store.getState("example.org"));
        assertEquals(State.DENY, store.getState("maps.example.net"));

        // A new decision replaces the old one: one row per site.
        assertTrue(store.update("example.org", false, 0));
        assertEquals(State.DENY, store.getState("example.org"));
        // Counting rows through query() shows the first example.org decision was not left behind:
        // example.org plus maps.example.net make 2.
        assertEquals(2, AppTesting.rowCount(store.query()));

        // Removing one site leaves the other site's decision as it was, as the next two checks
        // show.
        assertTrue(store.remove("example.org"));
        assertEquals(State.NO_DATA, store.getState("example.org"));
        assertEquals(State.DENY, store.getState("maps.example.net"));
    }

    @Test
    public void removeByStateKeepsTheOtherDecisions() {
        store.update("allowed.example.org", true, 0);
        store.update("denied.example.org", false, 0);

        // remove(State) drops every decision in that state: the DENY row goes and the ALLOW row
        // stays.
        assertTrue(store.remove(State.DENY));
        assertEquals(State.ALLOW, store.getState("allowed.example.org"));
        assertEquals(State.NO_DATA, store.getState("denied.example.org"));

        // The cast picks the State overload over the site-name one; a null state removes the
        // remaining decision as well, leaving zero rows.
        assertTrue(store.remove((State) null));
        assertEquals(0, AppTesting.rowCount(store.query()));
    }
}
