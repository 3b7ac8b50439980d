/*
 * Runs the contextual action bar for selected bookmarks: it shows an inflated selection-count view
 * and a menu of reorder, edit and delete actions, and forwards each tap to an OnActionListener.
 * onCreateActionMode stores the ActionMode, which complete and setSelectionCount then use, so
 * those two must only be called after the mode has started.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.R;

/**
 * Handle management of the ActionMode for bookmark operations.
 */
public class BookmarkActionModeCallback implements ActionMode.Callback {
    /**
     * Null until onCreateActionMode runs.
     */
    private ActionMode mode;
    private OnActionListener onActionListener;
    private final Context context;
    private final TextView selectionText;
    private final LinearLayout contentLayout;

    @SuppressLint("InflateParams")
    public BookmarkActionModeCallback(Context context) {
        super();

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, hence the lint suppression; it is attached as the mode's custom
        // view in onCreateActionMode.
        contentLayout = (LinearLayout) inflater.inflate(R.layout.selection_actionmode, null);
        selectionText = (TextView) contentLayout.findViewById(R.id.selection);
    }

    /**
     * Complete the current action.
     */
    public void complete() {
        mode.finish();
    }

    /**
     * Each action helper does nothing when no listener is set.
     */
    private void delete() {
        if (onActionListener == null) {
            return;
        }
        onActionListener.onDelete();
    }

    private void edit() {
        if (onActionListener == null) {
            return;
        }
        onActionListener.onEdit();
    }

    private void reorder() {
        if (onActionListener == null) {
            return;
        }
        onActionListener.onReorder();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reorder: {
                reorder();
                break;
            }
            case R.id.action_edit: {
                edit();
                break;
            }
            case R.id.action_delete: {
                delete();
                break;
            }
        }

        // True is returned for every item, including ids not handled above.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setCustomView(contentLayout);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.am_browser_bookmark, menu);
        this.mode = mode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Fires whenever the mode ends, whether by the user, through complete, or through a zero
        // selection count.
        if (onActionListener != null) {
            onActionListener.onDone();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False because the menu is never changed after creation.
        return false;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setSelectionCount(int selectionCount) {
        // A count of zero ends the mode, which in turn triggers onDestroyActionMode and onDone;
        // any other count, such as 3, is shown through the formatted items-selected string.
        if (selectionCount == 0) {
            mode.finish();
        } else {
            selectionText.setText(context.getString(R.string.format_items_selected, selectionCount));
        }
    }

    public interface OnActionListener {
        void onDelete();
        void onDone();
        void onEdit();
        void onReorder();
    }
}
