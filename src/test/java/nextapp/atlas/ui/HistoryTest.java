/*
 * Tests the history screen end to end. Pages played into a browser WebView are recorded and listed
 * newest first in HistoryActivity, and a picked row goes back to the browser as an activity result
 * that it loads. Other tests check that nothing is recorded when the expiration setting is "0" or
 * in the private browser, and that the clear dialog's slider deletes only visits inside the chosen
 * interval. storeVisits writes rows straight into the app's SQLite file so visit times can be set
 * exactly, after HistoryStore has created the database.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.data.history.HistoryStore;
import nextapp.atlas.testing.AppTesting;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One minute in milliseconds, used to place stored visits at fixed offsets before now.
     */
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void visitedPagesAreListedNewestFirstAndReopenInTheBrowser() throws Exception {
        AppTesting.completeSetup();
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        WebView webView = AppTesting.webViews(browser).get(0);
        visit(webView, "http://one.example.test/a.html", "Page One");
        visit(webView, "http://two.example.test/b.html", "Page Two");

        // The menu item starts HistoryActivity for a result; the activity is built from that same
        // intent so its result can be fed back against the request.
        browser.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_history_open));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        AppTesting.waitFor(() -> list.getAdapter().getCount() == 2);
        // Page Two was visited after Page One, so newest-first order puts it at the top.
        assertEquals(List.of("Page Two", "Page One"), titles(list));

        View row = list.getAdapter().getView(1, null, list);
        // Position 1 is Page One; the click finishes HistoryActivity, and the test expects result
        // code 2.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        assertTrue(history.isFinishing());
        assertEquals(2, shadowOf(history).getResultCode());

        // Hands the result back as the system would, then idles so the browser loads the chosen
        // URL in the same WebView.
        shadowOf(browser).receiveResult(started.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        AppTesting.idle();
        assertEquals("http://one.example.test/a.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pagesAreNotRecordedWhenHistoryIsOffOrBrowsingIsPrivate() throws Exception {
        AppTesting.completeSetup();
        MainBrowserActivity privateless = AppTesting.startBrowser(null).get();
        Context context = RuntimeEnvironment.getApplication();
        // Expiration "0" in a normal browser: this visit must not be recorded.
        AppTesting.preferences().edit().putString("historyExpiration", "0").commit();
        visit(AppTesting.webViews(privateless).get(0), "http://off.example.test/", "History off");

        // Set back to "30", so the private visit is left out for being private, not because
        // history is off.
        AppTesting.preferences().edit().putString("historyExpiration", "30").commit();
        PrivateBrowserActivity secret = AppTesting.start(PrivateBrowserActivity.class, null).get();
        visit(AppTesting.webViews(secret).get(0), "http://private.example.test/", "Private");

        try (Cursor cursor = new HistoryStore(context).query()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void clearRemovesOnlyTheChosenIntervalOrAll() throws Exception {
        AppTesting.completeSetup();
        long now = System.currentTimeMillis();
        // Offsets are 10 min, 45 min, 2 h, 7 h and 2 days. The last hour removes two visits,
        // leaving 3; the last 8 hours removes the 2 h and 7 h ones, leaving 1; all leaves 0.
        storeVisits(now - 10 * MINUTE, now - 45 * MINUTE, now - 120 * MINUTE, now - 7 * 60 * MINUTE,
                now - 2 * 24 * 60 * MINUTE);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        AppTesting.waitFor(() -> list.getAdapter().getCount() == 5);

        // The dialog opens at the last hour: the two visits within it go.
        clear(history, -1, "Last hour");
        AppTesting.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("History cleared.", ShadowToast.getTextOfLatestToast());

        // Slider positions follow the Interval ordinals, so an ordinal picks its position
        // directly.
        clear(history, HistoryClearDialog.Interval.LAST_8H.ordinal(), "Last 8 hours");
        AppTesting.waitFor(() -> list.getAdapter().getCount() == 1);

        clear(history, HistoryClearDialog.Interval.ALL.ordinal(), "All history");
        AppTesting.waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /** Plays a page's load as WebView reports it: started, progress, title, done. */
    private static void visit(WebView webView, String url, String title) throws InterruptedException {
        AppTesting.playPage(webView, url, title);
        // Visits a few ms apart, so their order by time is certain.
        Thread.sleep(5);
    }

    /** Opens the FAB's clear dialog, moves the slider to position (unless negative) and deletes. */
    private static void clear(HistoryActivity history, int position, String label) {
        // The FAB opens the clear dialog; a negative position keeps the position the dialog opens
        // at.
        history.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (position >= 0) {
            ((SeekBar) dialog.findViewById(R.id.interval_seek)).setProgress(position);
        }
        // The label check proves which interval the slider now names before the delete is pressed.
        assertEquals(label, ((TextView) dialog.findViewById(R.id.interval_status)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void storeVisits(long... times) {
        Context context = RuntimeEnvironment.getApplication();
        // Creates the database as the app does.
        new HistoryStore(context).query().close();
        // Opens the same file the store uses, "History.db", and inserts rows with time, url, title
        // and window_id; url and title are made unique by the time.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("History.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        for (long time : times) {
            ContentValues values = new ContentValues();
            values.put("time", time);
            values.put("url", "http://visit.example.test/" + time);
            values.put("title", "Visit " + time);
            values.put("window_id", 1);
            db.insert("history", null, values);
        }
        db.close();
    }

    private static List<String> titles(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The title is read as the second TextView found in each row's view.
            titles.add(AppTesting.find(adapter.getView(i, null, list), TextView.class).get(1).getText().toString());
        }
        return titles;
    }
}
