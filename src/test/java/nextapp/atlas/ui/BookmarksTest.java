/*
 * Works the bookmarks page end to end, as a user would. Each test writes an XBEL file into the
 * app's external files directory and starts the browser, whose first window loads atlas:bookmarks.
 * It then plays that page so the BookmarkView fills in, and taps, long-presses, drags and answers
 * dialogs. Saved results are checked by dropping the cached provider and reading the file back
 * through a new one, so the assertions see the stored order, not the view's. Rows load off the
 * main thread, so the tests poll with waitFor before reading them.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.field;
import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.forgetBookmarkProvider;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.playPage;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.maui.ui.dataview.DataView;
import nextapp.maui.ui.dataview.ReorderHandle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookmarks page, adding, editing, folders, reordering and deleting, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Top level is Work (holding Wiki), an empty Games folder, then News and Mail; most assertions
     * are written against this order.
     */
    private static final String XBEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xbel version=\"1.0\">\n"
            + "<folder><title>Work</title>\n"
            + "  <bookmark href=\"https://wiki.example.org/\"><title>Wiki</title></bookmark>\n"
            + "</folder>\n"
            + "<folder><title>Games</title></folder>\n"
            + "<bookmark href=\"https://news.example.com/\"><title>News</title></bookmark>\n"
            + "<bookmark href=\"https://mail.example.com/\"><title>Mail</title></bookmark>\n"
            + "</xbel>\n";

    /**
     * The application context, used for the bookmark file's directory and for getting the
     * provider.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Dropped before the browser starts, so the first provider reads this test's file and not
        // one left over from an earlier test.
        forgetBookmarkProvider();
        completeSetup();
    }

    @After
    public void tearDown() throws Exception {
        // Dropped again so the provider this test loaded does not reach the next one.
        forgetBookmarkProvider();
    }

    @Test
    public void bookmarksPageShowsFoldersAndOpensBookmark() throws Exception {
        // Written before the browser starts, so the provider the page creates reads this file.
        writeBookmarksFile(XBEL);
        Activity activity = startBrowser(null).get();
        WebView webView = webViews(activity).get(0);
        // With no intent, the first window opens the bookmarks page.
        assertEquals("atlas:bookmarks", shadowOf(webView).getLastLoadedUrl());
        // A null title plays only started, progress and finished, which is enough for the page to
        // build its BookmarkView.
        playPage(webView, null);

        BookmarkView bookmarkView = find(activity.getWindow().getDecorView(), BookmarkView.class).get(0);
        // Mail is the file's last row, so once it shows, all rows have loaded.
        waitFor(() -> titles(bookmarkView).contains("Mail"));
        // Few entries: folders start open, so the folder's bookmark shows under it.
        assertEquals(List.of("Upgrade to Plus", "Work", "Wiki", "Games", "News", "Mail"), titles(bookmarkView));

        // A folder row toggles: the first click closes Work and hides Wiki, the second opens it
        // again.
        row(bookmarkView, "Work").performClick();
        assertEquals(List.of("Upgrade to Plus", "Work", "Games", "News", "Mail"), titles(bookmarkView));
        row(bookmarkView, "Work").performClick();
        assertEquals(List.of("Upgrade to Plus", "Work", "Wiki", "Games", "News", "Mail"), titles(bookmarkView));

        // A bookmark row loads its URL into the same WebView.
        row(bookmarkView, "Wiki").performClick();
        assertEquals("https://wiki.example.org/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void longPressWithoutActionModeLeavesClicksOpening() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        View news = row(bookmarkView, "News");
        // Off the screen the action mode cannot start, so the long-press selects nothing.
        ViewGroup page = (ViewGroup) bookmarkView.getParent();
        page.removeView(bookmarkView);
        news.performLongClick();
        // Put back before the click so the row is shown again and the click goes through as on
        // screen.
        page.addView(bookmarkView);
        idle();

        news.performClick();
        WebView webView = webViews((Activity) bookmarkView.getContext()).get(0);
        assertEquals("https://news.example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstRunSeedsDefaultsAndKeepsThemInFile() throws Exception {
        // No bookmark file is written, so the first run seeds its default bookmarks.
        Activity activity = startBrowser(null).get();
        playPage(webViews(activity).get(0), null);

        BookmarkView bookmarkView = find(activity.getWindow().getDecorView(), BookmarkView.class).get(0);
        // Seeding is not done when the view first shows; poll until one of the default titles
        // appears.
        waitFor(() -> titles(bookmarkView).contains("OpenStreetMap"));
        assertTrue(titles(bookmarkView).containsAll(List.of("Reference", "Wikipedia", "DuckDuckGo")));
        // The seeded set must also be written to the file, not only held in memory.
        assertTrue(readBookmarksFile().contains("https://www.openstreetmap.org/"));
    }

    @Test
    public void addFromMenuStoresPageUrlAndTitle() throws Exception {
        writeBookmarksFile(XBEL);
        // A view intent opens this URL in place of the bookmarks page, so the add action has a
        // page to bookmark.
        Activity activity = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.net/item"))).get();
        WebView webView = webViews(activity).get(0);
        playPage(webView, null);
        // The stand-in WebView's own title is its URL; the page's title arrives through the chrome client.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Item Page");
        idle();

        // The add dialog is prefilled from the title the chrome client received and the page's
        // URL.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Item Page", text(dialog, R.id.bookmark_title));
        assertEquals("https://shop.example.net/item", text(dialog, R.id.bookmark_url));
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // With no folder chosen, the new bookmark is appended at the top level after the four
        // items from the file.
        assertEquals(List.of("Work", "Games", "News", "Mail", "Item Page"), storedTitles(null));
        assertEquals("https://shop.example.net/item", stored(null, "Item Page").getUrl());
    }

    @Test
    public void editChangesTitleUrlAndMovesToChosenFolder() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        // The action mode starts on News, so edit works on that bookmark.
        startActionMode(bookmarkView, "News");
        clickAction(bookmarkView, R.id.action_edit);

        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.bookmark_title)).setText("Daily News");
        ((EditText) edit.findViewById(R.id.bookmark_url)).setText("https://daily.example.com/");
        edit.findViewById(R.id.bookmark_folder_select).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        BookmarkFolderSelectView folders = find(chooser.getWindow().getDecorView(), BookmarkFolderSelectView.class).get(0);
        // Rows: top level, Work, Games.
        folders.performItemClick(null, 2, 2);
        // The chooser's OK writes the chosen folder's name into the edit dialog, which is still
        // open.
        press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Games", text(edit, R.id.bookmark_folder));
        press(edit, AlertDialog.BUTTON_POSITIVE);
        // The save finishes off the main thread; wait until the view shows the new title.
        waitFor(() -> titles(bookmarkView).contains("Daily News"));

        // News has left the top level, leaving Work, Games and Mail.
        assertEquals(List.of("Work", "Games", "Mail"), storedTitles(null));
        assertEquals(List.of("Daily News"), storedTitles(stored(null, "Games")));
        // Each stored() call reloads, so Games and its child are read from the file, not from the
        // view's memory.
        assertEquals("https://daily.example.com/", stored(stored(null, "Games"), "Daily News").getUrl());
    }

    @Test
    public void newFolderFromChooserTakesTheBookmark() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        startActionMode(bookmarkView, "Mail");
        clickAction(bookmarkView, R.id.action_edit);

        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The folder label opens the chooser too, and the chooser's neutral button asks for a new
        // folder's name.
        edit.findViewById(R.id.bookmark_folder).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.folder_name)).setText("Reading");
        press(name, AlertDialog.BUTTON_POSITIVE);
        // The new folder becomes the edit's target before the bookmark is saved.
        assertEquals("Reading", text(edit, R.id.bookmark_folder));
        press(edit, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> titles(bookmarkView).contains("Reading"));

        // The new folder is appended to the top level and Mail moves into it.
        assertEquals(List.of("Work", "Games", "News", "Reading"), storedTitles(null));
        assertEquals(List.of("Mail"), storedTitles(stored(null, "Reading")));
    }

    @Test
    public void deleteAsksThenRemovesBookmark() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        startActionMode(bookmarkView, "News");
        clickAction(bookmarkView, R.id.action_delete);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's title is compared as English text.
        assertEquals("Delete bookmark", shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Both conditions are needed, so the wait cannot pass on a list that is empty while it
        // reloads.
        waitFor(() -> !titles(bookmarkView).contains("News") && titles(bookmarkView).contains("Mail"));

        assertEquals(List.of("Work", "Games", "Mail"), storedTitles(null));
    }

    @Test
    public void reorderByDraggingKeepsNewOrder() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        startActionMode(bookmarkView, "News");
        // Reorder opens a dialog listing the top-level rows, each with a drag handle.
        clickAction(bookmarkView, R.id.action_reorder);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rows: Work, Games, News, Mail. Mail goes above Work.
        drag(dialog, 3, 0, false);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The page reloads after saving; wait until Mail shows above Work.
        waitFor(() -> titles(bookmarkView).indexOf("Mail") < titles(bookmarkView).indexOf("Work"));

        assertEquals(List.of("Mail", "Work", "Games", "News"), storedTitles(null));
    }

    @Test
    public void dropOnOwnPlaceLeavesOrder() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        startActionMode(bookmarkView, "News");
        clickAction(bookmarkView, R.id.action_reorder);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // News is dropped on its own row twice, over the upper half and then the lower half;
        // neither drop may move it.
        drag(dialog, 2, 2, false);
        drag(dialog, 2, 2, true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("Work", "Games", "News", "Mail"), storedTitles(null));
    }

    @Test
    public void sortPutsFoldersFirstThenTitles() throws Exception {
        BookmarkView bookmarkView = openBookmarksPage();
        startActionMode(bookmarkView, "Mail");
        clickAction(bookmarkView, R.id.action_reorder);

        // The reorder dialog's neutral button sorts: folders first by title (Games, Work), then
        // bookmarks by title (Mail, News).
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        assertEquals(List.of("Games", "Work", "Mail", "News"), storedTitles(null));
    }

    @Test
    public void importHtmlFileIntoChosenFolder() throws Exception {
        writeBookmarksFile(XBEL);
        // The file chooser opens on external storage; the .txt file placed beside the HTML file
        // checks that it filters by type.
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "saved.html"), "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n"
                + "<DL><p>\n"
                + "    <DT><H3>Recipes</H3>\n"
                + "    <DL><p>\n"
                + "        <DT><A HREF=\"https://soup.example.com/\">Soup</A>\n"
                + "        <DT><A HREF=\"https://bread.example.com/\">Bread</A>\n"
                + "    </DL><p>\n"
                + "    <DT><A HREF=\"https://radio.example.org/\">Radio</A>\n"
                + "</DL><p>\n");
        write(new File(storage, "notes.txt"), "not bookmarks");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookmarkImportActivity activity = Robolectric.setupActivity(BookmarkImportActivity.class);

        activity.findViewById(R.id.container_import_file).performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Only HTML files are offered.
        assertEquals(List.of("Up one level", "saved.html"), fileRows(chooser));
        // Choosing the file parses it into the preview and names it on the import screen.
        fileRow(chooser, "saved.html").performClick();
        BookmarkView preview = activity.findViewById(R.id.bookmark_view);
        // Radio is the file's last entry, so once it shows, the preview is complete.
        waitFor(() -> titles(preview).contains("Radio"));
        assertEquals("saved.html", ((TextView) activity.findViewById(R.id.import_file_text)).getText().toString());
        assertTrue(titles(preview).containsAll(List.of("Recipes", "Soup", "Bread")));

        activity.findViewById(R.id.bookmark_folder_text).performClick();
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // Rows: top level, Work, Games.
        find(folders.getWindow().getDecorView(), BookmarkFolderSelectView.class).get(0).performItemClick(null, 1, 1);
        // OK writes the chosen folder's name onto the import screen's folder label.
        press(folders, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work", ((TextView) activity.findViewById(R.id.bookmark_folder_text)).getText().toString());
        // The floating button imports into the chosen folder and finishes the activity, which the
        // wait below watches for.
        activity.findViewById(R.id.fab).performClick();
        waitFor(activity::isFinishing);

        // Soup, Bread and Radio count as three bookmarks and Recipes as one folder; the toast's
        // wording is compared word for word.
        assertEquals("Imported 3 bookmarks and 1 folders.", ShadowToast.getTextOfLatestToast());
        Bookmark work = stored(null, "Work");
        // Imported items follow Work's existing Wiki, in the order of the file.
        assertEquals(List.of("Wiki", "Recipes", "Radio"), storedTitles(work));
        assertEquals(List.of("Soup", "Bread"), storedTitles(stored(work, "Recipes")));
    }

    @Test
    public void xbelEmptyFolderAndUntitledBookmarkShowAndSurviveSaving() throws Exception {
        // An empty folder and a bookmark with no title element; the view labels the latter
        // (Untitled), which is also the row the wait looks for.
        BookmarkView bookmarkView = openBookmarksPage("<?xml version=\"1.0\"?>\n<xbel version=\"1.0\">\n"
                + "<folder><title>Empty</title></folder>\n"
                + "<bookmark href=\"https://untitled.example/\"/>\n"
                + "</xbel>\n", "(Untitled)");
        assertEquals(List.of("Upgrade to Plus", "Empty", "(Untitled)"), titles(bookmarkView));

        // persist() writes the file now; the checks below read it back through a fresh provider.
        assertTrue(Bookmarks.getProvider(context).persist());
        Bookmark empty = stored(null, "Empty");
        assertTrue(empty.isFolder());
        assertEquals(List.of(), storedTitles(empty));
        // Index 1 is the bookmark after the Empty folder; its stored title must stay null, not
        // become the (Untitled) label.
        Bookmark untitled = reloadedProvider().getBookmarks(null).get(1);
        assertEquals(null, untitled.getTitle());
        assertEquals("https://untitled.example/", untitled.getUrl());
    }

    // --- helpers ---

    /** The browser on its home page (the bookmarks page) over the test's bookmark file, rows loaded. */
    private BookmarkView openBookmarksPage() throws Exception {
        // Mail is the last row of XBEL, so waiting for it waits for every row.
        return openBookmarksPage(XBEL, "Mail");
    }

    /**
     * lastTitle must be the last row the file yields, so that waiting for it means all rows are
     * shown.
     */
    private BookmarkView openBookmarksPage(String xbel, String lastTitle) throws Exception {
        writeBookmarksFile(xbel);
        Activity activity = startBrowser(null).get();
        playPage(webViews(activity).get(0), null);
        BookmarkView bookmarkView = find(activity.getWindow().getDecorView(), BookmarkView.class).get(0);
        waitFor(() -> titles(bookmarkView).contains(lastTitle));
        return bookmarkView;
    }

    private static void startActionMode(BookmarkView bookmarkView, String title) throws Exception {
        // A long-press on a shown row starts the action mode on that bookmark.
        row(bookmarkView, title).performLongClick();
        idle();
        // The callback field is set only once the mode has started, so null means the long-press
        // did nothing.
        assertTrue(callback(bookmarkView) != null);
    }

    private static BookmarkActionModeCallback callback(BookmarkView bookmarkView) throws Exception {
        // Read through reflection from BookmarkView's private field.
        return (BookmarkActionModeCallback) field(BookmarkView.class, "bookmarkActionModeCallback").get(bookmarkView);
    }

    /**
     * Taps an item of the action mode's menu. On a narrow screen only the first item is on the bar and the
     * rest sit in its overflow list; both reach the mode's menu as performIdentifierAction does.
     */
    private static void clickAction(BookmarkView bookmarkView, int id) throws Exception {
        // The mode is read from the callback's private field, so both bar and overflow items are
        // reached the same way.
        ActionMode mode = (ActionMode) field(BookmarkActionModeCallback.class, "mode").get(callback(bookmarkView));
        // performIdentifierAction returns false when the menu has no item with that id, so a
        // missing action fails here.
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Drags row from by its handle and lets go with the floating row's middle over the upper or lower
     * half of row to, as a finger does in the reorder dialog.
     */
    private static void drag(AlertDialog dialog, int from, int to, boolean lowerHalf) {
        // Lays out the dialog first so handles and rows have sizes and screen positions.
        idle();
        DataView<?> dataView = find(dialog.getWindow().getDecorView(), DataView.class).get(0);
        List<ReorderHandle> handles = find(dataView, ReorderHandle.class);
        ReorderHandle handle = handles.get(from);
        // The row is the handle's grandparent; source is the row that floats, target the row it is
        // dropped on.
        View source = (View) handle.getParent().getParent();
        View target = (View) handles.get(to).getParent().getParent();
        // Down and move land on the handle's centre, in the handle's own coordinates, which lifts
        // the row.
        float hx = handle.getWidth() / 2f;
        float hy = handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hx, hy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, hx, hy, 0));

        int[] handleOnScreen = new int[2];
        handle.getLocationOnScreen(handleOnScreen);
        int[] targetOnScreen = new int[2];
        target.getLocationOnScreen(targetOnScreen);
        // The floating row hangs from the finger at the grab point; the drop is judged at its middle.
        float middle = targetOnScreen[1] + target.getHeight() * (lowerHalf ? 3 : 1) / 4f;
        // The finger's y that puts the floating row's middle there: the grab point is hy below the
        // row's top, which is half a source height above its middle. For example, middle 425,
        // height 100 and hy 20 give 395.
        float rawY = middle - source.getHeight() / 2f + hy;
        float rawX = handleOnScreen[0] + hx;
        int[] listOnScreen = new int[2];
        dataView.getLocationOnScreen(listOnScreen);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, rawX, rawY, 0);
        // The up event is built in screen coordinates and shifted into the list's own, since it
        // goes to the list and not to the handle.
        up.offsetLocation(-listOnScreen[0], -listOnScreen[1]);
        dataView.dispatchTouchEvent(up);
        idle();
    }

    /** Names on the file chooser's rows (the list lays them out once the dialog is shown). */
    private static List<String> fileRows(Dialog chooser) {
        List<String> names = new ArrayList<>();
        ListView list = chooser.findViewById(R.id.list);
        // Only laid-out children are read, so only rows that fit on the screen are counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(find(list.getChildAt(i), TextView.class).get(0).getText().toString());
        }
        return names;
    }

    /**
     * Returns the whole row, found by the name in its first TextView.
     */
    private static View fileRow(Dialog chooser, String name) {
        ListView list = chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(find(list.getChildAt(i), TextView.class).get(0).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no file row " + name);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A dialog button's click reaches its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        // The click reaches the dialog's listener only through the main looper, hence the idle.
        dialog.getButton(which).performClick();
        idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What a restarted app reads back from Bookmarks.xbel. */
    private List<String> storedTitles(Bookmark parent) throws Exception {
        List<String> titles = new ArrayList<>();
        // Every call drops the provider and reads the file again, so only what was written counts.
        for (Bookmark bookmark : reloadedProvider().getBookmarks(parent)) {
            titles.add(bookmark.getTitle());
        }
        return titles;
    }

    /**
     * The first stored item with this title under parent, null meaning the top level.
     */
    private Bookmark stored(Bookmark parent, String title) throws Exception {
        for (Bookmark bookmark : reloadedProvider().getBookmarks(parent)) {
            if (title.equals(bookmark.getTitle())) {
                return bookmark;
            }
        }
        throw new AssertionError("not stored: " + title);
    }

    /**
     * Dropping the provider makes getProvider build a new one from the file, as a restarted app
     * would.
     */
    private BookmarkProvider reloadedProvider() throws Exception {
        forgetBookmarkProvider();
        return Bookmarks.getProvider(context);
    }

    private String readBookmarksFile() throws Exception {
        // Raw file text, for checks that do not go through the provider.
        return new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "Bookmarks.xbel").toPath()),
                StandardCharsets.UTF_8);
    }

    private void writeBookmarksFile(String xbel) throws Exception {
        // The same file and directory the provider reads from.
        write(new File(context.getExternalFilesDir(null), "Bookmarks.xbel"), xbel);
    }

    /** Titles of the rows the view shows, in order (open folders' rows included). */
    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        for (BookmarkItemLayout layout : find(view, BookmarkItemLayout.class)) {
            // Only shown layouts count, so rows under a closed folder are left out.
            if (layout.isShown()) {
                // A row's first TextView holds its title.
                titles.add(((TextView) find(layout, TextView.class).get(0)).getText().toString());
            }
        }
        return titles;
    }

    /** The clickable row (BookmarkView's item view) that shows the given title. */
    private static View row(View view, String title) {
        for (BookmarkItemLayout layout : find(view, BookmarkItemLayout.class)) {
            if (layout.isShown() && title.equals(((TextView) find(layout, TextView.class).get(0)).getText().toString())) {
                View v = layout;
                // Climbs from the layout to the nearest ancestor with a click listener, which is
                // the view that opens the bookmark or toggles the folder.
                while (!v.hasOnClickListeners()) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
