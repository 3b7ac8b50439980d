/*
 * Drives a support-library action mode that shows a window of WebView back/forward history in a
 * spinner, with back and forward menu buttons, and reports choices to an OnActionListener.
 * setHistory fills the spinner from a WebBackForwardList, newest entry first with a final view-all
 * entry, and records which position is the current page. Spinner picks become relative jumps or an
 * open-history request, while the buttons step one entry and move the spinner to match.
 * spinnerSelectionIndex is shared by both paths so that selections made by code are not reported
 * twice.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.R;

public class HistoryActionModeCallback implements ActionMode.Callback {
    private final Context context;
    private final LinearLayout contentLayout;
    private final Resources res;
    private final Spinner spinner;
    
    private OnActionListener onActionListener;

    /**
     * Items in spinner order: the highest history index at position 0 down to the lowest, then the
     * view-all entry last; null until setHistory has run with a non-empty list.
     */
    private List<HistoryItem> spinnerItems;
    /**
     * Spinner position of the current page, written before every setSelection made by code so that
     * the resulting onItemSelected callback matches it and returns early.
     */
    private int spinnerSelectionIndex;
    
    /**
     * Set when a button step runs past either end of the spinner window; after that, move only
     * reports steps and leaves the spinner alone.
     */
    private boolean selectionInvalid = false; 
    
    public HistoryActionModeCallback(Context context) {
        super();
        this.context = context;
        res = context.getResources();
        
        contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.am_browser_history, null);
        spinner = (Spinner) contentLayout.findViewById(R.id.history_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Catches both a repeat pick of the same entry and the echo of setSelection calls
                // from move and setHistory, which update the index first.
                if(spinnerSelectionIndex == position) {
                    // Already at this position; nothing to navigate.
                    return;
                }
                
                spinnerSelectionIndex = position;
                // With no listener or no history loaded, the new position is still recorded but
                // nothing is reported.
                if(onActionListener == null || spinnerItems == null || position >= spinnerItems.size()) {
                    return;
                }
                
                if(position == spinnerItems.size() - 1) {
                    // We are opening view all history.
                    onActionListener.onOpenHistory();
                    return;
                }
                
                // We clicked a history position item.
                HistoryItem item = spinnerItems.get(position);
                // delta is history index minus current index, so negative values go back; with the
                // window 3 to 12 and current 8, position 9 holds index 3 and delta -5.
                onActionListener.onNavigate(item.delta);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing.
            }
        });
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setCustomView(contentLayout);
        MenuInflater mi = actionMode.getMenuInflater();
        mi.inflate(R.menu.am_browser_history, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, final MenuItem menuItem) {
        switch(menuItem.getItemId()) {
        case R.id.action_back:
            move(true);
            break;
            
        case R.id.action_forward:
            move(false);
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs whenever the mode finishes, so the listener hears every dismissal.
        if(onActionListener != null) {
            onActionListener.onDismiss();
        }
    }
    
    /**
     * Handles the back and forward buttons: shifts the spinner selection one entry in the matching
     * direction, then reports a single step through onNavigate(boolean).
     */
    private void move(boolean back) {
        if(onActionListener != null) {
            if(!selectionInvalid) {
                // Adjust the spinner selection index.
                if(back) {
                    // Back moves down the list toward older entries; size - 2 is the oldest real
                    // entry because view-all sits at size - 1, so with 11 items a back step from
                    // position 9 marks the selection invalid.
                    if(spinnerSelectionIndex < spinnerItems.size() - 2) {
                        spinnerSelectionIndex += 1;
                    } else {
                        spinnerSelectionIndex = -1;
                        selectionInvalid = true;
                    }
                } else {
                    if(spinnerSelectionIndex > 0) {
                        spinnerSelectionIndex -= 1;
                    } else {
                        spinnerSelectionIndex = -1;
                        selectionInvalid = true;
                    }
                }
                
                // Update the spinner.
                spinner.setSelection(spinnerSelectionIndex);
            }
            
            // The step is reported even when the spinner can no longer follow it.
            onActionListener.onNavigate(back);
        }
    }
    

    /**
     * Builds a window of up to ten entries around the current page with at most five older ones,
     * giving unused older slots to newer ones; a null or empty list leaves everything unchanged.
     */
    public void setHistory(WebBackForwardList webBackForwardList) {
        if(webBackForwardList == null) {
            return;
        }
        int size = webBackForwardList.getSize();
        if(size == 0) {
            return;
        }
        int currentIndex = webBackForwardList.getCurrentIndex();
        
        int historyMin = Math.max(0, currentIndex - 5);
        // Example: size 20 and current 8 give historyMin 3 and historyMax min(20, 8 + 5) = 13, so
        // indices 3 to 12 are shown; with current 2, historyMin is 0 and historyMax is 10.
        int historyMax = Math.min(size, currentIndex + (10 - (currentIndex - historyMin)));
        int itemCapacity = historyMax - historyMin + 1;
        List<HistoryItem> items = new ArrayList<>(itemCapacity);

        for(int i = historyMin; i < historyMax; i++) {
            WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);
            int delta = i - currentIndex;
            String title = webHistoryItem.getTitle();
            if(title == null || title.trim().length() == 0) {
                title = webHistoryItem.getUrl();
            }
            HistoryItem item = new HistoryItem(title, delta);
            // Inserting at the front reverses the order, putting the newest entry at the top.
            items.add(0, item);
        }
        // Integer.MAX_VALUE marks the view-all entry; onItemSelected recognises it by its last
        // position, not by this delta.
        items.add(new HistoryItem(context.getString(R.string.history_actionmode_action_view_all), Integer.MAX_VALUE));
        
        spinnerItems = Collections.unmodifiableList(items);
        spinner.setAdapter(new SpinnerAdapter(context, android.R.layout.simple_spinner_dropdown_item, items));
        // Position of the current page in the reversed list: with the window 3 to 12 and current
        // 8, index 8 sits at 13 - 8 - 1 = 4.
        spinnerSelectionIndex = historyMax - currentIndex - 1;
        spinner.setSelection(spinnerSelectionIndex);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private class SpinnerAdapter extends ArrayAdapter<HistoryItem> {
        public SpinnerAdapter(Context context, int resource, List<HistoryItem> items) {
            super(context, resource, items);
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The current page (delta 0) gets an amber background; the others are reset to
            // transparent because drop-down views are reused.
            TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
            HistoryItem item = getItem(position);
            if(item.delta == 0) {
                textView.setBackgroundColor(res.getColor(R.color.md_amber_200));
            } else {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
            return textView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the collapsed spinner view gets the action-mode text colour.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTextColor(res.getColor(R.color.action_mode_foreground));
            return textView;
        }
    }
    
    /**
     * ArrayAdapter shows each item's toString, so the title is the visible text.
     */
    private class HistoryItem {
        private final int delta;
        private final String title;
        
        private HistoryItem(String title, int delta) {
            this.title = title;
            this.delta = delta;
        }
        @Override
        public String toString() {
            return title;
        }
    }
    
    
    /**
     * onNavigate(boolean) reports one button step, onNavigate(int) a jump by the given offset from
     * the current page, onOpenHistory the view-all entry, and onDismiss the end of the mode.
     */
    public interface OnActionListener {
        void onNavigate(boolean back);
        
        void onNavigate(int delta);
        
        void onOpenHistory();
        
        void onDismiss();
    }
}
