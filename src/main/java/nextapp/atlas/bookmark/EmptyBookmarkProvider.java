/*
 * Provides a bookmark store that is always empty and refuses every change: reads return an empty
 * list, zero or null, and each update or persist returns false.
 */
package nextapp.atlas.bookmark;

import java.util.Collections;
import java.util.List;

public class EmptyBookmarkProvider implements BookmarkProvider {

    public List<Bookmark> getBookmarks(Bookmark parent) {
        return Collections.emptyList();
    }

    public int getBookmarkCount(Bookmark parent) {
        return 0;
    }

    public boolean deleteBookmark(Bookmark bookmark) {
        return false;
    }

    public boolean addBookmark(Bookmark parent, Bookmark bookmark) {
        return false;
    }

    public boolean updateBookmark(Bookmark parent, Bookmark bookmark) {
        return false;
    }

    public boolean updateBookmarkOrder(Bookmark parent, List<Bookmark> bookmarkList) {
        return false;
    }

    public Bookmark getParent(Bookmark bookmark) {
        return null;
    }

    public boolean persist() {
        return false;
    }
}
