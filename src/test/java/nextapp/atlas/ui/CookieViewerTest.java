/*
 * Writes a cookie database in the app's webview directory with the columns the viewer reads, then
 * opens the cookie viewer on it. The database is written and closed before the activity is built,
 * and waitFor covers the list filling in after setup. The test checks the list rows, then clicks
 * the second row and inspects its detail dialog. Finally it reads the same file through
 * CookieStore to check how the secure and httponly flags map to records.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.texts;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import java.io.File;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.data.cookie.CookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cookie viewer (E4), over a cookie database written where the WebView keeps its own. */
@RunWith(RobolectricTestRunner.class)
public class CookieViewerTest {
    /** 2024-03-05 12:00 UTC in microseconds since 1601-01-01, the database's unit. */
    private static final long MARCH_2024 = (1709640000000L + 11644473600000L) * 1000L;

    @Test
    public void listsTheWebViewsCookiesAndShowsOnesDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDir creates the directory if needed; the file name Cookies is where the viewer looks.
        File file = new File(context.getDir("webview", Context.MODE_PRIVATE), "Cookies");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only these nine columns exist, so the viewer's queries must not need any others.
        db.execSQL("CREATE TABLE cookies (creation_utc INTEGER, host_key TEXT, name TEXT, value TEXT, path TEXT,"
                + " expires_utc INTEGER, secure INTEGER, httponly INTEGER, last_access_utc INTEGER)");
        // The two rows have opposite secure and httponly flags, so the record checks at the end
        // can tell the two fields apart.
        db.execSQL("INSERT INTO cookies VALUES (?, '.example.com', 'session', 'abc123', '/', ?, 0, 1, ?)",
                new Object[] {MARCH_2024, MARCH_2024, MARCH_2024});
        db.execSQL("INSERT INTO cookies VALUES (?, 'shop.example.org', 'cart', '42', '/', ?, 1, 0, ?)",
                new Object[] {MARCH_2024, MARCH_2024, MARCH_2024});
        // Closed before the activity opens the same file.
        db.close();

        CookieViewerActivity activity = Robolectric.buildActivity(CookieViewerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Rows appear after loading, so the test polls until both are laid out.
        waitFor(() -> list.getChildCount() >= 2);
        // Each row reads as host, colon, name, in the order the rows were inserted.
        assertEquals("[.example.com: session, shop.example.org: cart]", texts(list).toString());

        // Clicks position 1 with id 1, the second cookie.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // The detail dialog is titled with the cookie's host.
        assertEquals("shop.example.org", shadowOf(details).getTitle().toString());
        List<String> shown = texts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("cart") && shown.contains("42"));
        // The stored times are shown formatted, so the year appears in the dialog text.
        assertTrue(shown.toString(), shown.toString().contains("2024"));

        List<CookieStore.Record> records = new CookieStore(context).listCookies();
        // Records come back in the same order as the list: the first is httponly only, the second
        // secure only.
        assertTrue(!records.get(0).secure && records.get(0).httpOnly);
        assertTrue(records.get(1).secure && !records.get(1).httpOnly);
    }
}
