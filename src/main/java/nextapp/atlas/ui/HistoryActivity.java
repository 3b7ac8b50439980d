/*
 * Lists stored browsing history in a toolbar screen and returns a chosen URL to the caller. load
 * queries HistoryStore on a worker thread and posts the cursor back through uiHandler, where the
 * CursorAdapter takes it over; onDestroy releases it. Each row is an ItemView that keeps its URL,
 * and a tap passes that URL to Atlas.setResultOpenUrl and finishes. The floating button opens
 * HistoryClearDialog, whose callback reloads the list after a clear.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.data.history.HistoryStore;
import nextapp.atlas.data.history.HistoryStore.QueryColumnsHistoryIndices;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class HistoryActivity extends AppCompatActivity {
    private Adapter adapter;
    private DateFormat dateFormat;
    private Handler uiHandler;
    /**
     * Ten sp in pixels, the base unit for row padding.
     */
    private int sp10;
    /**
     * The recent window used by formatTime runs from 18 hours before onCreate up to the moment of
     * onCreate and is not updated afterwards.
     */
    private long todayMaximum;
    private long todayMinimum;
    private DateFormat timeFormat;

    private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every row comes from Adapter, which only builds ItemView, so the cast holds; rows
            // with a null URL are ignored.
            ItemView itemView = (ItemView) view;
            String url = itemView.url;
            if(url != null) {
                Atlas.setResultOpenUrl(HistoryActivity.this, url, false);
                finish();
            }
        }
    };

    private void doClear() {
        HistoryClearDialog dialog = new HistoryClearDialog(this);
        // The callback arrives on the dialog's worker thread; load starts its own thread and
        // touches the adapter only through uiHandler.
        dialog.setOnHistoryClearListener(new HistoryClearDialog.OnHistoryClearListener() {
            @Override
            public void onHistoryClear(HistoryClearDialog.Interval interval) {
                load();
            }
        });
        dialog.show();
    }
    
    /**
     * Times inside the recent window show only the time; others get the medium date, a newline,
     * then the time. Created at 12:00, an entry from 20:00 the day before (16 hours earlier) shows
     * only its time, while one from 17:00 (19 hours earlier) shows date and time.
     */
    private String formatTime(long time) {
        Date date = new Date(time);
        StringBuilder out = new StringBuilder();
        if(time < todayMinimum || time > todayMaximum) {
            out.append(dateFormat.format(date));
            out.append('\n');
        }
        out.append(timeFormat.format(date));
        return out.toString();
    }
    
    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryStore store = new HistoryStore(HistoryActivity.this);
                // The query runs off the UI thread; only the adapter swap is posted back.
                final Cursor cursor = store.query();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After onDestroy nothing would close this cursor, so it is closed here.
                        if (isDestroyed()) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return;
                        }
                        // changeCursor closes the previous cursor, so each reload replaces the
                        // earlier result instead of leaving it open.
                        adapter.changeCursor(cursor);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread, so the runnables that load posts run there.
        uiHandler = new Handler();
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        todayMaximum = System.currentTimeMillis();
        todayMinimum = (todayMaximum - (18 * DateUtils.HOUR_IN_MILLIS));
        sp10 = LayoutUtil.spToPx(this, 10);

        setContentView(R.layout.activity_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClear();
            }
        });
        ListView listView = (ListView) findViewById(R.id.list_view);
        // The adapter starts with no cursor; rows appear once load posts its result.
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onListItemClickListener);
        
        setupActionBar();
        load();
    }
    
    @Override
    protected void onDestroy() {
        if(adapter != null) {
            // Closes the cursor held by the adapter; a query still running at this point is closed
            // by the isDestroyed check in load instead.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /**
     * Maps each history cursor row onto an ItemView; built with a null cursor and auto-requery
     * off, so data arrives only through changeCursor.
     */
    private class Adapter extends CursorAdapter {
        public Adapter() {
            super(HistoryActivity.this, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ItemView itemView = (ItemView) view;
            load(cursor, itemView);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ItemView itemView = new ItemView();
            load(cursor, itemView);
            return itemView;
        }
        
        /**
         * Reads columns by the store's fixed indices, so it depends on the column order returned
         * by HistoryStore.query.
         */
        private void load(Cursor cursor, ItemView itemView) {
            String title = cursor.getString(QueryColumnsHistoryIndices.TITLE);
            String site = cursor.getString(QueryColumnsHistoryIndices.SITE);
            String url = cursor.getString(QueryColumnsHistoryIndices.URL);
            long time = cursor.getLong(QueryColumnsHistoryIndices.TIME);
            itemView.setValue(title, url, site, time);
        }
    }
        
    private class ItemView extends LinearLayout {
        private final TextView dateView;
        private final TextView titleView;
        private final TextView siteView;
        private String url;

        public ItemView() {
            super(HistoryActivity.this);
            
            // Half of the 10sp unit on the sides and bottom, a quarter on top.
            setPadding(sp10 / 2, sp10 / 4, sp10 / 2, sp10 / 2);

            // Right-aligned date column first, then a vertical column with the title above the
            // site.
            dateView = new TextView(HistoryActivity.this);
            dateView.setGravity(Gravity.RIGHT);
            dateView.setTextColor(0xffafafaf);
            dateView.setLayoutParams(LayoutUtil.linear(true, false, 20));
            addView(dateView);
            
            LinearLayout vLayout = new LinearLayout(HistoryActivity.this);
            vLayout.setOrientation(VERTICAL);
            vLayout.setPadding(sp10, 0, 0, 0);
            vLayout.setLayoutParams(LayoutUtil.linear(true, false, 5));
            addView(vLayout);
            
            titleView = new TextView(HistoryActivity.this);
            titleView.setTypeface(Typefaces.LIGHT);
            titleView.setTextSize(16f);
            vLayout.addView(titleView);
            
            siteView = new TextView(HistoryActivity.this);
            siteView.setTextSize(12f);
            siteView.setTextColor(0xffafafaf);
            vLayout.addView(siteView);
        }

        /**
         * Keeps the raw URL for the click handler even when it is not displayed.
         */
        public void setValue(String title, String url, String site, long time) {
            this.url = url;
            // A missing site falls back to the URL; a blank title is replaced by that site text
            // and the site line is hidden, so a row always has a heading.
            if(site == null) {
                site = url;
            }

            if(title == null || title.trim().length() == 0) {
                siteView.setVisibility(View.GONE);
                title = site;
                site = null;
            } else {
                siteView.setVisibility(View.VISIBLE);
            }
                
            titleView.setText(title);
            // site is null here when the title was blank, which clears the hidden line's text.
            siteView.setText(site);
            dateView.setText(formatTime(time));
        }
    }
}
