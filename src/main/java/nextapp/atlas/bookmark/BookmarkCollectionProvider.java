/*
 * Adapts a BookmarkCollection to BookmarkProvider by turning Bookmark arguments into ids and a
 * null parent into ROOT_ID. Bookmarks are kept in memory only, and persist() always returns false
 * here. Subclasses share the protected collection and context.
 */
package nextapp.atlas.bookmark;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BookmarkCollectionProvider implements BookmarkProvider {

    /**
     * Protected so that subclasses such as LocalBookmarkProvider can read and fill the same
     * collection.
     */
    protected final BookmarkCollection bc;
    protected final Context context;

    public BookmarkCollectionProvider(Context context) {
        this(context, new BookmarkCollection());
    }

    public BookmarkCollectionProvider(Context context, BookmarkCollection bc) {
        this.context = context;
        this.bc = bc;
    }

    public Bookmark getParent(Bookmark bookmark) {
        return bc.getParent(bookmark.getId());
    }

    public boolean addBookmark(Bookmark parent, Bookmark bookmark) {
        long id = parent == null ? Bookmark.ROOT_ID : parent.getId();
        return bc.add(id, bookmark);
    }

    public boolean updateBookmark(Bookmark parent, Bookmark bookmark) {
        // Only the parent can change here; a refused move returns false.
        return bc.move(bookmark.getId(), parent == null ? Bookmark.ROOT_ID : parent.getId());
    }

    /**
     * Sends the ids in the given list order; reorder() rejects them unless they are exactly the
     * parent's current children.
     */
    public boolean updateBookmarkOrder(Bookmark parent, List<Bookmark> bookmarkList) {
        List<Long> idList = new ArrayList<Long>(bookmarkList.size());
        for (Bookmark bookmark : bookmarkList) {
            idList.add(bookmark.getId());
        }

        return bc.reorder(parent == null ? Bookmark.ROOT_ID : parent.getId(), idList);
    }

    public boolean deleteBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return false;
        }

        return bc.delete(bookmark.getId());
    }

    public List<Bookmark> getBookmarks(Bookmark parent) {
        return bc.list(parent == null ? Bookmark.ROOT_ID : parent.getId());
    }

    public int getBookmarkCount(Bookmark parent) {
        return bc.size(parent == null ? Bookmark.ROOT_ID : parent.getId());
    }

    /**
     * Nothing is stored, so false signals that no persistence took place.
     */
    public boolean persist() {
        return false;
    }

    @Override
    public String toString() {
        return "BookmarkCollectionProvider:" + bc.toString();
    }
}
