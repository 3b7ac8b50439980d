/*
 * Lists the operations a bookmark store offers. In the implementations here, a null parent stands
 * for the top level and each change reports success as a boolean.
 */
package nextapp.atlas.bookmark;

import java.util.List;

public interface BookmarkProvider {

    public Bookmark getParent(Bookmark bookmark);

    public boolean persist();

    public boolean addBookmark(Bookmark parent, Bookmark bookmark);

    public boolean updateBookmark(Bookmark parent, Bookmark bookmark);

    public boolean updateBookmarkOrder(Bookmark parent, List<Bookmark> bookmarkList);

    public boolean deleteBookmark(Bookmark bookmark);

    public List<Bookmark> getBookmarks(Bookmark parent);

    public int getBookmarkCount(Bookmark parent);
}
