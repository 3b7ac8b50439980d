/*
 * A dialog that wraps a BookmarkFolderSelectView so the user can pick a bookmark folder, and
 * reports the choice through OnFolderSelectListener. OK reports the checked folder, and Cancel
 * reports nothing. The neutral button opens a second dialog that names a new folder under the
 * checked one. A successful creation checks the new folder, reports it and persists the provider.
 * Callers set the listener and, optionally, the starting folder before show().
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;

@SuppressLint("InflateParams")
public class BookmarkFolderSelectDialog extends AlertDialog {
    private final BookmarkFolderSelectView folderSelect;
    /**
     * Optional; both report paths test it for null, so without a listener a selection has no
     * effect outside the dialog.
     */
    private OnFolderSelectListener onFolderSelectListener;

    protected BookmarkFolderSelectDialog(final Context context, BookmarkProvider provider) {
        super(context);

        folderSelect = new BookmarkFolderSelectView(context, provider);
        setView(folderSelect);

        setTitle(R.string.bookmark_edit_dialog_folder_chooser_title);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getSelectedFolder gives null both for the top-level row and when nothing is
                // checked, so the listener receives null for either case.
                final Bookmark folder = folderSelect.getSelectedFolder();
                if (onFolderSelectListener != null) {
                    onFolderSelectListener.onFolderSelect(folder);
                }
            }
        });

        setButton(BUTTON_NEUTRAL, context.getString(R.string.bookmark_edit_dialog_new_folder_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked folder becomes the parent of the new folder; null, as for the top
                // level, is passed on unchanged.
                Bookmark folder = folderSelect.getSelectedFolder();
                openNewFolderDialog(folder);
            }
        });

        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Builds a folder bookmark (true, no URL) named folderName. Only when addBookmark returns true
     * is it checked, reported and persisted; on false nothing else happens. The name is not
     * checked, so an empty name is passed through.
     */
    private void doNewFolder(Bookmark parentFolder, String folderName) {
        BookmarkProvider provider = Bookmarks.getProvider(getContext());
        Bookmark bookmark = new Bookmark(true, null, folderName);
        if (provider.addBookmark(parentFolder, bookmark)) {
            folderSelect.setSelectedFolder(bookmark);
            if (onFolderSelectListener != null) {
                // Reported at once, without waiting for this dialog's OK button.
                onFolderSelectListener.onFolderSelect(bookmark);
            }

            provider.persist();
        }
    }

    private void openNewFolderDialog(final Bookmark parentFolder) {
        // Inflated with a null root because the builder's setView supplies the parent, which is
        // why InflateParams is suppressed on the class.
        View content = getLayoutInflater().inflate(R.layout.dialog_bookmark_new_folder, null);
        final EditText folderName = (EditText) content.findViewById(R.id.folder_name);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.bookmark_edit_dialog_new_folder_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read inside the click, so the name is whatever the field
                        // holds when OK is pressed.
                        String name = String.valueOf(folderName.getText());
                        doNewFolder(parentFolder, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.show();
    }

    public void setSelectedFolder(Bookmark selectedFolder) {
        folderSelect.setSelectedFolder(selectedFolder);
    }

    public void setOnFolderSelectListener(OnFolderSelectListener onFolderSelectListener) {
        this.onFolderSelectListener = onFolderSelectListener;
    }

    public interface OnFolderSelectListener {
        void onFolderSelect(Bookmark folder);
    }
}
