/*
 * Walks a BookmarkProvider's tree from the top level through getBookmarks(), recursing into
 * folders. It uses that walk to find an entry's parent, flatten all bookmarks, or filter them by
 * title. Folders themselves never appear in the flattened or filtered results.
 */
package nextapp.atlas.bookmark;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkUtil {

    /**
     * Returns null both when the target sits at the top level and when it is not found anywhere;
     * matching uses Bookmark.equals.
     */
    public static Bookmark findParent(BookmarkProvider provider, Bookmark target) {
        return findParent(provider, target, null);
    }

    /**
     * Searches depth first: each entry under testParent is compared before the search descends
     * into it if it is a folder. The first match ends the search.
     */
    private static Bookmark findParent(BookmarkProvider provider, Bookmark target, Bookmark testParent) {
        List<Bookmark> bookmarks = provider.getBookmarks(testParent);
        if (bookmarks == null) {
            return null;
        }

        for (Bookmark test : bookmarks) {
            if (test.equals(target)) {
                return testParent;
            }

            if (test.isFolder()) {
                Bookmark candidate = findParent(provider, target, test);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Collects every non-folder bookmark, in tree order, into a read-only list.
     */
    public static List<Bookmark> getAllBookmarks(BookmarkProvider provider) {
        List<Bookmark> output = new ArrayList<Bookmark>();
        getAllBookmarks(provider, null, output);
        return Collections.unmodifiableList(output);
    }

    private static void getAllBookmarks(BookmarkProvider provider, Bookmark parent, List<Bookmark> output) {
        List<Bookmark> bookmarkList = provider.getBookmarks(parent);

        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.isFolder()) {
                getAllBookmarks(provider, bookmark, output);
            } else {
                output.add(bookmark);
            }
        }
    }

    /**
     * Matches a case-insensitive substring of each title; a null or empty search returns every
     * bookmark. For example, "new" matches "Daily News". Both sides are lower-cased with the
     * default locale.
     */
    @SuppressLint("DefaultLocale")
    public static List<Bookmark> filterBookmarks(BookmarkProvider provider, CharSequence searchText) {
        if (searchText == null || searchText.length() == 0) {
            return getAllBookmarks(provider);
        }

        List<Bookmark> output = new ArrayList<Bookmark>();
        filterBookmarks(provider, String.valueOf(searchText).toLowerCase(), null, output);
        return Collections.unmodifiableList(output);
    }

    @SuppressLint("DefaultLocale")
    private static void filterBookmarks(BookmarkProvider provider, String searchText, Bookmark parent, List<Bookmark> output) {
        List<Bookmark> bookmarkList = provider.getBookmarks(parent);

        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.isFolder()) {
                filterBookmarks(provider, searchText, bookmark, output);
            } else {
                String title = bookmark.getTitle();
                // A bookmark without a title never matches a non-empty search.
                if (title != null) {
                    if (title.toLowerCase().contains(searchText)) {
                        output.add(bookmark);
                    }
                }
            }
        }
    }
}
