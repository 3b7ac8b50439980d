/*
 * Preference that stores a URL, either picked from named entries declared in XML or typed in by
 * hand. The constructor reads the entries and entryValues arrays, and onSetInitialValue records
 * the default. onClick builds a dialog with a spinner of named URLs, followed by a "specify" item,
 * and a text field. Picking a named item copies its URL into the field. OK stores whatever text
 * the field holds, so the field, not the spinner, decides the stored value.
 */
package nextapp.atlas.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;

public class UrlListPreference extends Preference {
    /**
     * entries holds display names and entryValues holds URLs, paired by index. Either can be null
     * when its attribute is absent.
     */
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    /**
     * Fallback read by onClick when nothing has been persisted.
     */
    private String defaultValue;

    public UrlListPreference(Context context) {
        this(context, null);
    }

    public UrlListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UrlListPreference, 0, 0);

        entries = typedArray.getTextArray(R.styleable.UrlListPreference_android_entries);
        entryValues = typedArray.getTextArray(R.styleable.UrlListPreference_android_entryValues);

        typedArray.recycle();
    }

    /**
     * The map is keyed by URL. A later entry with the same URL replaces the earlier item's name
     * but keeps its position in the LinkedHashMap. For example, A→x then B→x gives one item named
     * B where A was.
     */
    private void addItem(Map<String, UrlItem> map, String url, String name) {
        map.put(url, new UrlItem(url, name));
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        int sp10 = LayoutUtil.spToPx(context, 10);

        final String url = getPersistedString(defaultValue);

        Map<String, UrlItem> urlMap = new LinkedHashMap<String, UrlItem>();

        if (entries != null && entryValues != null) {
            // Pairing stops at the shorter array, and the extra elements are ignored.
            for (int i = 0; i < entries.length && i < entryValues.length; i++) {
                String itemName = String.valueOf(entries[i]);
                String itemUrl = String.valueOf(entryValues[i]);
                addItem(urlMap, itemUrl, itemName);
            }
        }

        // Last item lets the user enter a custom URL.
        addItem(urlMap, "", context.getString(R.string.pref_url_specify));

        Collection<UrlItem> values = urlMap.values();
        // The array follows map insertion order, so the spinner shows the items in the order they
        // were added.
        final UrlItem[] items = values.toArray(new UrlItem[values.size()]);

        ArrayAdapter<UrlItem> adapter = new ArrayAdapter<UrlItem>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        LinearLayout urlEntryLayout = new LinearLayout(context);
        urlEntryLayout.setLayoutParams(LayoutUtil.linear(true, false, 1));
        TextView urlPrompt = new TextView(context);
        urlPrompt.setText(R.string.pref_url_prompt_url);
        urlEntryLayout.addView(urlPrompt);

        final EditText urlEntry = new EditText(context);
        urlEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEntry.setMaxLines(1);
        urlEntry.setLayoutParams(LayoutUtil.linear(true, false, 1));
        urlEntryLayout.addView(urlEntry);

        final Spinner urlSpinner = new Spinner(context);
        urlSpinner.setAdapter(adapter);
        urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
                // ArrayAdapter uses the position as the row id. Picking any item but the last
                // copies its URL into the field. Picking the last leaves the typed text alone. For
                // example, with three entries there are four items: rows 0 to 2 copy, and row 3
                // keeps the text.
                if (row < items.length - 1) {
                    urlEntry.setText(items[pos].url);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(sp10, sp10, sp10, sp10);
        contentLayout.addView(urlSpinner);
        contentLayout.addView(urlEntryLayout);

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(getTitle());
        b.setView(contentLayout);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field text is stored as is, so an empty field stores an empty string. A change
                // listener that returns false keeps the stored value.
                CharSequence url = urlEntry.getText();
                String value = url == null ? null : url.toString();
                if (callChangeListener(value)) {
                    persistString(value);
                    notifyChanged();
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();

        // Only the named items are searched. A stored URL that matches none of them, or is null,
        // selects the last item.
        boolean found = false;
        for (int i = 0; i < items.length - 1; i++) {
            if (items[i].url.equals(url)) {
                found = true;
                urlSpinner.setSelection(i);
                break;
            }
        }

        if (!found) {
            urlSpinner.setSelection(items.length - 1);
        }
        // Set after the selection so the field shows the stored text even when the last item is
        // chosen. A matched item's URL is the same text anyway.
        urlEntry.setText(url);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        this.defaultValue = defaultValue == null ? null : defaultValue.toString();
    }

    /**
     * Spinner entry whose toString supplies the label, while url is what gets copied into the
     * field.
     */
    private static class UrlItem {
        private final String url;
        private final String name;

        private UrlItem(String url, String name) {
            this.url = url;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
