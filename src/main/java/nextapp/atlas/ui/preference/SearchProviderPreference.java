/*
 * Preference that stores the id of a search provider chosen from a spinner in a dialog. Each click
 * builds a new dialog from SearchProviders.getAvailable(), wrapping each provider in Item so the
 * spinner shows its localized name. The stored id is read before the dialog is built and
 * preselected after it is shown. OK stores the selected provider's id, and Cancel leaves the
 * stored value as it was.
 */
package nextapp.atlas.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import nextapp.atlas.search.SearchProvider;
import nextapp.atlas.search.SearchProviders;
import nextapp.maui.ui.LayoutUtil;

public class SearchProviderPreference extends Preference {
    public SearchProviderPreference(Context context) {
        this(context, null);
    }

    public SearchProviderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        int sp10 = LayoutUtil.spToPx(context, 10);

        // Null when nothing has been stored yet. In that case no item matches, and the first
        // provider is preselected.
        final String searchProviderId = this.getPersistedString(null);
        SearchProvider[] searchProviders = SearchProviders.getAvailable();

        // Items run parallel to searchProviders, so spinner position i is provider i.
        final Item[] items = new Item[searchProviders.length];
        int i;
        for (i = 0; i < searchProviders.length; i++) {
            items[i] = new Item(searchProviders[i]);
        }

        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner providerSpinner = new Spinner(context);
        providerSpinner.setAdapter(adapter);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(sp10, sp10, sp10, sp10);
        contentLayout.addView(providerSpinner);

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(getTitle());
        b.setView(contentLayout);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is read when OK is pressed. The instanceof test also rejects a
                // null selection.
                Object selected = providerSpinner.getSelectedItem();
                if (selected instanceof Item) {
                    // The id is stored, and the view refreshed, only if the change listener accepts
                    // it.
                    if (callChangeListener(((Item) selected).searchProvider.getId())) {
                        persistString(((Item) selected).searchProvider.getId());
                        notifyChanged();
                    }
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();

        // The selection is set after show(). The stored id is compared with each provider's id,
        // and the first match wins. If the stored id is not among the available providers, the
        // first one is selected.
        boolean found = false;
        for (i = 0; i < items.length; i++) {
            if (items[i].searchProvider.getId().equals(searchProviderId)) {
                found = true;
                providerSpinner.setSelection(i);
                break;
            }
        }

        if (!found) {
            providerSpinner.setSelection(0);
        }
    }

    /**
     * Adapter wrapper. Its toString gives the spinner label, resolved from the provider's name
     * resource through the preference's context on each call.
     */
    private class Item {
        private final SearchProvider searchProvider;

        private Item(SearchProvider searchProvider) {
            this.searchProvider = searchProvider;
        }

        @Override
        public String toString() {
            return getContext().getString(searchProvider.getName());
        }
    }
}
