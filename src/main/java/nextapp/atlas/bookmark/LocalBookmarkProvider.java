/*
 * Backs the in-memory collection with a Bookmarks.xbel file in the app's external files directory.
 * On construction the file is read into the shared collection if it exists. Otherwise the bundled
 * default XBEL asset is read and written out at once. The add, update, reorder and delete methods
 * change only memory, so changes reach the file only when persist() rewrites the whole tree.
 */
package nextapp.atlas.bookmark;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LocalBookmarkProvider extends BookmarkCollectionProvider {

    private final XBEL xbel;
    private final File bookmarksFile;

    public LocalBookmarkProvider(Context context) {
        super(context);

        // The XBEL reader and writer work on the same collection the provider serves, so loading
        // fills it directly.
        this.xbel = new XBEL(bc);

        File externalFilesDir = context.getExternalFilesDir(null);
        // Without external storage the provider still works in memory, but load() and persist() do
        // nothing and return false.
        if (externalFilesDir == null) {
            Log.e("nextapp.atlas", "Unable to retrieve storage access, local bookmark persistence is disabled.");
            bookmarksFile = null;
        } else {
            bookmarksFile = new File(externalFilesDir, "Bookmarks.xbel");
            if (bookmarksFile.exists()) {
                load();
            } else {
                create();
            }
        }
    }

    /**
     * Reads the default set and writes it to the file, so later starts take the load() path.
     */
    private void create() {
        try {
            InputStream in = context.getAssets().open("bookmark/default.xbel");
            xbel.readBookmarks(in);
            persist();
        } catch (IOException e) {
            Log.e("nextapp.atlas", "Error reading bookmarks.", e);
        }
    }

    private boolean load() {
        boolean result = false;
        if (bookmarksFile != null) {
            try {
                // Entries are appended to the current collection, which is empty when this runs
                // from the constructor.
                FileInputStream in = new FileInputStream(bookmarksFile);
                xbel.readBookmarks(in);
                result = true;
            } catch (IOException e) {
                Log.w("nextapp.atlas", "Error loading bookmarks file.", e);
            }
        }

        return result;
    }

    @Override
    public boolean addBookmark(Bookmark parent, Bookmark bookmark) {
        return super.addBookmark(parent, bookmark);
    }

    @Override
    public boolean updateBookmark(Bookmark parent, Bookmark bookmark) {
        return super.updateBookmark(parent, bookmark);
    }

    @Override
    public boolean updateBookmarkOrder(Bookmark parent, List<Bookmark> bookmarkList) {
        return super.updateBookmarkOrder(parent, bookmarkList);
    }

    @Override
    public boolean deleteBookmark(Bookmark bookmark) {
        return super.deleteBookmark(bookmark);
    }

    /**
     * Writes the full tree, replacing the file's contents; returns false when there is no file or
     * the write fails.
     */
    @Override
    public boolean persist() {
        boolean result = false;
        if (bookmarksFile != null) {
            try {
                FileOutputStream out = new FileOutputStream(bookmarksFile);
                xbel.writeBookmarks(out);
                result = true;
            } catch (IOException e) {
                Log.w("nextapp.atlas", "Error loading bookmarks file.", e);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "LocalBookmarkProvider:" + bc.toString();
    }

}
