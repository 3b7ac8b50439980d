/*
 * Keeps the bookmark tree in memory as three maps keyed by id: the entries, each entry's parent,
 * and each folder's ordered child ids. ROOT_ID is the top-level folder and has no Bookmark of its
 * own. add() assigns ids and registers entries, move() and reorder() change the child lists,
 * delete() removes a whole subtree, and list() turns child ids back into Bookmark objects. Every
 * operation must keep the three maps in step: an id in a child list should have an entry and a
 * parent record that points back to that list.
 */
package nextapp.atlas.bookmark;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class BookmarkCollection {

    /**
     * Holds the next id to hand out; it starts at 0 and only grows, so ids freed by delete() are
     * not reused.
     */
    private volatile long nextId = 0;
    /**
     * Only folders and ROOT_ID have an entry here; a plain bookmark has no child list.
     */
    private final Map<Long, List<Long>> parentIdToChildIdListMap = new HashMap<Long, List<Long>>();
    private final Map<Long, Bookmark> idToBookmarkMap = new HashMap<Long, Bookmark>();
    private final Map<Long, Long> idToParentIdMap = new HashMap<Long, Long>();

    public BookmarkCollection() {
        // The root list exists from the start, so add() to ROOT_ID always finds a list.
        parentIdToChildIdListMap.put(Bookmark.ROOT_ID, new ArrayList<Long>());
    }

    /**
     * Removes the entry with the given id and, for a folder, every entry below it, refusing the
     * sentinel ids. Returns true only if an entry with that id existed.
     */
    public boolean delete(long id) {
        boolean result = false;
        if (id != Bookmark.NEW_ID && id != Bookmark.ROOT_ID) {
            Long parentId = idToParentIdMap.remove(id);
            if (parentId != null) {
                List<Long> siblingIdList = parentIdToChildIdListMap.get(parentId);
                if (siblingIdList != null) {
                    siblingIdList.remove(Long.valueOf(id));
                }
            }
            Bookmark bookmark = idToBookmarkMap.remove(id);
            // The child list is taken out of the map before recursing, so each child's delete()
            // finds no sibling list for this parent and does not alter the list being looped over.
            List<Long> childIdList = parentIdToChildIdListMap.remove(id);
            if (childIdList != null) {
                for (long childId : childIdList) {
                    delete(childId);
                }
            }
            result = bookmark != null;
        }

        return result;
    }

    public Bookmark getParent(long bookmarkId) {
        // A top-level entry's parent is ROOT_ID, which has no Bookmark, so it yields null just as
        // an unknown id does.
        return idToParentIdMap.containsKey(bookmarkId) ? idToBookmarkMap.get(idToParentIdMap.get(bookmarkId)) : null;
    }

    /**
     * Returns a read-only list of the entries under parentId in stored order. An unknown id gives
     * an empty list, and child ids with no entry are logged and skipped.
     */
    public List<Bookmark> list(long parentId) {
        List<Long> childIdList = parentIdToChildIdListMap.get(parentId);
        if (childIdList == null) {
            return Collections.emptyList();
        }

        List<Bookmark> childBookmarkList = new ArrayList<Bookmark>(childIdList.size());
        for (long childId : childIdList) {
            Bookmark b = idToBookmarkMap.get(childId);
            if (b == null) {
                Log.w("nextapp.atlas", "Bookmark not found for id: " + childId);
            } else {
                childBookmarkList.add(b);
            }
        }

        return Collections.unmodifiableList(childBookmarkList);
    }

    public int size(long id) {
        List<Long> childIdList = parentIdToChildIdListMap.get(id);
        if (childIdList == null) {
            return 0;
        }

        // Counts child ids, which can include ids that list() skips.
        return childIdList.size();
    }

    /**
     * Accepts only a bookmark still at NEW_ID, sets its id and appends it to the end of the
     * parent's list, falling back to the root when the parent is unknown. For example, in a fresh
     * collection the first two adds receive ids 0 and 1.
     */
    public boolean add(long parentId, Bookmark bookmark) {
        if (bookmark.getId() != Bookmark.NEW_ID) {
            Log.w("nextapp.atlas", "Bookmark already added, no action.");
            return false;
        }

        // A plain bookmark passes this check as a parent, but it has no child list, so the next
        // check returns false.
        if (parentId != Bookmark.ROOT_ID && idToBookmarkMap.get(parentId) == null) {
            Log.w("nextapp.atlas", "Invalid parent id for new bookmark, adding to root.");
            parentId = Bookmark.ROOT_ID;
        }

        List<Long> parentChildIdList = parentIdToChildIdListMap.get(parentId);
        if (parentChildIdList == null) {
            Log.w("nextapp.atlas", "Internal error.");
            return false;
        }

        bookmark.setId(nextId++);

        parentChildIdList.add(bookmark.getId());
        idToBookmarkMap.put(bookmark.getId(), bookmark);
        idToParentIdMap.put(bookmark.getId(), parentId);

        // Only folders get a child list, and that list is what later lets them act as parents.
        if (bookmark.isFolder()) {
            parentIdToChildIdListMap.put(bookmark.getId(), new ArrayList<Long>());
        }

        return true;
    }

    /**
     * Determines whether the bookmark with id childId lies anywhere below the bookmark with id parentId.
     */
    private boolean isChild(long parentId, long childId) {
        Long childParentId = idToParentIdMap.get(childId);
        if (childParentId == null) {
            return false;
        }

        if (childParentId == Bookmark.ROOT_ID) {
            return false;
        }

        if (childParentId == parentId) {
            return true;
        }

        // Walks up one parent at a time until it reaches the root or parentId.
        return isChild(parentId, childParentId);
    }

    /**
     * Replaces the child order of parentId when newOrderList holds the same ids: the sizes must
     * match and each list must contain the other's ids. For example, [3,5,7] may become [7,3,5]
     * but not [3,5]. A copy is stored, so later changes to the caller's list have no effect.
     */
    public boolean reorder(long parentId, List<Long> newOrderList) {
        boolean result = false;

        List<Long> childIdList = parentIdToChildIdListMap.get(parentId);
        if (childIdList == null || (childIdList.size() != newOrderList.size()) || !childIdList.containsAll(newOrderList)
                || !newOrderList.containsAll(childIdList)) {
            return false;
        }

        parentIdToChildIdListMap.put(parentId, new ArrayList<Long>(newOrderList));
        result = true;

        return result;
    }

    /**
     * Returns true without any change when the new parent is already the parent. Refuses sentinel
     * ids, unknown ids, moves onto itself or into its own subtree, and targets without a child
     * list such as plain bookmarks. The moved entry goes to the end of the new parent's list.
     */
    public boolean move(long bookmarkId, long newParentId) {
        boolean result = false;
        if (bookmarkId == Bookmark.NEW_ID || bookmarkId == Bookmark.ROOT_ID) {
            return false;
        }

        if (!idToParentIdMap.containsKey(bookmarkId)) {
            return false;
        }

        long oldParentId = idToParentIdMap.get(bookmarkId);
        if (oldParentId == newParentId) {
            return true;
        }

        // The isChild argument order checks whether the target lies below the entry being moved.
        if (bookmarkId == newParentId || isChild(bookmarkId, newParentId)) {
            Log.d("nextapp.atlas", "Disallowing creation of circular bookmark hierarchy reference.");
            return false;
        }

        List<Long> oldParentChildIds = parentIdToChildIdListMap.get(oldParentId);
        if (oldParentChildIds == null) {
            return false;
        }

        List<Long> newParentChildIds = parentIdToChildIdListMap.get(newParentId);
        if (newParentChildIds == null) {
            return false;
        }

        idToParentIdMap.put(bookmarkId, newParentId);
        oldParentChildIds.remove(bookmarkId);
        newParentChildIds.add(bookmarkId);

        result = true;

        return result;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        List<Long> list = parentIdToChildIdListMap.get(Bookmark.ROOT_ID);
        toStringRender(out, list, 0);
        return out.toString();
    }

    /**
     * Writes one line per entry, indented one space per depth level, with the id, "[F]" for
     * folders and the title, then recurses into each folder's child list.
     */
    private void toStringRender(StringBuilder out, List<Long> list, int depth) {
        for (long id : list) {
            for (int i = 0; i < depth; i++) {
                out.append(' ');
            }
            out.append(id);
            out.append(' ');

            Bookmark bookmark = idToBookmarkMap.get(id);
            if (bookmark.isFolder()) {
                out.append("[F]");
            }
            out.append(bookmark.getTitle());
            out.append('\n');

            if (bookmark.isFolder()) {
                List<Long> childIdList = parentIdToChildIdListMap.get(id);
                if (childIdList != null) {
                    toStringRender(out, childIdList, depth + 1);
                }
            }
        }
    }
}
