/*
 * Builds a vertical layout whose clickable label row shows or hides one content view beneath it.
 * Child 0 is always the label, and setContentView keeps at most one other child, at index 1.
 * setExpanded toggles that child's visibility and swaps the label's arrow between right-pointing
 * and down-pointing. Clicking the label flips the current state, and content starts collapsed.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class ExpandView extends LinearLayout {
    private final TextView label;
    private final int sp10;
    /**
     * Starts false, which matches the right-pointing arrow set in the constructor, so content
     * added before any click is hidden.
     */
    private boolean expanded = false;

    public ExpandView(Context context) {
        super(context);
        this.sp10 = LayoutUtil.spToPx(context, 10);
        setOrientation(VERTICAL);
        this.label = new TextView(context);
        this.label.setGravity(Gravity.CENTER_VERTICAL);
        this.label.setTypeface(Typefaces.LIGHT);
        this.label.setTextSize(20f);
        this.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_carat_right_black_dim_24dp, 0, 0, 0);
        this.label.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        addView(this.label);
    }

    public void setContentView(View view) {
        // Drops any previous content so that index 1 is the only slot setExpanded has to touch.
        while (getChildCount() > 1) {
            removeViewAt(1);
        }
        view.setLayoutParams(LayoutUtil.linearWithTopMargin(true, this.sp10));
        // Follows the current state, so content set while expanded appears at once.
        view.setVisibility(this.expanded ? VISIBLE : GONE);
        addView(view);
    }

    public void setExpanded(boolean expanded) {
        // An unchanged state does nothing, so repeated calls don't reset the icon.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            this.label.setCompoundDrawablesWithIntrinsicBounds(expanded ? R.drawable.ic_carat_down_black_dim_24dp : R.drawable.ic_carat_right_black_dim_24dp, 0, 0, 0);
            if (getChildCount() > 1) {
                getChildAt(1).setVisibility(expanded ? VISIBLE : GONE);
            }
        }
    }

    public void setLabelText(CharSequence text) {
        this.label.setText(text);
    }

    public void setLabelText(int labelResourceId) {
        // A resource id of 0 means no label: it clears the text instead of looking up a string.
        setLabelText(labelResourceId == 0 ? null : getResources().getString(labelResourceId));
    }
}
