package nextapp.maui.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * Provides a very simple TableLayout with labeled informational display fields.
 */
public class InfoTable extends TableLayout {

    private int headerBackgroundColor;
    private Drawable headerBackground;
    private Drawable headerLeadBackground;

    private int itemOddBackgroundColor;
    private int itemEvenBackgroundColor;

    private int subheaderBackgroundColor;
    private Drawable subheaderBackground;
    private Drawable subheaderLeadBackground;

    /**
     * A weight of 0 means no weighting, and widths come from the stretchable columns.
     */
    private int labelColumnWeight = 0;
    private int contentColumnWeight = 0;
    private int solidTextColor = Color.WHITE;
    
    // default to compatibility with dark color stylings
    private boolean backgroundLight = false;
    
    /**
     * These are converted to pixels once. Later changes affect only rows added afterwards.
     */
    private int headerPaddingPx;
    private int tablePaddingPx;

    /**
     * Creates a new InfoTable.
     * 
     * @param context
     *            The context.
     */
    public InfoTable(Context context) {
        super(context);
        
        headerPaddingPx = LayoutUtil.spToPx(context, 3);
        tablePaddingPx = LayoutUtil.spToPx(context, 10);
        // Both columns stretch and shrink, so label and content share the table's width.
        setColumnStretchable(0, true);
        setColumnShrinkable(0, true);
        setColumnStretchable(1, true);
        setColumnShrinkable(1, true);
    }

    /**
     * Adds a heading to the table.
     * 
     * @param labelId
     *            the identifier of the label resource to use for this heading.
     */
    public void addHeading(int labelId) {
        // The labelId is looked up unconditionally, so it must name an existing string.
        addHeading(getResources().getString(labelId));
    }
    
    /**
     * Adds a heading to the table.
     * 
     * @param label
     *            The label heading for the table entry.
     */
    public void addHeading(CharSequence label) {
        // Headings are separated from the row above by headerPaddingPx, but only when the table
        // already has rows.
        TableRow tableRow = createTableRow(headerPaddingPx);
        
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        // The heading spans both the label and content columns.
        layoutParams.span = 2;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        Heading heading = new Heading(getContext());
        // The background setting is read now. A later setBackgroundLight() does not recolor this
        // heading.
        heading.setBackgroundLight(backgroundLight);

        heading.setLayoutParams(layoutParams);
        heading.setText(label);
        tableRow.addView(heading);
        addView(tableRow);
    }

    /**
     * Adds a component to the table, along with a label.
     * 
     * @param labelId
     *            the identifier of the label resource to use for this entry, or 0 for no label.
     * @param view
     *            The component to add.
     * @return The added table row.
     */
    public TableRow addItem(int labelId, View view) {
        return addItem(labelId == 0 ? null : getResources().getString(labelId), view);
    }

    /**
     * Adds a component to the table, along with a leading view.
     *
     * @param leadView            
     *            the leading view for this entry, or null for none.
     * @param view
     *            The component to add.
     * @return The added table row.
     */
    public TableRow addItem(View leadView, View view) {
        // Item rows are separated by 1 pixel, not sp, from any row above.
        TableRow tableRow = createTableRow(1);
        
        if (leadView != null) {
            // If column-weighting is being used, create layout params for the leading
            // view. Otherwise, leave its params unset.
            if (labelColumnWeight != 0) {
                TableRow.LayoutParams labelLayoutParams = LayoutUtil.tableRow(false, false);
                labelLayoutParams.width = 0;
                labelLayoutParams.weight = labelColumnWeight;
                leadView.setLayoutParams(labelLayoutParams);
            }
    
            tableRow.addView(leadView);
        }
        tableRow.addView(view);

        TableRow.LayoutParams layoutParams = LayoutUtil.tableRow(false, false);
        // Content always gets tablePaddingPx on its right, with or without a leading view.
        layoutParams.rightMargin = tablePaddingPx;
        if (contentColumnWeight != 0) {
            layoutParams.width = 0;
            layoutParams.weight = contentColumnWeight;
        }

        // Without a leading view, the item spans both columns and is indented on the left.
        if (leadView == null) {
            layoutParams.span = 2;
            layoutParams.leftMargin = tablePaddingPx;
        }
        
        view.setLayoutParams(layoutParams);

        // getChildCount() is taken before this row is added, and headings and subheadings count
        // too. After one heading the count is 1, so the next item gets the odd color and the one
        // after it the even color.
        int backgroundColor = getChildCount() % 2 == 1 ? itemOddBackgroundColor : itemEvenBackgroundColor;
        // A color of 0 leaves the row without a background.
        if (backgroundColor != 0) {
            tableRow.setBackgroundColor(backgroundColor);
        }

        addView(tableRow);
        return tableRow;
    }
    
