/*
 * Checks HistoryStore's search, clearing and expiry under Robolectric. Entries go in through
 * addEntry, which stamps the present time, or through insertAged, which writes straight into the
 * store's SQLite table so that a visit can lie hours or days in the past. titles() reads a
 * cursor's title column back into a list, keeping the cursor's order, and closes the cursor.
 */
package nextapp.atlas.data.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    /**
     * One hour in milliseconds, the unit insertAged subtracts from System.currentTimeMillis for
     * the time column.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;
    private HistoryStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new HistoryStore(context);
    }

    @Test
    public void addedEntriesAreFoundByTitleOrUrl() {
        store.addEntry("https://example.org/news", "Daily paper", 1);
        store.addEntry("https://weather.example.net/", "Weather", 2);
        store.addEntry("https://shop.example.com/", "Sale 500", 1);

        // Search ignores case: the upper-case NEWS finds the lower-case /news in a URL, and
        // "example" is in all three URLs.
        assertEquals(Arrays.asList("Daily paper"), titles(store.query("NEWS")));
        assertEquals(Arrays.asList("Weather"), titles(store.query("weather")));
        assertEquals(3, titles(store.query("example")).size());
    }

    @Test
    public void percentUnderscoreAndBackslashInTheSearchTermAreMatchedLiterally() {
        store.addEntry("https://shop.example.com/a", "Sale 50% off", 1);
        store.addEntry("https://shop.example.com/b", "Sale 500", 1);
        store.addEntry("https://example.org/my_notes", "My notes", 1);
        store.addEntry("https://example.org/my-notes", "More notes", 1);
        store.addEntry("file:///C:/temp/", "C:\\temp", 1);

        // Each term holds a character that SQL LIKE would treat as a pattern (% for any run, _ for
        // any one character) or as an escape; each must match only the entry with that exact text,
        // so "50%" misses "Sale 500" and "my_" misses "my-notes".
        assertEquals(Arrays.asList("Sale 50% off"), titles(store.query("50%")));
        assertEquals(Arrays.asList("My notes"), titles(store.query("my_")));
        assertEquals(Arrays.asList("C:\\temp"), titles(store.query("C:\\")));
    }

    @Test
    public void clearRemovesEntriesNewerThanTheIntervalAndPurgeRemovesExpiredOnes() {
        store.addEntry("https://example.org/now", "Now", 1);
        insertAged("Two hours ago", 2 * HOUR);
        insertAged("Forty days ago", 40 * 24 * HOUR);

        // clear(HOUR) drops only entries newer than an hour, here the one just added; the two
        // older entries stay, the newer first.
        assertTrue(store.clear(HOUR));
        assertEquals(Arrays.asList("Two hours ago", "Forty days ago"), titles(store.query()));

        // Entries are kept for 30 days unless set otherwise.
        assertTrue(store.purgeOld());
        assertEquals(Arrays.asList("Two hours ago"), titles(store.query()));

        // A negative interval clears every entry, whatever its age.
        assertTrue(store.clear(-1));
        assertEquals(0, titles(store.query()).size());
    }

    /** An entry visited age ago; addEntry always stamps the present time. */
    private void insertAged(String title, long age) {
        // Writes to the file named History.db directly, bypassing addEntry; the table and column
        // names must match the store's schema, since insert returns -1 rather than throwing when
        // the row cannot be added.
        SQLiteDatabase db = context.openOrCreateDatabase("History.db", Context.MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis() - age);
        // The age goes into the URL so the two aged entries get different URLs.
        values.put("url", "https://example.org/" + age);
        values.put("title", title);
        values.put("window_id", 1);
        db.insert("history", null, values);
        db.close();
    }

    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Reads by the store's own column index, so this follows the column order that
                // query returns.
                titles.add(cursor.getString(HistoryStore.QueryColumnsHistoryIndices.TITLE));
            }
        } finally {
            cursor.close();
        }
        return titles;
    }
}
