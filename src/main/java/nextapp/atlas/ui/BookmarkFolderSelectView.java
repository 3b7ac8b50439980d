/*
 * A single-choice list of every bookmark folder, built once in the constructor by a depth-first
 * walk of the provider that starts at the top level. Each row is a FolderData holding the folder
 * (null for the top level), its depth and the number of links directly inside it. A row's position
 * in the ListView equals its index in the list, so getSelectedFolder and setSelectedFolder map
 * between checked position and folder through that same list. The adapter draws each row with a
 * BookmarkItemLayout, indented by depth.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.maui.ui.LayoutUtil;

@SuppressLint("ViewConstructor")
public class BookmarkFolderSelectView extends ListView {
    /**
     * 10sp converted to pixels, the unit for all row padding.
     */
    private final int sp10;
    /**
     * Built once and wrapped as unmodifiable; indexes here are the ListView positions.
     */
    private final List<FolderData> list;

    public BookmarkFolderSelectView(Context context, BookmarkProvider provider) {
        super(context);

        this.sp10 = LayoutUtil.spToPx(context, 10);

        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list = createFolderData(provider);
        setAdapter(new Adapter(list));
    }

    private List<FolderData> createFolderData(BookmarkProvider provider) {
        List<FolderData> list = new ArrayList<BookmarkFolderSelectView.FolderData>();
        // Recursion starts at null with depth 0, so row 0 is always the top level.
        createFolderData(provider, null, list, 0);

        return Collections.unmodifiableList(list);
    }

    /**
     * Pre-order walk: a folder's row is added before its subfolders, so each folder is followed by
     * its whole subtree. Example: a top level holding link A and folder F, where F holds link B
     * and folder G, gives rows top(depth 0, count 1), F(1, 1), G(2, 0).
     */
    private void createFolderData(BookmarkProvider provider, Bookmark parentBookmark, List<FolderData> list, int level) {
        FolderData folderData = new FolderData(parentBookmark, level);
        list.add(folderData);

        List<Bookmark> childBookmarks = provider.getBookmarks(parentBookmark);
        for (Bookmark bookmark : childBookmarks) {
            if (bookmark.isFolder()) {
                createFolderData(provider, bookmark, list, level + 1);
            } else {
                // Only links directly inside this folder are counted; subfolders and their
                // contents are not.
                folderData.childItemCount++;
            }
        }
    }

    public Bookmark getSelectedFolder() {
        int index = getCheckedItemPosition();
        // The range test catches -1, which ListView reports when nothing is checked; that case and
        // the top-level row both return null.
        return index < 0 || index >= list.size() ? null : list.get(index).bookmark;
    }

    public void setSelectedFolder(Bookmark selectedFolder) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Bookmark bookmark = list.get(i).bookmark;
            // The == test lets null select the top-level row, and equals handles the rest. The
            // first match wins; with no match, the checked row stays as it was.
            if (bookmark == selectedFolder || bookmark != null && bookmark.equals(selectedFolder)) {
                setItemChecked(i, true);
                break;
            }
        }
    }

    private class FolderData {
        private final Bookmark bookmark;
        private final int depth;
        private int childItemCount = 0;

        /**
         * The recursion level is stored as the row's depth.
         */
        private FolderData(Bookmark bookmark, int level) {
            this.depth = level;
            this.bookmark = bookmark;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj instanceof FolderData) {
                FolderData data = (FolderData) obj;
                return depth == data.depth
                        && childItemCount == data.childItemCount
                        && (bookmark == data.bookmark || bookmark != null && bookmark.equals(data.bookmark));

            } else {
                return false;
            }
        }
    }

    private class Adapter extends BaseAdapter {
        private final List<FolderData> dataList;

        private Adapter(List<FolderData> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list never changes, so the position itself serves as a stable id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FolderData data = dataList.get(position);

            BookmarkItemLayout bookmarkLayout;
            // Recycled rows are reused; only new ones get folder-select mode and the item
            // background, which stay set on reuse.
            if (view instanceof BookmarkItemLayout) {
                bookmarkLayout = (BookmarkItemLayout) view;
            } else {
                bookmarkLayout = new BookmarkItemLayout(getContext());
                bookmarkLayout.setFolderSelectMode(true);
                bookmarkLayout.setBackgroundResource(R.drawable.bg_listview_item);
            }

            if (data.bookmark == null) {
                // The top-level row has no Bookmark, so it shows the top-level label and its link
                // count instead.
                bookmarkLayout.setTopLevel(data.childItemCount);
            } else {
                bookmarkLayout.setBookmark(data.bookmark, data.childItemCount);
            }

            // Left padding grows by 20sp per level, capped at depth 5: depth 0 gives 20sp, depth 2
            // gives 60sp, and depth 7 gives 120sp, the same as depth 5.
            bookmarkLayout.setPadding(sp10 * (2 + Math.min(5, data.depth) * 2), 0, sp10, 0);

            return bookmarkLayout;
        }
    }
}
