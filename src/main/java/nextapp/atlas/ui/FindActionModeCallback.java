/*
 * Runs in-page search for a WebView from an action mode whose custom view holds a search field and
 * a match label. Every edit to the field calls findAll. When the field is empty it clears the
 * highlights and hides the label. Above API level 16 it uses findAllAsync with a FindListener, and
 * otherwise the blocking findAll. Both paths store matchCount, the async one also stores
 * matchIndex, and both refresh the label through updateMatchCount. The menu items step forward or
 * back through matches. Nothing is searched until setWebView has supplied a view, and ending the
 * mode clears the highlights.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.R;

/**
 * The constructor inflates the layout with a null parent, which this lint check flags;
 * setCustomView attaches the view later, in onCreateActionMode.
 */
@SuppressLint({"InflateParams"})
public class FindActionModeCallback implements ActionMode.Callback {
    private final Context context;
    private final LinearLayout contentLayout;
    private int matchCount;
    // -1 means no active match is known. It stays -1 on the blocking path, where updateMatchCount
    // shows a plain count instead of "n of m".
    private int matchIndex = -1;
    private final InputMethodManager imm;
    private final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            findAll();
        }
    };
    private final TextView resultText;
    private final EditText searchField;
    private WebView webView;

    public FindActionModeCallback(Context context) {
        this.context = context;
        this.imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.am_browser_find, null);
        this.searchField = (EditText) this.contentLayout.findViewById(R.id.edit);
        this.searchField.addTextChangedListener(this.textWatcher);
        this.resultText = (TextView) this.contentLayout.findViewById(R.id.matches);
        // The result text stays hidden until the first non-empty search.
        this.resultText.setVisibility(View.GONE);
    }

    private void findAll() {
        if (this.webView != null) {
            CharSequence chars = this.searchField.getText();
            if (chars.length() == 0) {
                this.matchCount = 0;
                this.webView.clearMatches();
                this.resultText.setVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT > 16) {
                executeFindAsync(String.valueOf(chars));
            } else {
                executeFind(String.valueOf(chars));
            }
        }
    }

    private void executeFind(String targetString) {
        // The blocking call returns the match count directly, and no active ordinal is reported,
        // so matchIndex keeps its value.
        this.matchCount = this.webView.findAll(targetString);
        if (this.matchCount == 0) {
            this.resultText.setText(R.string.find_result_no_matches);
        } else {
            updateMatchCount();
        }
        this.resultText.setVisibility(View.VISIBLE);
    }

    @TargetApi(16)
    private void executeFindAsync(String targetString) {
        // A new listener is set for each search. It may fire several times while counting, and
        // each call overwrites matchIndex and matchCount before relabelling.
        this.webView.setFindListener(new WebView.FindListener() {
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                matchIndex = activeMatchOrdinal;
                matchCount = numberOfMatches;
                if (matchCount == 0) {
                    resultText.setText(R.string.find_result_no_matches);
                } else {
                    updateMatchCount();
                }
                resultText.setVisibility(View.VISIBLE);
            }
        });
        this.webView.findAllAsync(targetString);
    }

    private void findNext(boolean forward) {
        if (this.imm != null) {
            this.imm.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        }
        // Stepping does nothing when there is no WebView or the last count was 0, which includes
        // the state before any search.
        if (this.webView != null && this.matchCount != 0) {
            this.webView.findNext(forward);
            updateMatchCount();
        }
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_find_next:
                findNext(true);
                break;
            case R.id.action_find_previous:
                findNext(false);
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setCustomView(this.contentLayout);
        mode.getMenuInflater().inflate(R.menu.am_browser_find, menu);
        this.searchField.requestFocus();
        // SHOW_FORCED opens the keyboard for the field focused just above.
        this.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        if (this.webView != null) {
            this.webView.clearMatches();
        }
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu built in onCreateActionMode is never changed.
        return false;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    private void updateMatchCount() {
        if (this.matchIndex < 0) {
            // Example: with matchIndex -1 and 3 matches, the plural form for 3 is used. With
            // ordinal 0 of 3, the label gets 1 and 3, which turns the 0-based ordinal into a
            // 1-based one.
            this.resultText.setText(this.context.getResources().getQuantityString(R.plurals.find_result_matches, this.matchCount, this.matchCount));
            return;
        }
        this.resultText.setText(this.context.getString(R.string.find_result_match_index, this.matchIndex + 1, this.matchCount));
    }
}
