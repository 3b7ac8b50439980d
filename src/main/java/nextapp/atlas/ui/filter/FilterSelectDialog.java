/*
 * Shows a scrollable dialog with one switch row for each DefaultFilter constant, so the user can
 * choose which filter sources are active. The constructor builds the rows in enum order and stacks
 * them in a vertical layout inside a scroll view. setFilterSources sets each switch from a
 * collection of source URLs. On OK, doUpdate gathers the URLs of the switched-on rows and passes
 * them to the listener. Selection state lives only in the switches, so the caller should set the
 * sources before showing the dialog to reflect the current choice.
 */
package nextapp.atlas.ui.filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.maui.ui.LayoutUtil;

public class FilterSelectDialog extends AlertDialog {
    private OnUpdateListener onUpdateListener;
    /**
     * Ten scaled pixels converted to pixels; rows use it for margins and padding.
     */
    private final int sp10;
    /**
     * Rows in enum order. The content layout and doUpdate both walk this list, so the order of the
     * reported sources matches the display order.
     */
    private final List<FilterItem> filterItemList;

    public FilterSelectDialog(Context context) {
        super(context);

        setTitle(R.string.filter_select_dialog_title);

        sp10 = LayoutUtil.spToPx(context, 10);

        filterItemList = new ArrayList<FilterItem>();

        ScrollView scrollView = new ScrollView(context);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        // Rows are created here but added to the layout only after the buttons are set up.
        for (DefaultFilter defaultFilter : DefaultFilter.values()) {
            filterItemList.add(new DefaultFilterItem(defaultFilter));
        }

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doUpdate();
            }
        });
        // A null listener means Cancel just closes the dialog, and onUpdateListener is never
        // called.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);

        for (FilterItem filterItem : filterItemList) {
            contentLayout.addView(filterItem);
        }

        setView(scrollView);
    }

    /**
     * Does nothing when no listener is set. When every switch is off, the listener still gets
     * called, with an empty collection.
     */
    private void doUpdate() {
        if (onUpdateListener != null) {
            Collection<String> sources = new ArrayList<String>();
            for (FilterItem filterItem : filterItemList) {
                if (filterItem.isActive()) sources.add(filterItem.getUrl());
            }

            onUpdateListener.onUpdate(sources);
        }
    }

    /**
     * Every row is written, so a row whose URL is not in the collection is switched off.
     * filterSources must not be null, because contains is called on it.
     */
    public void setFilterSources(Collection<String> filterSources) {
        for (FilterItem filterItem : filterItemList) {
            filterItem.setActive(filterSources.contains(filterItem.getUrl()));
        }
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    /**
     * Base row view. The dialog reaches rows only through these three methods, so a new kind of
     * row needs only to implement them. Rows take their context from the enclosing dialog.
     */
    private abstract class FilterItem extends LinearLayout {
        FilterItem() {
            super(FilterSelectDialog.this.getContext());
        }

        abstract String getUrl();

        abstract void setActive(boolean active);

        abstract boolean isActive();
    }

    public interface OnUpdateListener {
        void onUpdate(Collection<String> sources);
    }

    /**
     * Row with a bold title and a switch in a tinted bar, and a description below. The URL is
     * resolved from the enum's string resource once, at construction.
     */
    private class DefaultFilterItem extends FilterItem {
        private final String url;
        private final TextView titleView;
        private final Switch activeSwitch;
        private final TextView descriptionView;

        private DefaultFilterItem(DefaultFilter defaultFilter) {
            Context context = getContext();

            this.url = context.getString(defaultFilter.urlId);

            setOrientation(LinearLayout.VERTICAL);

            LinearLayout titleLayout = new LinearLayout(context);
            titleLayout.setBackgroundColor(0x7f33b5e5);
            addView(titleLayout);

            titleView = new TextView(context);
            LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false, 1);
            linearParams.leftMargin = linearParams.rightMargin = sp10;
            linearParams.gravity = Gravity.CENTER_VERTICAL;
            titleView.setLayoutParams(linearParams);
            titleView.setTypeface(null, Typeface.BOLD);
            titleLayout.addView(titleView);

            activeSwitch = new Switch(context);
            linearParams = LayoutUtil.linear(false, false);
            linearParams.gravity = Gravity.CENTER_VERTICAL;
            activeSwitch.setLayoutParams(linearParams);
            titleLayout.addView(activeSwitch);

            descriptionView = new TextView(context);
            // Padding is sp10 on the sides, half above and three times below. For example, sp10 =
            // 30 gives 30, 15, 30 and 90, which leaves space before the next row.
            descriptionView.setPadding(sp10, sp10 / 2, sp10, sp10 * 3);
            addView(descriptionView);

            titleView.setText(defaultFilter.titleId);
            descriptionView.setText(defaultFilter.descriptionId);
        }

        @Override
        String getUrl() {
            return url;
        }

        @Override
        void setActive(boolean active) {
            activeSwitch.setChecked(active);
        }

        @Override
        boolean isActive() {
            return activeSwitch.isChecked();
        }
    }
}