    /**
     * Adds a component to the table, along with a label.
     * 
     * @param label
     *            The label of the item to add, or null for no label.
     * @param view
     *            The component to add.
     * @return The added table row.
     */
    public TableRow addItem(CharSequence label, View view) {
        TextView labelView;
        // A null label produces no label view, so addItem(View, View) spans the content across
        // both columns.
        if (label == null) {
            labelView = null;
        } else {
            labelView = new TextView(getContext());
            // The text color and padding are fixed when the row is added. Later calls to
            // setBackgroundLight() do not change them.
            labelView.setTextColor(solidTextColor);
            labelView.setTypeface(Typefaces.LIGHT);
            labelView.setPadding(
                    tablePaddingPx, 0,
                    tablePaddingPx, 0);
            labelView.setText(label);
        }
        return addItem(labelView, view);
    }

    /**
     * Adds a component to the table, using the full width of the table.
     * 
     * @param view
     *            The component to add.
     * @return The added table row.
     */
    public TableRow addItem(View view) {
        // Full width with left and right margins, and with the alternating background.
        return addItem(view, true, true);
    }
    
    /**
     * Adds a component to the table, using the full width of the table.
     * 
     * @param view
     *            The component to add.
     * @param leftRightMargin
     *            If true, the left/right margins will contain a tablePaddingPx value.
     * @param backgroundColor
     *            If true, a background color will be applied to the row, if an applicable value has been defined at the InfoTable level.
     * @return The added table row.
     */
    public TableRow addItem(View view, boolean leftRightMargin, boolean backgroundColor) {
        // Like the other item rows, this row is separated by 1 pixel from any row above.
        TableRow tableRow = createTableRow(1);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        
        if (leftRightMargin) {
            layoutParams.leftMargin = tablePaddingPx;
            layoutParams.rightMargin = tablePaddingPx;
        }
        
        view.setLayoutParams(layoutParams);
        tableRow.addView(view);

        // A row added without a background still counts toward the odd and even choice for later
        // rows.
        if (backgroundColor) {
            int rowBackgroundColor = getChildCount() % 2 == 1 ? itemOddBackgroundColor : itemEvenBackgroundColor;
            if (rowBackgroundColor != 0) {
                tableRow.setBackgroundColor(rowBackgroundColor);
            }
        }

        addView(tableRow);
        return tableRow;
    }

    /**
     * Adds a subheading to the table.
     * 
     * @param labelId
     *            Label subheading for the table entry.
     * @return The added table row.
     */
    public TableRow addSubheading(int labelId) {
        // The labelId is looked up unconditionally, so it must name an existing string.
        return addSubheading(getResources().getString(labelId));
    }

    /**
     * Adds a subheading to the table.
     * 
     * @param label
     *            Label subheading for the table entry.
     * @return The added table row.
     */
    public TableRow addSubheading(CharSequence label) {
        // Subheadings use the same spacing as headings above them.
        TableRow tableRow = createTableRow(headerPaddingPx);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        Heading heading = new Heading(getContext());
        // The SUB type is set before the text so the heading uses the smaller sizes.
        heading.setType(Heading.Type.SUB);
        heading.setBackgroundLight(backgroundLight);

        heading.setLayoutParams(layoutParams);
        heading.setText(label);
        tableRow.addView(heading);
        addView(tableRow);
        return tableRow;
    }

    /**
     * Adds a simple text item, without a label.
     * 
     * @param valueId
     *            the data to display.
     * @return The added table row.
     */
    public TableRow addTextItem(int valueId) {
        // A valueId of 0 adds a full-width row with no text.
        return addTextItem(valueId == 0 ? null : getResources().getString(valueId));
    }

    /**
     * Adds a labeled text item.
     * 
     * @param labelId
     *            the identifier of the label string to use for this entry.
     * @param value
     *            The data to display.
     * @return The added table row.
     */
    public TableRow addTextItem(int labelId, CharSequence value) {
        return addTextItem(labelId == 0 ? null : getResources().getString(labelId), value);
    }

    /**
     * Adds a labeled text item.
     * 
     * @param labelId
     *            the identifier of the label string to use for this entry.
     * @param valueId
     *            The data to display.
     * @return The added table row.
     */
    public TableRow addTextItem(int labelId, int valueId) {
        // Only labelId may be 0. The valueId is always looked up, so it must name an existing
        // string.
        return addTextItem(labelId == 0 ? null : getResources().getString(labelId), getResources().getString(valueId));
    }

    /**
     * Adds a simple text item, without a label.
     * 
     * @param value
     *            the data to display.
     * @return The added table row.
     */
    public TableRow addTextItem(CharSequence value) {
        TextView content = new TextView(getContext());
        content.setTextColor(solidTextColor);
        content.setText(value);
        // Without a label, the text spans both columns.
        return addItem(content);
    }
    
    /**
     * Adds a labeled text item.
     * 
     * @param label
     *            The label for the table entry.
     * @param value
     *            the data to display.
     * @return The added table row.
     */
    public TableRow addTextItem(CharSequence label, CharSequence value) {
        TextView content = new TextView(getContext());
        content.setTextColor(solidTextColor);
        content.setText(value);
        return addItem(label, content);
    }

