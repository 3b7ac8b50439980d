/*
 * Drives the geolocation settings activity against a GeolocationStore seeded with one allowed and
 * two denied hosts. start builds the activity and waits until the list shows all three rows, each
 * read through texts as its state label followed by its host. Every test therefore begins from the
 * same six texts. The tests act on rows and menu items and check both the visible list and the
 * store behind it, which is the state the screen and the test share.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.texts;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import java.util.Arrays;
import nextapp.atlas.R;
import nextapp.atlas.data.geolocation.GeolocationStore;
import nextapp.atlas.data.geolocation.GeolocationStore.State;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The geolocation permissions screen (E3). */
@RunWith(RobolectricTestRunner.class)
public class GeolocationSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GeolocationStore store;

    @Before
    public void setUp() {
        // Seeds through the store's own update(host, allow, 0). Read back, the rows come as the
        // allowed host first, then the two denied hosts.
        store = new GeolocationStore(context);
        store.update("allowed.example", true, 0);
        store.update("denied.example", false, 0);
        store.update("denied.test", false, 0);
    }

    @Test
    public void listsEditsDeletesAndClearsDecisions() throws Exception {
        GeolocationSettingsActivity activity = start();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Allowed", "allowed.example", "Denied", "denied.example", "Denied", "denied.test"),
                texts(list));

        // Row 0 is allowed.example; choosing deny in its dialog leaves no row reading "Allowed".
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.deny).performClick();
        // The list updates asynchronously, so waitFor polls the condition instead of asserting at
        // once.
        waitFor(() -> !texts(list).contains("Allowed"));
        assertEquals(State.DENY, store.getState("allowed.example"));

        // Row 1 is denied.example; the dialog's neutral button removes the decision entirely, so
        // the store reports NO_DATA rather than ALLOW.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !texts(list).contains("denied.example"));
        assertEquals(State.NO_DATA, store.getState("denied.example"));

        shadowOf(activity).clickMenuItem(R.id.action_geolocation_clear_all);
        View empty = activity.findViewById(R.id.empty);
        // Clearing all leaves no rows, and the empty view becomes visible once the list has caught
        // up.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(State.NO_DATA, store.getState("denied.test"));
    }

    @Test
    public void clearingByStateKeepsTheOtherState() throws Exception {
        GeolocationSettingsActivity activity = start();
        ListView list = activity.findViewById(R.id.list_view);

        shadowOf(activity).clickMenuItem(R.id.action_geolocation_clear_denied);
        waitFor(() -> texts(list).size() == 2);
        assertEquals(Arrays.asList("Allowed", "allowed.example"), texts(list));

        // Clearing denied removed both denied hosts, so one is stored again to show that clearing
        // allowed keeps it.
        store.update("denied.example", false, 0);
        shadowOf(activity).clickMenuItem(R.id.action_geolocation_clear_allowed);
        waitFor(() -> !texts(list).contains("Allowed"));
        assertEquals(Arrays.asList("Denied", "denied.example"), texts(list));
    }

    private GeolocationSettingsActivity start() throws InterruptedException {
        GeolocationSettingsActivity activity = Robolectric.buildActivity(GeolocationSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Six texts mean all three seeded rows, at two texts each, have loaded.
        waitFor(() -> texts(list).size() == 6);
        return activity;
    }
}
