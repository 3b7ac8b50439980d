/*
 * Writes a small browser-style bookmark export into the cache directory, imports it with
 * BookmarkImport.doImport, and checks the top level of the resulting collection. It covers two
 * cases an importer can easily get wrong: a folder whose list is empty, and a link that has no
 * text.
 */
package nextapp.atlas.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Edge cases of HTML bookmark files as browsers export them. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkImportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emptyFolderStaysEmptyAndUntitledLinkIsKept() throws Exception {
        File file = new File(context.getCacheDir(), "export.html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The inner DL closes with no entries in it, and the anchor has an href but no text.
            // The import must turn these into an empty folder and an untitled link.
            out.write(("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
                    + "    <DT><H3>Empty</H3>\n"
                    + "    <DL><p>\n"
                    + "    </DL><p>\n"
                    + "    <DT><A HREF=\"https://untitled.example/\"></A>\n"
                    + "</DL><p>\n").getBytes(StandardCharsets.UTF_8));
        }

        BookmarkCollection bc = BookmarkImport.doImport(context, file);

        List<Bookmark> top = bc.list(Bookmark.ROOT_ID);
        assertEquals(2, top.size());
        assertTrue(top.get(0).isFolder());
        assertEquals("Empty", top.get(0).getTitle());
        // The folder is expected to hold nothing, so the link that follows its closing DL must
        // land at the top level, not inside the folder.
        assertEquals(0, bc.size(top.get(0).getId()));
        // A textless anchor is expected to import with an empty title rather than a null title or
        // its URL.
        assertEquals("", top.get(1).getTitle());
        assertEquals("https://untitled.example/", top.get(1).getUrl());
    }
}
