/*
 * Tests Bookmarks.getProvider against the Bookmarks.xbel file in the app's external files
 * directory, under Robolectric. The cached provider is forgotten before and after each test, so
 * each provider is built from the file alone. The tests check that a first run seeds defaults,
 * that added entries are read back, and that a damaged file is left as it is.
 */
package nextapp.atlas.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nextapp.atlas.Bookmarks;
import nextapp.atlas.testing.AppTesting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private Context context;
    private File file;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every test asserts on this file directly, so it must match where the provider reads and
        // writes.
        file = new File(context.getExternalFilesDir(null), "Bookmarks.xbel");
        // Without this, getProvider could return a provider left over from an earlier test, and
        // the first-run and re-read checks would not be testing the file.
        AppTesting.forgetBookmarkProvider();
    }

    @After
    public void tearDown() throws Exception {
        AppTesting.forgetBookmarkProvider();
    }

    @Test
    public void firstRunSeedsTheDefaultBookmarksAndWritesThemOut() {
        BookmarkProvider provider = Bookmarks.getProvider(context);

        List<Bookmark> top = provider.getBookmarks(null);
        // The expected seed is one folder followed by two links, and the folder holds two more
        // links.
        assertEquals(Arrays.asList("Reference", "DuckDuckGo", "OpenStreetMap"), titles(top));
        assertTrue(top.get(0).isFolder());
        assertEquals(Arrays.asList("Wikipedia", "Android Developers"), titles(provider.getBookmarks(top.get(0))));
        assertEquals("https://www.wikipedia.org/", provider.getBookmarks(top.get(0)).get(0).getUrl());
        assertTrue(file.exists());
    }

    @Test
    public void addedBookmarksArePersistedAndReadBackByANewProvider() throws Exception {
        BookmarkProvider provider = Bookmarks.getProvider(context);
        // The ampersand and angle brackets check that the title is escaped when written and
        // unescaped when read back.
        Bookmark folder = new Bookmark(true, null, "News & <Views>");
        assertTrue(provider.addBookmark(null, folder));
        assertTrue(provider.addBookmark(folder, new Bookmark(false, "https://example.org/?a=1&b=2", "Example")));
        assertTrue(provider.persist());

        // Forgetting the provider here makes the next getProvider call parse the file that persist
        // wrote; the assertNotSame check confirms a new instance.
        AppTesting.forgetBookmarkProvider();
        BookmarkProvider reread = Bookmarks.getProvider(context);

        assertNotSame(provider, reread);
        List<Bookmark> top = reread.getBookmarks(null);
        // The defaults come back once, from the file, followed by the new folder.
        assertEquals(Arrays.asList("Reference", "DuckDuckGo", "OpenStreetMap", "News & <Views>"), titles(top));
        List<Bookmark> inFolder = reread.getBookmarks(top.get(3));
        assertEquals(Arrays.asList("Example"), titles(inFolder));
        assertEquals("https://example.org/?a=1&b=2", inFolder.get(0).getUrl());
    }

    @Test
    public void damagedFileGivesNoBookmarksAndIsNotReseeded() throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // This is cut-off XML that cannot parse, and it is 14 bytes long: six for the xbel tag
            // plus eight for the folder tag.
            out.write("<xbel><folder>".getBytes(StandardCharsets.UTF_8));
        }

        BookmarkProvider provider = Bookmarks.getProvider(context);

        assertEquals(0, provider.getBookmarkCount(null));
        // The length is still 14 bytes, so the provider neither reseeded the defaults nor rewrote
        // the damaged file.
        assertEquals(14, file.length());
    }

    /**
     * Reduces bookmarks to their titles in order, so each list can be compared in one
     * assertEquals.
     */
    private static List<String> titles(List<Bookmark> bookmarks) {
        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            titles.add(bookmark.getTitle());
        }
        return titles;
    }
}
