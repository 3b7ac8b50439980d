/*
 * Lists the sites stored in GeolocationStore with their allow or deny state, and lets the user
 * change or delete each entry or clear entries by state from the menu. Every change writes to the
 * store and then calls load(). load() queries on a new thread and posts the cursor to the UI
 * thread, where it is swapped into the CursorAdapter and decides whether the empty text shows.
 * Tapping a row opens a dialog whose allow and deny radio buttons save and close at once, next to
 * a delete button. The adapter's cursor is released in onDestroy, and a cursor arriving after that
 * is closed instead of shown.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import nextapp.atlas.R;
import nextapp.atlas.data.geolocation.GeolocationStore;
import nextapp.atlas.data.geolocation.GeolocationStore.QueryColumnsSiteIndices;
import nextapp.atlas.data.geolocation.GeolocationStore.State;
import nextapp.maui.ui.LayoutUtil;

public class GeolocationSettingsActivity extends AppCompatActivity {
    private Adapter adapter;
    private TextView emptyView;
    /**
     * Site and state come from the tapped ItemView, as last bound from the cursor, not from a
     * fresh store read.
     */
    private final AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            final ItemView itemView = (ItemView) view;
            final String site = itemView.site;
            RadioButton allowButton;
            RadioButton denyButton;
            View layout = LayoutInflater.from(GeolocationSettingsActivity.this).inflate(R.layout.dialog_geolocation_edit, null);
            // Delete passes a null state, which doUpdate turns into removal of the site. Cancel
            // has no listener and only dismisses the dialog.
            final AlertDialog dialog = new AlertDialog.Builder(GeolocationSettingsActivity.this).setNegativeButton(android.R.string.cancel, null).setNeutralButton(R.string.geolocation_edit_dialog_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doUpdate(site, null);
                }
            }).setTitle(itemView.site).setView(layout).create();
            allowButton = (RadioButton) layout.findViewById(R.id.allow);
            // Only a stored ALLOW or DENY checks a button. Any other state, or null, leaves both
            // unchecked.
            allowButton.setChecked(itemView.state == State.ALLOW);
            denyButton = (RadioButton) layout.findViewById(R.id.deny);
            denyButton.setChecked(itemView.state == State.DENY);
            // There is no OK button: tapping an option writes it to the store and closes the
            // dialog, even when that option was already checked.
            allowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doUpdate(site, State.ALLOW);
                    dialog.dismiss();
                }
            });
            denyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doUpdate(site, State.DENY);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };
    private Resources res;
    private int sp10;
    private GeolocationStore store;
    private Handler uiHandler;

    /**
     * The adapter starts with a null cursor and no auto-requery. Cursors arrive through
     * changeCursor in load(), which also closes the one they replace.
     */
    private class Adapter extends CursorAdapter {
        public Adapter() {
            super(GeolocationSettingsActivity.this, null, false);
        }

        /**
         * Every row comes from newView, so the cast to ItemView holds for reused views.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            load(cursor, (ItemView) view);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ItemView itemView = new ItemView();
            load(cursor, itemView);
            return itemView;
        }

        private void load(Cursor cursor, ItemView itemView) {
            // State.forValue converts the stored integer. A null result shows as an empty state
            // label, as handled in setValue.
            itemView.setValue(cursor.getString(QueryColumnsSiteIndices.SITE), State.forValue(cursor.getInt(QueryColumnsSiteIndices.STATE)));
        }
    }

    private class ItemView extends LinearLayout {
        private String site;
        private State state;
        private final TextView siteView;
        private final TextView stateView;

        public ItemView() {
            super(GeolocationSettingsActivity.this);
            // Rows use half of sp10 as outer padding, and the labels inside use full sp10
            // horizontally.
            setPadding(sp10 / 2, sp10 / 2, sp10 / 2, sp10 / 2);
            this.stateView = new TextView(GeolocationSettingsActivity.this);
            // Drawn on the red or teal background set in setValue().
            this.stateView.setTextColor(Color.WHITE);
            this.stateView.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
            this.stateView.setGravity(Gravity.CENTER);
            this.stateView.setLayoutParams(LayoutUtil.linear(true, false, 20));
            addView(this.stateView);
            this.siteView = new TextView(GeolocationSettingsActivity.this);
            this.siteView.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
            this.siteView.setTextSize(12.0f);
            this.siteView.setLayoutParams(LayoutUtil.linear(true, false, 5));
            addView(this.siteView);
        }

        public void setValue(String site, State state) {
            this.site = site;
            this.state = state;
            this.siteView.setText(site);
            // A null state blanks the label and returns before the switch, which would throw on
            // null.
            if (state == null) {
                this.stateView.setText(null);
                return;
            }
            switch (state) {
                case DENY:
                    this.stateView.setText(R.string.geolocation_settings_state_deny);
                    this.stateView.setBackgroundColor(res.getColor(R.color.md_red_400));
                    break;
                case ALLOW:
                    this.stateView.setText(R.string.geolocation_settings_state_allow);
                    this.stateView.setBackgroundColor(res.getColor(R.color.md_teal_400));
                    break;
                default:
                    this.stateView.setText(null);
                    break;
            }
        }
    }

    /**
     * The state goes straight to the store; the clear-all menu item passes null. The list then
     * reloads.
     */
    private void doClear(State state) {
        this.store.remove(state);
        load();
    }

    private void doUpdate(String domain, State state) {
        // NO_DATA counts as deletion, just like null, so such a value is never written back.
        if (state == null || state == State.NO_DATA) {
            this.store.remove(domain);
        } else {
            // ALLOW is stored as true and any other state reaching here as false. The third
            // argument is always 0 from this screen.
            this.store.update(domain, state == State.ALLOW, 0);
        }
        load();
    }

    private void load() {
        new Thread(new Runnable() {
            public void run() {
                // The query runs off the UI thread, and only the adapter swap happens on it. A
                // null cursor is skipped after destruction; otherwise it reaches changeCursor and
                // leaves the list empty.
                final Cursor cursor = store.query();
                uiHandler.post(new Runnable() {
                    public void run() {
                        // After onDestroy nothing would close this cursor, so it is closed here.
                        if (isDestroyed()) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return;
                        }
                        adapter.changeCursor(cursor);
                        // An adapter with no cursor counts 0 rows, so the empty text also shows
                        // when the query returned null.
                        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geolocation, menu);
        return true;
    }

    protected void onDestroy() {
        // changeCursor(null) closes the current cursor. The adapter is null only if onCreate never
        // reached its assignment.
        if (this.adapter != null) {
            this.adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity and returns true without calling the superclass.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_geolocation_clear_all:
                doClear(null);
                break;
            case R.id.action_geolocation_clear_allowed:
                doClear(State.ALLOW);
                break;
            case R.id.action_geolocation_clear_denied:
                doClear(State.DENY);
                break;
        }
        // The clear items break out here and return the superclass result after the store has been
        // changed.
        return super.onOptionsItemSelected(item);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A UI-thread Handler that load() uses to post query results back.
        this.uiHandler = new Handler();
        this.res = getResources();
        this.sp10 = LayoutUtil.spToPx(this, 10);
        setContentView(R.layout.activity_geolocation_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.store = new GeolocationStore(this);
        this.adapter = new Adapter();
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this.onListItemClickListener);
        this.emptyView = (TextView) findViewById(R.id.empty);
        setupActionBar();
        // The first load comes last because the posted result needs the adapter and the empty view
        // already assigned.
        load();
    }

    private void setupActionBar() {
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
