/*
 * Two-column table of name and value rows; each addProperty call appends one row of two text
 * views.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PropertiesTable extends TableLayout {
    
    public PropertiesTable(Context context) {
        super(context);

        // Both columns stretch to fill the width, and only the value column may shrink, so long
        // values give way before labels do.
        setColumnStretchable(0, true);
        setColumnStretchable(1, true);
        setColumnShrinkable(1, true);
    }

    public void addProperty(int nameId, Object value) {
        // Resolves the string resource, then adds the row like the string version.
        addProperty(getContext().getString(nameId), value);
    }

    public void addProperty(String name, Object value) {
        Context context = getContext();
        TableRow tr = new TableRow(context);
        TextView labelText = new TextView(context);
        labelText.setText(name);
        tr.addView(labelText);
        TextView valueText = new TextView(context);
        // Any value is shown through String.valueOf, so null appears as the text "null".
        valueText.setText(String.valueOf(value));
        tr.addView(valueText);
        addView(tr);
    }
}
