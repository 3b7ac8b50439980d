/*
 * Supplies the location bar shown in an action mode: a custom view holding an autocomplete URL
 * field whose submitted text goes to an OnActionListener. The constructor wires three paths into
 * the field: picking a completion, pressing Go or Enter, and a copy/paste context menu. The first
 * two end in doLocationEntered. When the action mode is destroyed, the field's text, cursor and
 * URL are saved in a static EditState shared by every instance. A later setCurrentUrl restores
 * that edit if it is recent and made for the same URL; otherwise it shows the URL fully selected.
 * Without a listener, entered locations and dismissals are silently dropped.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.Atlas;
import nextapp.atlas.R;

@SuppressLint("InflateParams")
public class LocationActionModeCallback implements ActionMode.Callback {

    /**
     * Static, so an edit left by one instance can be restored into another. It is replaced each
     * time an action mode is destroyed and is never cleared here.
     */
    private static EditState lastEditState;
    private final InputMethodManager imm;
    private final LinearLayout contentLayout;
    private final AutoCompleteTextView locationField;
    private final LocationCompletionAdapter locationCompletionAdapter;
    /**
     * The URL last passed to setCurrentUrl. It is saved with the edit state so that a restore only
     * happens when the same URL comes back.
     */
    private String currentUrl;
    private OnActionListener onActionListener;

    @SuppressLint("InflateParams")
    public LocationActionModeCallback(final Context context) {
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.am_browser_location, null);
        locationField = (AutoCompleteTextView) contentLayout.findViewById(R.id.location);
        // Completions are requested once at least two characters are typed.
        locationField.setThreshold(2);
        locationCompletionAdapter = new LocationCompletionAdapter(context);
        locationField.setAdapter(locationCompletionAdapter);

        // Picking a completion replaces the field text with the item's url and submits at once.
        // For a search suggestion that url is the query itself, or the query with a leading slash
        // in SLASH mode.
        locationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationCompletionAdapter.Item item = (LocationCompletionAdapter.Item) locationCompletionAdapter.getItem(position);
                locationField.setText(item.url);
                doLocationEntered();
            }
        });
        locationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // Since && binds tighter than ||, e is null-checked only for the hardware Enter
                // case. Returning true consumes every editor action, including ones that are
                // neither Go nor Enter.
                if (actionId == EditorInfo.IME_ACTION_GO || e != null && e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    doLocationEntered();
                }
                return true;
            }
        });

        // The menu is inflated anew on each long-press, so the copy and paste listeners are
        // attached every time it opens.
        locationField.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(R.menu.location_context, menu);
                MenuItem copyItem = menu.findItem(R.id.location_context_action_copy);
                copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String label = context.getString(R.string.browser_clipboard_label_location);
                        String content = String.valueOf(locationField.getText());
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText(label, content));
                        return true;
                    }
                });

                MenuItem pasteItem = menu.findItem(R.id.location_context_action_paste);
                pasteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = cm.getPrimaryClip();
                        // Paste uses only the first clip item, and only when it has text; an empty
                        // or non-text clip leaves the field as it was.
                        if (clip != null && clip.getItemCount() > 0) {
                            ClipData.Item clipItem = clip.getItemAt(0);
                            CharSequence content = clipItem.getText();
                            if (content != null) {
                                locationField.setText(content);
                            }
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Empties the field and keeps focus in it so typing can start again at once.
     */
    private void doLocationClear() {
        locationField.setText(null);
        locationField.requestFocus();
    }

    /**
     * Closes the dropdown before validating, so even a rejected submit hides it. Blank input such
     * as "   " trims to empty and is not reported.
     */
    private void doLocationEntered() {
        String url = String.valueOf(locationField.getText());

        locationField.dismissDropDown();

        if (url == null || url.trim().length() == 0) {
            return;
        }
        if (onActionListener != null) {
            onActionListener.onLocationEntered(url);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // Only the delete item is handled, but every item is reported as handled.
        switch (menuItem.getItemId()) {
            case R.id.action_delete:
                doLocationClear();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setCustomView(contentLayout);
        mode.getMenuInflater().inflate(R.menu.am_browser_location, menu);

        // Focusing the field and forcing the soft keyboard lets the user type as soon as the bar
        // appears.
        locationField.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Snapshots the field before the listener hears of the dismissal, so the next
        // setCurrentUrl can offer the unfinished edit back.
        lastEditState = new EditState(this);
        if (onActionListener != null) {
            onActionListener.onDismiss();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode the menu was not changed.
        return false;
    }

    /**
     * Example: after editing "a.com" to "a.com/x" and dismissing, setCurrentUrl("a.com") within
     * the retain time restores "a.com/x" with its cursor. setCurrentUrl("b.com") shows "b.com"
     * fully selected instead.
     */
    public void setCurrentUrl(final String url) {
        currentUrl = url;
        boolean usingEditedUrl = false;
        if (lastEditState != null) {
            usingEditedUrl = lastEditState.apply(currentUrl, this);
        }
        if (!usingEditedUrl) {
            locationField.setText(url);
            locationField.selectAll();
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setPrivateBrowser(boolean privateBrowser) {
        locationCompletionAdapter.setPrivateBrowser(privateBrowser);
    }

    public interface OnActionListener {
        void onDismiss();

        void onLocationEntered(String url);
    }

    /**
     * Immutable snapshot of one location edit, plus the time and URL it was made for.
     */
    private static class EditState {
        private final long saveTime;
        private final String savedTextState;
        private final int cursorPosition;
        private final String currentUrl;

        public EditState(LocationActionModeCallback callback) {
            this.saveTime = System.currentTimeMillis();
            CharSequence text = callback.locationField.getText();
            this.savedTextState = text == null ? null : String.valueOf(text);
            // Only the selection end is kept, so a selected range comes back as a plain cursor at
            // its end.
            this.cursorPosition = callback.locationField.getSelectionEnd();
            this.currentUrl = callback.currentUrl;
        }

        public boolean apply(String currentUrl, LocationActionModeCallback callback) {

            long time = System.currentTimeMillis();
            // Edits older than Atlas.TIME_RETAIN_URL_EDIT milliseconds are ignored.
            if (time - saveTime > Atlas.TIME_RETAIN_URL_EDIT) {
                return false;
            }

            // In order to apply the edit state, the new current URL
            // must be the same as the old URL.
            if (this.currentUrl == null || !this.currentUrl.equals(currentUrl)) {
                return false;
            }
            // Returning true tells setCurrentUrl that the field already holds the restored edit
            // and must not be overwritten.
            callback.locationField.setText(savedTextState);
            callback.locationField.setSelection(cursorPosition);
            return true;
        }
    }
}
