/*
 * Shows a dialog where the user drags the siblings of a chosen bookmark into a new order, or sorts
 * them, and saves the result through a BookmarkProvider. setTargetBookmark must run before the
 * dialog is shown. It finds the bookmark's parent, copies that parent's children into a working
 * list and caches item counts for the folder children. Each drag rewrites the working list and
 * installs a new renderer over it. OK saves the list as it stands, the neutral button sorts it
 * first, and Cancel discards it; both saving paths call updateBookmarkOrder and then persist.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.atlas.bookmark.BookmarkUtil;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataView;
import nextapp.maui.ui.dataview.ReorderHandle;

public class BookmarkReorderDialog extends AlertDialog {

    private final DataView<Bookmark> dataView;
    private BookmarkProvider provider;
    /**
     * Folder whose children are being reordered, as returned by BookmarkUtil.findParent; it is
     * passed back to updateBookmarkOrder when saving.
     */
    private Bookmark parent;
    /**
     * Working order that drags, sort and OK act on; it is null until setTargetBookmark runs, and
     * until then all three do nothing.
     */
    private List<Bookmark> reorderedBookmarks;
    /**
     * Item counts keyed by folder bookmark, shown in each row; non-folders have no entry.
     */
    private Map<Bookmark, Integer> counts;

    public BookmarkReorderDialog(final Context context) {
        super(context);
        setTitle(R.string.bookmark_reorder_dialog_title);

        dataView = new DataView<Bookmark>(context);
        dataView.setColumns(1);
        dataView.setOnReorderListener(new DataView.OnReorderListener<Bookmark>() {
            @Override
            public void onReorder(Bookmark cellValue, Collection<Bookmark> selection, int sourcePosition, int destinationPosition) {
                List<Bookmark> bookmarks = reorderedBookmarks;
                if (bookmarks == null) {
                    return;
                }

                // Compensates for the removal below: when moving downward, taking the item out
                // first shifts later indexes up by one. For example, with source 1 and destination
                // 4, destination becomes 3; removing index 1 leaves 4 items, and the bookmark is
                // inserted at index 3.
                if (sourcePosition < destinationPosition) {
                    destinationPosition--;
                }
                // Drops that land outside the list are ignored and leave the order unchanged. For
                // example, a drop outside the list gives -1.
                if (destinationPosition < 0 || destinationPosition >= bookmarks.size()) {
                    return;
                }
                Bookmark bookmark = bookmarks.remove(sourcePosition);
                bookmarks.add(destinationPosition, bookmark);

                // The working list is replaced by a copy and a new renderer is built on that copy,
                // so the rows are rendered from the new order.
                bookmarks = new ArrayList<Bookmark>(bookmarks);
                reorderedBookmarks = bookmarks;
                dataView.setRenderer(new BookmarkCellRenderer(bookmarks));
            }
        });

        setView(dataView);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing if no target was set; otherwise it stores the working order under
                // parent and writes it out.
                if (provider != null && reorderedBookmarks != null) {
                    provider.updateBookmarkOrder(parent, reorderedBookmarks);
                    provider.persist();
                }
            }
        });

        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.action_reorder_sort), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (provider != null && reorderedBookmarks != null) {
                    // Sorts by Bookmark's natural ordering, then saves the same way as OK.
                    Collections.sort(reorderedBookmarks);
                    provider.updateBookmarkOrder(parent, reorderedBookmarks);
                    provider.persist();
                }
            }
        });

        // No listener is given, so Cancel only dismisses and the provider is left unchanged.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Sets up the siblings of bookmark, meaning the children of its parent. Folder counts are
     * fetched once here rather than once per rendered row.
     */
    public void setTargetBookmark(BookmarkProvider provider, Bookmark bookmark) {
        this.provider = provider;

        parent = BookmarkUtil.findParent(provider, bookmark);
        List<Bookmark> children = provider.getBookmarks(parent);
        Map<Bookmark, Integer> folderCounts = new HashMap<Bookmark, Integer>();
        for (Bookmark child : children) {
            if (!child.isFolder()) {
                continue;
            }
            folderCounts.put(child, provider.getBookmarkCount(child));
        }
        counts = folderCounts;
        // The working list is a copy, so drags do not alter the list the provider returned; the
        // first renderer shows the provider's list itself.
        reorderedBookmarks = new ArrayList<Bookmark>(children);

        dataView.setRenderer(new BookmarkCellRenderer(children));
    }

    /**
     * Adapts one bookmark list to DataView rows. A renderer is tied to its list, and on a reorder
     * it is replaced rather than updated.
     */
    private class BookmarkCellRenderer implements CellRenderer<Bookmark> {
        private final List<Bookmark> bookmarks;

        private BookmarkCellRenderer(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        public void clear(CellView<Bookmark> cellView) {
        }

        @Override
        public void dispose(CellView<Bookmark> cellView) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public CellView<Bookmark> create() {
            CellView<Bookmark> cellView = new CellView<Bookmark>(getContext());
            BookmarkReorderView bookmarkReorderView = new BookmarkReorderView(getContext());
            cellView.setContentView(bookmarkReorderView);
            return cellView;
        }

        @Override
        public void update(int index, CellView<Bookmark> cellView) {
            Bookmark bookmark = bookmarks.get(index);
            BookmarkReorderView bookmarkReorderView = (BookmarkReorderView) cellView.getContentView();
            // Non-folders have no cached count and are shown with 0.
            Integer count = counts.get(bookmark);
            bookmarkReorderView.setBookmark(bookmark, count == null ? 0 : count);
        }
    }

    /**
     * Row layout: the bookmark summary takes the remaining width with weight 1, followed by a drag
     * handle icon, both centred vertically.
     */
    private class BookmarkReorderView extends LinearLayout {
        private final BookmarkItemLayout itemView;

        public BookmarkReorderView(Context context) {
            super(context);
            int defaultMargin = LayoutUtil.spToPx(context, 10);

            itemView = new BookmarkItemLayout(context);
            LinearLayout.LayoutParams lp = LayoutUtil.linear(true, false, 1);
            lp.gravity = Gravity.CENTER_VERTICAL;
            itemView.setLayoutParams(lp);
            addView(itemView);

            ReorderHandle reorderIcon = new ReorderHandle(context);
            lp = LayoutUtil.linear(false, false);
            lp.gravity = Gravity.CENTER_VERTICAL;
            reorderIcon.setLayoutParams(lp);
            reorderIcon.setImageResource(R.drawable.ic_sort_handle_black_48dp);
            // Padding is three units wide and two units tall on each side, from the 10sp unit,
            // which makes the handle view much larger than the icon.
            reorderIcon.setPadding(defaultMargin * 3, defaultMargin * 2, defaultMargin * 3, defaultMargin * 2);
            addView(reorderIcon);
        }

        public void setBookmark(Bookmark bookmark, int childCount) {
            itemView.setBookmark(bookmark, childCount);
        }
    }
}
