/*
 * A dialog that creates a new bookmark or edits an existing one, with fields for the title, the
 * URL and the folder the bookmark sits in. The constructor builds the layout, wires OK to save()
 * and starts in "new" mode with the top level as the folder. Calling setEditBookmark switches it
 * to edit mode and fills the fields from that bookmark and its parent. The folder is picked
 * through a nested BookmarkFolderSelectDialog, whose listener calls back into setFolder. On OK,
 * save() either adds a new link under the chosen folder or updates the edited bookmark, and then
 * persists the provider.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;

@SuppressLint("InflateParams")
public class BookmarkEditDialog extends AlertDialog {
    /**
     * Null means save() adds a new bookmark; non-null means save() updates this one instead.
     */
    private Bookmark editBookmark;
    /**
     * Target folder for save(); null stands for the top level, which is how setFolder labels it.
     */
    private Bookmark folder = null;
    private final EditText titleView;
    private final TextView urlPrompt;
    private final EditText urlView;
    private final TextView folderView;

    private final BookmarkProvider provider = Bookmarks.getProvider(getContext());

    protected BookmarkEditDialog(final Context context) {
        super(context);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(R.string.bookmark_edit_dialog_title_new);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });

        // A null listener means Cancel only dismisses the dialog and nothing is saved.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bookmark_edit, null);
        setView(view);
        view.clearFocus();

        titleView = (EditText) view.findViewById(R.id.bookmark_title);
        urlPrompt = (TextView) view.findViewById(R.id.bookmark_url_prompt);
        urlView = (EditText) view.findViewById(R.id.bookmark_url);
        folderView = (TextView) view.findViewById(R.id.bookmark_folder);

        Button folderSelectButton = (Button) view.findViewById(R.id.bookmark_folder_select);

        View.OnClickListener folderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkFolderSelectDialog dialog = new BookmarkFolderSelectDialog(getContext(), provider);
                // Preselects the current folder so the chooser opens on it; null matches the
                // chooser's top-level row.
                dialog.setSelectedFolder(folder);
                dialog.setOnFolderSelectListener(new BookmarkFolderSelectDialog.OnFolderSelectListener() {
                    @Override
                    public void onFolderSelect(Bookmark folder) {
                        BookmarkEditDialog.this.setFolder(folder);
                    }
                });
                dialog.show();
            }
        };

        folderView.setOnClickListener(folderClickListener);
        folderSelectButton.setOnClickListener(folderClickListener);

        // Shows the top-level label from the start, so an untouched folder field means save() adds
        // at the top level.
        setFolder(null);
    }

    /**
     * Switches to edit mode. Folders hide the URL field and its prompt because save() stores a
     * null URL for them. Without this call the dialog stays in "new" mode.
     */
    public void setEditBookmark(Bookmark bookmark) {
        editBookmark = bookmark;

        setTitle(R.string.bookmark_edit_dialog_title_edit);

        titleView.setText(bookmark.getTitle());

        if (bookmark.isFolder()) {
            urlView.setVisibility(View.GONE);
            urlPrompt.setVisibility(View.GONE);
        } else {
            urlView.setText(bookmark.getUrl());
            urlView.setVisibility(View.VISIBLE);
            urlPrompt.setVisibility(View.VISIBLE);
        }

        // The starting folder is the bookmark's parent, so saving without touching the folder
        // field passes that same parent back to updateBookmark.
        Bookmark folder = provider.getParent(bookmark);
        setFolder(folder);
    }

    public void setBookmarkTitle(String title) {
        titleView.setText(title);
    }

    public void setBookmarkUrl(String url) {
        urlView.setText(url);
    }

    private void setFolder(Bookmark folder) {
        this.folder = folder;
        folderView.setText(folder == null ? getContext().getResources().getString(R.string.bookmark_top_level) : folder.getTitle());
    }

    private void save() {
        BookmarkProvider provider = Bookmarks.getProvider(getContext());
        // String.valueOf turns the Editable into a plain String for the Bookmark.
        String title = String.valueOf(titleView.getText());
        String url = String.valueOf(urlView.getText());

        if (editBookmark == null) {
            // The first argument is false, so this dialog only ever creates links; folders are
            // created through the chooser's new-folder button.
            Bookmark bookmark = new Bookmark(false, url, title);
            provider.addBookmark(folder, bookmark);
        } else {
            // A folder's URL is cleared even if the hidden URL field holds text, so an edited
            // folder never carries a URL.
            if (editBookmark.isFolder()) {
                editBookmark.setUrl(null);
            } else {
                editBookmark.setUrl(url);
            }

            editBookmark.setTitle(title);
            provider.updateBookmark(folder, editBookmark);
        }

        // Runs after both branches, so every add or update is written out.
        provider.persist();
    }
}
