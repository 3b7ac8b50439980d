/*
 * A screen that imports bookmarks from an HTML file into the user's bookmarks. Choosing a .html or
 * .htm file parses it on a background thread into a BookmarkCollection, which is shown as a
 * preview in a BookmarkView. A target folder is chosen through BookmarkFolderSelectDialog. The
 * floating button then copies the collection's tree into the provider on another thread, persists
 * it, shows the counts in a toast and finishes. Importing needs a parsed collection, and the
 * activity finishes if write-storage permission is refused.
 */
package nextapp.atlas.ui;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkCollection;
import nextapp.atlas.bookmark.BookmarkCollectionProvider;
import nextapp.atlas.bookmark.BookmarkImport;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.atlas.ui.util.PermissionRequest;
import nextapp.atlas.ui.widget.FileChooserDialog;

public class BookmarkImportActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Created on the main thread in onCreate, so Runnables posted to it run on the UI thread.
     */
    private Handler uiHandler;
    private Locale locale;
    private BookmarkProvider provider;
    /**
     * Null until a file has parsed; doImport() and doApply() do nothing useful without it.
     */
    private BookmarkCollection bookmarkCollection;
    private TextView folderText;
    /**
     * Target folder for the copy; null means the top level.
     */
    private Bookmark folder;
    /**
     * Set when a copy starts and never cleared, so pressing the button again does nothing; the
     * activity finishes when the copy ends.
     */
    private boolean applying = false;
    /**
     * Both counters are raised on the copy thread and read in the posted Runnable for the result
     * toast.
     */
    private int foldersApplied = 0;
    private int bookmarksApplied = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();
        locale = getResources().getConfiguration().locale;

        provider = Bookmarks.getProvider(this);

        setContentView(R.layout.activity_bookmark_import);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doImport();
            }
        });

        setupActionBar();

        folderText = findViewById(R.id.bookmark_folder_text);
        View bookmarkFolderContainer = findViewById(R.id.container_place_in_folder);

        View.OnClickListener folderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkFolderSelectDialog dialog = new BookmarkFolderSelectDialog(BookmarkImportActivity.this, provider);
                dialog.setOnFolderSelectListener(new BookmarkFolderSelectDialog.OnFolderSelectListener() {
                    @Override
                    public void onFolderSelect(Bookmark folder) {
                        setFolder(folder);
                    }
                });
                dialog.show();
            }
        };

        folderText.setOnClickListener(folderClickListener);
        bookmarkFolderContainer.setOnClickListener(folderClickListener);


        View bookmarkFile = findViewById(R.id.container_import_file);
        bookmarkFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileChooserDialog dialog = new FileChooserDialog(BookmarkImportActivity.this);
                dialog.setTitle(R.string.bookmark_import_file_select_dialog_title);
                dialog.setOnFileSelectListener(new FileChooserDialog.OnFileSelectListener() {
                    @Override
                    public void onFileSelect(File file) {
                        doImport(file);
                    }

                    @Override
                    public boolean isFileValid(File file) {
                        // Lower-cased with the screen's locale and trimmed, so a name such as
                        // Bookmarks.HTML still passes the extension test.
                        String fileName = file.getName()
                                .toLowerCase(locale)
                                .trim();

                        return fileName.endsWith(".html") || fileName.endsWith(".htm");
                    }
                });

                dialog.show();
            }
        });

        BookmarkView bookmarkView = findViewById(R.id.bookmark_view);
        bookmarkView.setHeaderVisible(false);

        // Starts with the top-level label, matching the null folder.
        setFolder(null);
        // Asks for write-storage permission up front; a refusal finishes the activity in
        // onRequestPermissionsResult.
        PermissionRequest.doPermissionCheck(this,
                REQUEST_WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (!PermissionRequest.isGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    finish();
                }
        }
    }

    /**
     * synchronized together with the applying flag ensures that at most one copy thread is
     * started.
     */
    private synchronized void doApply() {
        if (bookmarkCollection == null || applying) {
            return;
        }

        applying = true;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The walk starts from the collection's top level. Its entries go straight into
                // the chosen folder, or the top level when that is null.
                storeFolder(folder, Bookmark.ROOT_ID);
                // Persisted once, after the whole tree has been added.
                provider.persist();

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The format arguments are given in the order links first, folders second.
                        String text = getString(R.string.bookmark_import_toast_result,
                                bookmarksApplied, foldersApplied);

                        Toast.makeText(BookmarkImportActivity.this, text, Toast.LENGTH_SHORT).show();

                        finish();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Recursive copy: each entry of collection folder folderId is copied and added under
     * storedFolder. A folder recurses with its copy as the new parent and the original's id as the
     * collection key. Example: a collection top level holding folder X with two links gives
     * foldersApplied 1 and bookmarksApplied 2.
     */
    private void storeFolder(Bookmark storedFolder, long folderId) {
        List<Bookmark> bookmarkList = bookmarkCollection.list(folderId);
        for (Bookmark bookmark : bookmarkList) {
            // A copy is added, not the collection's own entry.
            Bookmark storedBookmark = new Bookmark(bookmark);
            // The result of addBookmark is not checked, so the counters rise for every entry.
            provider.addBookmark(storedFolder, storedBookmark);

            if (storedBookmark.isFolder()) {
                foldersApplied++;
                storeFolder(storedBookmark, bookmark.getId());
            } else {
                bookmarksApplied++;
            }
        }
    }

    private void doImport(final File file) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Parsing runs off the UI thread, and the result, which may be null, is handed
                // back on the UI thread.
                final BookmarkCollection collection = BookmarkImport.doImport(BookmarkImportActivity.this, file);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doImportComplete(file, collection);
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * A null collection also overwrites the field, so a failed parse disables importing until
     * another file parses.
     */
    private void doImportComplete(File file, BookmarkCollection bookmarkCollection) {
        this.bookmarkCollection = bookmarkCollection;
        BookmarkView bookmarkView = (BookmarkView) findViewById(R.id.bookmark_view);
        TextView text = (TextView) findViewById(R.id.import_file_text);

        // On failure only the file name is cleared; the preview keeps whatever provider it had.
        if (file == null || bookmarkCollection == null) {
            text.setText(null);
        } else {
            text.setText(file.getName());

            BookmarkCollectionProvider provider = new BookmarkCollectionProvider(this, bookmarkCollection);
            bookmarkView.setProvider(provider);
        }
    }

    private void setFolder(Bookmark folder) {
        this.folder = folder;
        folderText.setText(folder == null ? getResources().getString(R.string.bookmark_top_level) : folder.getTitle());
    }

    /**
     * Handler for the floating button: shows a toast when no file has been parsed, otherwise
     * starts the copy.
     */
    private void doImport() {
        if (bookmarkCollection == null) {
            Toast.makeText(this, R.string.bookmark_import_error_no_file, Toast.LENGTH_SHORT).show();
        } else {
            doApply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // The action bar's up arrow simply closes the screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }
}
