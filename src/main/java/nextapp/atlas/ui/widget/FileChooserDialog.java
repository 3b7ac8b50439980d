/*
 * Full-screen dialog that browses the file system, starting at external storage, and reports a
 * chosen file to a listener. Each setDirectory call builds a fresh FileAdapter from the
 * directory's readable entries and swaps in the list and path label only when the listing
 * succeeds. Row clicks go through one shared listener that reads the File tag on the row: a null
 * tag climbs to the parent, a directory descends, and a file goes to the listener before the
 * dialog closes. The listener also filters which plain files appear, so it takes effect on the
 * next directory listed.
 */
package nextapp.atlas.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import nextapp.atlas.Atlas;
import nextapp.atlas.R;

@SuppressLint("InflateParams")
public class FileChooserDialog extends Dialog {
    /**
     * Lists one directory: row 0 is the move-to-parent entry, and rows 1..n map to files[position
     * - 1].
     */
    private class FileAdapter extends BaseAdapter {
        private final File[] files;

        private FileAdapter(final File base) {
            // Unreadable entries are dropped, directories always pass, and plain files pass unless
            // a set listener rejects them.
            files = base.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    if (!pathname.canRead()) {
                        return false;
                    }
                    if (pathname.isDirectory()) {
                        return true;
                    }
                    if (onFileSelectListener == null) {
                        return true;
                    }
                    return onFileSelectListener.isFileValid(pathname);
                }
            });

            Log.d(Atlas.LOG_TAG, "Files:" + files);

            // listFiles returns null when the directory can't be listed; setDirectory then keeps
            // the current listing.
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(final File lhs, final File rhs) {
                        // Directories come before files; within each group names compare
                        // case-insensitively, with a case-sensitive tiebreak so that "A.txt" sorts
                        // before "a.txt" in a fixed order.
                        int result;
                        if (lhs.equals(rhs)) {
                            return 0;
                        }
                        boolean ldir = lhs.isDirectory();
                        boolean rdir = rhs.isDirectory();
                        if ((ldir && rdir) || (!ldir && !rdir)) {
                            result = lhs.getName().compareToIgnoreCase(rhs.getName());
                            if (result == 0) {
                                result = lhs.getName().compareTo(rhs.getName());
                            }
                        } else if (ldir) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                        return result;
                    }
                });
            }
        }

        @Override
        public int getCount() {
            // One extra row for the parent entry, so an empty directory still shows it.
            int size = files == null ? 0 : files.length;
            return size + 1;
        }

        @Override
        public Object getItem(final int position) {
            return position == 0 || files == null ? null : files[position - 1];
        }

        @Override
        public long getItemId(final int position) {
            // The parent row gets id -1.
            return position - 1;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            Item item;
            // Recycled rows are reused only when they are Item instances.
            if (convertView instanceof Item) {
                item = (Item) convertView;
            } else {
                item = new Item(getContext());
            }

            if (position == 0) {
                // A null tag marks the parent row for the click listener.
                item.setTag(null);
                item.text.setText(R.string.file_chooser_select_action_to_parent);
                item.icon.setImageResource(R.drawable.ic_carat_up_black_dim_24dp);
            } else {
                File file = (File) getItem(position);
                if (file.isDirectory()) {
                    item.icon.setImageResource(R.drawable.ic_folder_black_24dp);
                } else
                {
                    item.icon.setImageResource(R.drawable.ic_file_black_24dp);
                }

                if (files == null) {
                    item.setTag(null);
                    item.text.setText(null);
                } else {
                    item.setTag(files[position - 1]);
                    item.text.setText(files[position - 1].getName());
                }
            }

            return item;
        }

        private class Item extends LinearLayout {
            private final ImageView icon;
            private final TextView text;

            Item(final Context context) {
                super(context);

                icon = new ImageView(context);
                icon.setPadding(0, 0, dp10, 0);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.gravity = Gravity.CENTER_VERTICAL;
                icon.setLayoutParams(ll);
                addView(icon);

                text = new TextView(context);
                addView(text);

                setPadding(dp10, dp10, dp10, dp10);

                ll = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.gravity = Gravity.CENTER_VERTICAL;
                text.setLayoutParams(ll);

                // All rows share the dialog's click listener; the row's tag tells it what was
                // clicked.
                setOnClickListener(onFileClickListener);
            }
        }
    }

    public interface OnFileSelectListener {
        boolean isFileValid(File file);

        void onFileSelect(File file);
    }

    /**
     * Ten dp in pixels from the screen density, truncated.
     */
    private final int dp10 = (int) (getContext().getResources().getDisplayMetrics().density * 10f);

    /**
     * Directory currently listed; the parent row navigates up from it.
     */
    private File displayedDirectory;

    private ListView listView;

    private final View.OnClickListener onFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            File file = (File) v.getTag();
            if (file == null) {
                File parentFolder = displayedDirectory.getParentFile();
                // At the file-system root there is no parent, so the click does nothing.
                if (parentFolder != null) {
                    setDirectory(parentFolder);
                }
            } else if (file.isDirectory()) {
                setDirectory(file);
            } else {
                doFileSelect(file);
            }
        }
    };

    private OnFileSelectListener onFileSelectListener;

    private TextView pathView;

    public FileChooserDialog(final Context context) {
        super(context);
    }

    private void doFileSelect(final File file) {
        if (onFileSelectListener != null) {
            onFileSelectListener.onFileSelect(file);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        setContentView(inflater.inflate(R.layout.file_chooser, null));
        pathView = (TextView) findViewById(R.id.path);
        listView = (ListView) findViewById(R.id.list);

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancel();
            }
        });

        // setDirectory writes to pathView and listView, so it can run only after setContentView
        // and the lookups above.
        setDirectory(Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Copies the current window attributes and sets both dimensions to match the parent, so
        // the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    public void setDirectory(final File f) {
        FileAdapter adapter = new FileAdapter(f);
        // Only a listable directory replaces the shown one; otherwise the path label and list stay
        // unchanged.
        if (adapter.files != null) {
            displayedDirectory = f;
            pathView.setText(f.getAbsolutePath());
            listView.setAdapter(adapter);
        }
    }

    public void setOnFileSelectListener(final OnFileSelectListener l) {
        onFileSelectListener = l;
    }
}