    /**
     * skipMargin is in pixels and is used only when a row already exists, so the first row sits
     * flush at the top.
     */
    private TableRow createTableRow(int skipMargin) {
        TableRow tableRow = new TableRow(getContext());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (getChildCount() > 0) {
            layoutParams.topMargin = skipMargin;
        }
        tableRow.setLayoutParams(layoutParams);
        return tableRow;
    }

    /**
     * Returns the header background.
     * 
     * @return The header background.
     */
    public Drawable getHeaderBackground() {
        return headerBackground;
    }
    
    /**
     * Returns the header background color.
     * 
     * @return The header background color.
     */
    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    /**
     * Returns the header lead cell background.
     * 
     * @return The header lead cell background.
     */
    public Drawable getHeaderLeadBackground() {
        return headerLeadBackground;
    }

    /**
     * Returns the item even background color.
     * 
     * @return The item even background color.
     */
    public int getItemEvenBackgroundColor() {
        return itemEvenBackgroundColor;
    }

    /**
     * Returns the item odd background color.
     * 
     * @return The item odd background color.
     */
    public int getItemOddBackgroundColor() {
        return itemOddBackgroundColor;
    }

    /**
     * Returns the subheader background.
     * 
     * @return The subheader background.
     */
    public Drawable getSubheaderBackground() {
        return subheaderBackground;
    }

    /**
     * Returns the subheader background color.
     * 
     * @return The subheader background color.
     */
    public int getSubheaderBackgroundColor() {
        return subheaderBackgroundColor;
    }

    /**
     * Returns the subheader lead cell background.
     * 
     * @return The subheader lead cell background.
     */
    public Drawable getSubheaderLeadBackground() {
        return subheaderLeadBackground;
    }

    /**
     * Sets the light status of the background behind this InfoTable.  This affects the text colors
     * used so that they will be coordinated with the background color.
     * 
     * @param lightBackground The light status of the background behind this InfoTable.
     */
    public void setBackgroundLight(boolean lightBackground) {
        this.backgroundLight = lightBackground;
        // This affects only rows added after the call. Existing labels and headings keep their
        // colors.
        solidTextColor = lightBackground ? Color.BLACK : Color.WHITE;
    }
    
    /**
     * Sets the column-weighting parameters for the table.
     * 
     * @param labelColumnWeight The label column weight.
     * @param contentColumnWeight If nonzero, custom-weighting is
     * in effect instead of an automatic defined stretching.
     */
    public void setColumnWeighting(int labelColumnWeight, int contentColumnWeight) {
        // This applies only to items added after the call.
        this.labelColumnWeight = labelColumnWeight;
        this.contentColumnWeight = contentColumnWeight;
    }

    /**
     * Sets the header background.
     * 
     * @param headerBackground
     *            The header background.
     */
    public void setHeaderBackground(Drawable headerBackground) {
        this.headerBackground = headerBackground;
    }

    /**
     * Sets the header lead background.
     * 
     * @param headerLeadBackground
     *            The header lead background.
     */
    public void setHeaderLeadBackground(Drawable headerLeadBackground) {
        this.headerLeadBackground = headerLeadBackground;
    }

    /**
     * Sets the header padding.
     * 
     * @param padding The padding (in SP).
     */
    public void setHeaderPadding(int padding) {
        // This takes sp and applies to headings and subheadings added afterwards.
        headerPaddingPx = LayoutUtil.spToPx(getContext(), padding);
    }
    
    /**
     * Sets the item even background color.
     * 
     * @param itemEvenBackgroundColor
     *            The item even background color.
     */
    public void setItemEvenBackgroundColor(int itemEvenBackgroundColor) {
        this.itemEvenBackgroundColor = itemEvenBackgroundColor;
    }
    
    /**
     * Sets the item odd background color.
     * 
     * @param itemOddBackgroundColor
     *            The item odd background color.
     */
    public void setItemOddBackgroundColor(int itemOddBackgroundColor) {
        this.itemOddBackgroundColor = itemOddBackgroundColor;
    }
    
    /**
     * Sets the subheader background.
     * 
     * @param subheaderBackground
     *            The subheader background.
     */
    public void setSubheaderBackground(Drawable subheaderBackground) {
        this.subheaderBackground = subheaderBackground;
    }

    /**
     * Sets the subheader background color.
     * 
     * @param subheaderBackgroundColor
     *            The subheader background color.
     */
    public void setSubheaderBackgroundColor(int subheaderBackgroundColor) {
        this.subheaderBackgroundColor = subheaderBackgroundColor;
    }

    /**
     * Sets the subheader lead background.
     * 
     * @param subheaderLeadBackground
     *            The subheader lead background.
     */
    public void setSubheaderLeadBackground(Drawable subheaderLeadBackground) {
        this.subheaderLeadBackground = subheaderLeadBackground;
    }
}
