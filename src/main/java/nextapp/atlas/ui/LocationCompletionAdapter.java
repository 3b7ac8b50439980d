/*
 * Fills the location field's dropdown by merging local matches with network search suggestions.
 * For each non-empty text, ItemFilter gathers matching bookmarks and up to ten history rows into
 * baseItemList, and may start a SuggestionFilterTask that fetches up to ten suggestions in the
 * background. Both paths rebuild combinedItemList through buildCombinedItemList: base items come
 * first, and later items whose url has already appeared are dropped. The field reads that list
 * through getCount, getItem and getView. suggestionFilterTask marks the newest fetch, so an
 * outdated fetch stores and shows nothing. In private mode, suggestions are neither fetched nor
 * merged.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.atlas.Bookmarks;
import nextapp.atlas.LocationBarSearchMode;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.bookmark.Bookmark;
import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.atlas.bookmark.BookmarkUtil;
import nextapp.atlas.data.history.HistoryStore;
import nextapp.atlas.net.HttpClientImpl;
import nextapp.atlas.search.SearchProvider;
import nextapp.atlas.search.SearchProviders;
import nextapp.maui.ui.LayoutUtil;

class LocationCompletionAdapter extends BaseAdapter implements Filterable {
    /**
     * One client shared by every suggestion fetch this adapter starts.
     */
    private final HttpClientImpl httpClient = new HttpClientImpl("Android/1.0");
    /**
     * Bookmark and history matches for the last filtered text; written on the filter's worker
     * thread.
     */
    private List<Item> baseItemList;
    private List<Item> combinedItemList;
    private final Resources res;
    private final HistoryStore historyStore;
    private final BookmarkProvider bookmarkProvider;
    private final ItemFilter filter;
    private final SearchProvider searchProvider;
    private final Settings settings;
    private final int dp10;
    private final LayoutInflater layoutInflater;
    /**
     * Suggestions from the newest finished fetch. A new filter pass does not reset it, so the last
     * stored suggestions are merged with new local matches until a later fetch replaces them.
     */
    private List<Item> suggestItemList;
    /** The fetch for the newest text. An older fetch that ends later keeps and shows nothing. */
    private volatile SuggestionFilterTask suggestionFilterTask;
    private boolean privateBrowser;

    LocationCompletionAdapter(Context context) {
        this.res = context.getResources();
        this.settings = new Settings(context);
        this.dp10 = LayoutUtil.dpToPx(context, 10);
        this.layoutInflater = LayoutInflater.from(context);
        this.bookmarkProvider = Bookmarks.getProvider(context);
        this.historyStore = new HistoryStore(context);
        this.filter = new ItemFilter();
        // The provider is chosen once from settings at construction; later changes to that setting
        // do not reach this adapter.
        this.searchProvider = SearchProviders.get(settings.getSearchProviderId(), false);
    }

    /**
     * Copies both lists into locals first, because the filter thread and suggestion tasks can
     * replace the fields while this runs. Example: base [A x, B y] and suggestions [S x, T z] give
     * [A, B, T]. Items with a null url are never treated as duplicates.
     */
    private List<Item> buildCombinedItemList() {
        Set<String> urlSet = new HashSet<String>();
        List<LocationCompletionAdapter.Item> baseItemList = this.baseItemList;
        // In private mode, stored suggestions are left out even if a fetch finished earlier.
        List<LocationCompletionAdapter.Item> suggestItemList = this.privateBrowser ? null : this.suggestItemList;

        int size = (baseItemList == null ? 0 : baseItemList.size()) + (suggestItemList == null ? 0 : suggestItemList.size());
        List<Item> combinedItemList = new ArrayList<Item>(size);

        if (baseItemList != null) {
            for (LocationCompletionAdapter.Item item : baseItemList) {
                if (item.url != null && urlSet.contains(item.url)) {
                    continue;
                }
                urlSet.add(item.url);
                combinedItemList.add(item);
            }
        }

        if (suggestItemList != null) {
            for (LocationCompletionAdapter.Item item : suggestItemList) {
                if (item.url != null && urlSet.contains(item.url)) {
                    continue;
                }
                urlSet.add(item.url);
                combinedItemList.add(item);
            }
        }

        return combinedItemList;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return combinedItemList == null ? 0 : combinedItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return combinedItemList == null ? null : combinedItemList.get(position);
    }

    /**
     * Positions double as ids, so ids are not stable across list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.location_completion, null);
            // Padding is set only on newly inflated rows; recycled rows keep it.
            view.setPadding(dp10, dp10 / 2, dp10, dp10 / 2);
        }
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView urlView = (TextView) view.findViewById(R.id.url);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);


        // Guards against a row layout missing any of the three views; such a row is returned
        // unfilled.
        if (titleView == null || urlView == null || icon == null) {
            Log.d("nextapp.atlas", "Invalid completion view.");
            return view;
        }

        if (combinedItemList == null) {
            titleView.setText(null);
            urlView.setText(null);
            icon.setImageDrawable(null);
        } else {
            LocationCompletionAdapter.Item item = combinedItemList.get(position);
            String title = null;
            String url = null;
            Drawable image = null;
            switch (item.type) {
                case BOOKMARK:
                    title = item.title;
                    url = item.url;
                    image = res.getDrawable(R.drawable.ic_bookmark_black_dim_24dp);
                    break;

                case HISTORY:
                    image = res.getDrawable(R.drawable.ic_history_black_dim_24dp);
                    title = item.title;
                    url = item.url;
                    break;

                // Suggestions get no url line, so only the title and search icon show.
                case SUGGESTION:
                    title = item.title;
                    image = res.getDrawable(R.drawable.ic_search_black_dim_24dp);
                    break;
            }
            titleView.setText(title);
            // Empty title or url lines are hidden so that the row shrinks to what it has.
            titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);

            urlView.setText(url);
            urlView.setVisibility(url == null || url.length() == 0 ? View.GONE : View.VISIBLE);

            icon.setImageDrawable(image);
        }


        return view;
    }

    void setPrivateBrowser(boolean privateBrowser) {
        this.privateBrowser = privateBrowser;
    }

    private enum ItemType {
        BOOKMARK,
        HISTORY,
        SUGGESTION
    }

    /**
     * One dropdown entry; for suggestions the title is the query and the url is the text put into
     * the field.
     */
    class Item {
        final String title;
        final String url;
        final ItemType type;

        private Item(String title, String url, ItemType type) {
            this.title = title;
            this.url = url;
            this.type = type;
        }

        @Override
        public String toString() {
            // Falls back to the url when there is no title.
            return title == null ? url : title;
        }
    }

    /**
     * Fetches suggestions off the UI thread. Its result only counts while this task is still the
     * one in suggestionFilterTask.
     */
    private class SuggestionFilterTask extends AsyncTask<CharSequence, Void, List<Item>> {
        @Override
        protected List<Item> doInBackground(CharSequence... params) {
            if (params.length < 1) {
                return Collections.emptyList();
            }

            String constraint = String.valueOf(params[0]);
            List<String> resultList = searchProvider.getSuggestions(httpClient, constraint, 10);
            if (resultList == null) {
                return Collections.emptyList();
            }

            // In SLASH mode each url gets the slash back, e.g. "cats" becomes title "cats", url
            // "/cats", matching what the user must type in that mode.
            boolean leadWithSlash = settings.getLocationBarSearchMode() == LocationBarSearchMode.SLASH;
            List<Item> itemList = new ArrayList<Item>(resultList.size());
            for (String result : resultList) {
                itemList.add(new Item(result, leadWithSlash ? ("/" + result) : result, ItemType.SUGGESTION));
            }

            // Checked before writing suggestItemList, so a superseded fetch cannot overwrite newer
            // suggestions.
            if (this != suggestionFilterTask) {
                return null;
            }
            suggestItemList = itemList;
            return buildCombinedItemList();
        }

        @Override
        protected void onPostExecute(List<Item> result) {
            if (this != suggestionFilterTask) {
                return;
            }
            // Checked again on the UI thread, since a newer task may have started after the
            // background work finished.
            combinedItemList = result;
            notifyDataSetChanged();
        }
    }

    private class ItemFilter extends Filter {
        /**
         * Shows the title in the field, or the url when there is none; non-item values become "".
         */
        public CharSequence convertResultToString(Object resultValue) {
            String str = "";
            if (resultValue instanceof LocationCompletionAdapter.Item) {
                LocationCompletionAdapter.Item item = (LocationCompletionAdapter.Item) resultValue;
                str = (item.title == null) ? item.url : item.title;
            }
            return str;
        }

        private void addBookmarks(List<Item> itemList, CharSequence constraint) {
            if (constraint != null) {
                // Every bookmark the helper matches is added; no count limit is applied here.
                List<Bookmark> bookmarkResults = BookmarkUtil.filterBookmarks(bookmarkProvider, constraint);
                for (Bookmark bookmark : bookmarkResults) {
                    String url = bookmark.getUrl();
                    Item item = new Item(bookmark.getTitle(), url, ItemType.BOOKMARK);
                    itemList.add(item);
                }
            }
        }

        private void addHistoryEntries(List<Item> itemList, CharSequence constraint) {
            if (constraint != null) {
                // Rows are read by the store's fixed column indices for url and title.
                Cursor cursor = historyStore.query(constraint.toString());
                if (cursor != null) {
                    try {
                        // Reads at most 10 history rows. The cursor is closed even if reading fails.
                        for (int i = 0; i < 10 && cursor.moveToNext(); i++) {
                            String url = cursor.getString(HistoryStore.QueryColumnsHistoryIndices.URL);
                            String title = cursor.getString(HistoryStore.QueryColumnsHistoryIndices.TITLE);
                            Item item = new Item(title, url, ItemType.HISTORY);
                            itemList.add(item);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        private void startSuggestionTask(CharSequence constraint) {
            // Each gate below returns early, so a fetch starts only if suggestions are enabled in
            // mode and settings, a suggesting provider exists, SLASH input is valid and browsing
            // is not private.
            LocationBarSearchMode searchMode = settings.getLocationBarSearchMode();
            if (searchMode == LocationBarSearchMode.OFF) {
                // No reason to do any more processing, this location bar mode does not support suggestions.
                return;
            }

            if (!settings.isSearchSuggestionsEnabled()) {
                // No reason to do any more processing, the user has suggestions disabled.
                return;
            }

            if (searchProvider == null) {
                // No reason to do any more processing, no search provider.
                return;
            }

            // Only use suggestion providers that actually support suggestions.
            if (!searchProvider.isSuggestionProvider()) {
                return;
            }

            if (searchMode == LocationBarSearchMode.SLASH) {
                // If in SLASH mode, require the leading character slash.
                if (constraint.length() < 3 || constraint.charAt(0) != '/') {
                    return;
                }

                // Strip the slash off for purposes of sending to the suggestion provider.
                constraint = constraint.subSequence(1, constraint.length());
            }

            // If in private mode, don't run network queries for suggestions.
            if (privateBrowser) {
                return;
            }

            // Assigned before execute, so any older task still running fails its identity check
            // from now on.
            suggestionFilterTask = new SuggestionFilterTask();
            suggestionFilterTask.execute(constraint);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Empty text clears the dropdown and starts no fetch.
            if (TextUtils.isEmpty(constraint)) {
                filterResults.count = 0;
                filterResults.values = null;
            } else {
                // The fetch starts before the local lookups and builds its list from whatever
                // baseItemList holds when it finishes.
                startSuggestionTask(constraint);
                List<Item> itemList = new ArrayList<Item>();
                addBookmarks(itemList, constraint);
                addHistoryEntries(itemList, constraint);
                baseItemList = itemList;
                List<Item> combinedItemList = buildCombinedItemList();
                filterResults.count = combinedItemList.size();
                filterResults.values = combinedItemList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            combinedItemList = (List<Item>) results.values;
            // Runs on the UI thread with the merged list built in performFiltering, or null for
            // empty text.
            notifyDataSetChanged();
        }
    }
}
