/*
 * Runs the contextual action bar used while list items are selected. The constructor inflates a
 * custom view that shows the selection count, and onCreateActionMode installs that view and the
 * delete menu. Menu clicks and the end of the mode are passed to an OnActionListener. The
 * ActionMode is stored only in onCreateActionMode, so complete() and setSelectionCount() must be
 * called only after the mode has been started.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.R;

public class SiteManagerActionModeCallback implements ActionMode.Callback {
    private final Context context;
    private final LinearLayout contentLayout;
    private final TextView selectionText;
    private ActionMode mode;
    private OnActionListener onActionListener;

    public SiteManagerActionModeCallback(Context context) {
        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent because the action mode attaches it through setCustomView.
        contentLayout = (LinearLayout) layoutInflater.inflate(R.layout.selection_actionmode, null);
        selectionText = (TextView) contentLayout.findViewById(R.id.selection);
    }

    public void complete() {
        // Finishing the mode makes the framework call onDestroyActionMode, which reports onDone to
        // the listener.
        mode.finish();
    }

    private void delete() {
        if (onActionListener != null) {
            onActionListener.onDelete();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                delete();
                break;
            }
        }
        // Returns true for every item id, so any menu click counts as handled, even one with no
        // case.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setCustomView(contentLayout);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.site_manager_context, menu);
        // Kept so that complete() and setSelectionCount() can end the mode later.
        this.mode = mode;

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (onActionListener != null) {
            onActionListener.onDone();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu is unchanged, so it stays as inflated in
        // onCreateActionMode.
        return false;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setSelectionCount(int selectionCount) {
        // A count of zero ends the whole mode instead of showing an empty selection, and
        // onDestroyActionMode then fires onDone.
        if (selectionCount == 0) {
            mode.finish();
        } else {
            selectionText.setText(context.getString(R.string.format_items_selected, selectionCount));
        }
    }

    public interface OnActionListener {
        void onDelete();

        void onDone();
    }
}
