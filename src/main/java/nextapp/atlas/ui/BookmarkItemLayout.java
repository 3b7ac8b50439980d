/*
 * A list row built in code for one bookmark or folder, with an ItemIcon on the left and a title
 * line above a secondary line. setBookmark fills both lines and the icon: folders show a child
 * count, and links show the URL's host. setTopLevel fills the row for the top-level pseudo-folder.
 * folderSelectMode is read by setBookmark and setOpen, so it takes effect on the next of those
 * calls. It chooses between a fixed folder icon and expand/collapse carets, and setOpen swaps the
 * caret for folders.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.ui.widget.ItemIcon;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class BookmarkItemLayout extends LinearLayout {
    private final ItemIcon itemIcon;
    private final TextView titleView;
    private final TextView siteView;
    private Bookmark bookmark;
    private boolean open;
    private boolean folderSelectMode;

    public BookmarkItemLayout(Context context) {
        super(context);
        int sp10 = LayoutUtil.spToPx(context, 10);

        setOrientation(HORIZONTAL);
        // Default padding; BookmarkFolderSelectView replaces all four sides with its own
        // setPadding.
        setPadding(sp10 * 2, 0, sp10, sp10 / 4);

        itemIcon = new ItemIcon(context);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
        linearParams.rightMargin = sp10;
        itemIcon.setLayoutParams(linearParams);
        addView(itemIcon);

        LinearLayout contentLayout = new LinearLayout(context);
        linearParams = LayoutUtil.linear(false, false);
        // Moves the text column down by a fifth of 10sp.
        linearParams.topMargin = sp10 / 5;
        contentLayout.setLayoutParams(linearParams);
        contentLayout.setOrientation(VERTICAL);
        addView(contentLayout);

        titleView = new TextView(context);
        // The title is capped at two lines and the site line at one; both are ellipsized at the
        // end.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(Typefaces.LIGHT);
        titleView.setTextSize(16);
        contentLayout.addView(titleView);

        siteView = new TextView(context);
        siteView.setTextColor(getResources().getColor(R.color.bookmark_view_site_text));
        siteView.setMaxLines(1);
        siteView.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(siteView);
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    /**
     * The open state is stored even for links or before a bookmark is set, so setBookmark can
     * reapply it later through setOpen(open).
     */
    public void setOpen(boolean open) {
        this.open = open;
        if (bookmark == null || !bookmark.isFolder()) {
            return;
        }

        // In folder-select mode folders show a fixed folder icon; otherwise a down caret for open
        // and a right caret for closed.
        if (folderSelectMode) {
            itemIcon.setIcon(R.drawable.ic_folder_black_24dp);
        } else {
            itemIcon.setIcon(open ? R.drawable.ic_carat_down_white_24dp : R.drawable.ic_carat_right_white_24dp);
        }
    }

    public void setBookmark(Bookmark bookmark, int childItemCount) {
        this.bookmark = bookmark;
        Context context = getContext();

        String title = bookmark.getTitle();
        // Null, empty or whitespace-only titles fall back to a placeholder string.
        if (title == null || title.trim().length() == 0) {
            title = context.getString(R.string.bookmark_title_none);
        }

        titleView.setText(title);

        if (bookmark.isFolder()) {
            // childItemCount picks the plural form and is also the number shown.
            siteView.setText(getResources().getQuantityString(R.plurals.bookmark_count, childItemCount, childItemCount));
            if (folderSelectMode) {
                // Folder-select mode gives the icon a transparent colour; otherwise folders get a
                // fixed tint.
                itemIcon.setColor(Color.TRANSPARENT);
            } else {
                itemIcon.setColor(0x27000000);
            }

            // Reapplies the stored open state so the folder gets the right icon, including when a
            // recycled row is reused.
            setOpen(open);

        } else {
            Uri uri = Uri.parse(bookmark.getUrl());
            // The secondary line shows the URL's host; a URL with no host, or a blank one, shows
            // the whole URL instead.
            String domain = uri == null ? null : uri.getHost();

            if (domain == null || domain.trim().length() == 0) {
                domain = bookmark.getUrl();
            }

            siteView.setText(domain);

            // atlas:plus has no host, so it arrives here as the whole URL and gets a green '+'
            // icon. Other links get an automatic colour and the title's first letter.
            if (domain != null && "atlas:plus".equals(domain)) {
                itemIcon.setColor(getResources().getColor(R.color.md_green_400));
                itemIcon.setFirstLetter('+');
            } else {
                itemIcon.setAutoColor(true);
                itemIcon.setTextFirstLetter(title);
            }
        }
    }

    public void setFolderSelectMode(boolean folderSelectMode) {
        this.folderSelectMode = folderSelectMode;
    }

    /**
     * Sets only the two text lines; the stored bookmark and the icon are left as they were.
     */
    public void setTopLevel(int topLevelCount) {
        titleView.setText(R.string.bookmark_top_level);
        siteView.setText(getResources().getQuantityString(R.plurals.bookmark_count, topLevelCount, topLevelCount));
    }
}
