/*
 * Lists every domain known to SiteDataStore, one row per domain, with badges showing its mode,
 * experience and content filter. Tapping a row opens SiteDataDialog and saves the edited settings.
 * A long press starts a multi-select action mode whose delete action asks for confirmation,
 * deletes the checked domains on a background thread and then rebuilds the adapter. Each row loads
 * its SiteData on a worker thread and renders it through uiHandler. A non-null
 * siteManagerActionModeCallback marks selection mode, and both click handlers branch on it.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import nextapp.atlas.Experience;
import nextapp.atlas.R;
import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.data.site.SiteDataStore;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * An {@link android.app.Activity} which displays a list of domains and allows
 * for editing their settings and deletion of one or more entries.
 */
public class SiteManagerActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the UI thread, so it is bound to that thread's
     * looper, and background threads post UI updates through it.
     */
    private final Handler uiHandler = new Handler();
    private Adapter adapter;
    private Resources res;
    /**
     * Non-null only from the long press that starts selection until onDone resets it.
     */
    private SiteManagerActionModeCallback siteManagerActionModeCallback;
    /**
     * 10sp converted to pixels and used as padding; half of it spaces the row badges.
     */
    private int sp10;
    private boolean wideDisplay = false;
    private ListView listView;

    /**
     * The store deletion runs off the UI thread, and the rebuild is posted back because updateData
     * touches the ListView.
     */
    private void doDelete(final String[] domains) {
        Runnable r = new Runnable() {
            public void run() {
                SiteDataStore.delete(SiteManagerActivity.this, domains);

                uiHandler.post(new Runnable() {
                    public void run() {
                        updateData();
                    }
                });
            }
        };

        new Thread(r).start();
    }

    private void doDeleteConfirm(final String[] domains) {
        String message;
        // One domain is named in the message; for example, three domains use the plural format
        // with the count 3.
        if (domains.length == 1) {
            message = res.getString(R.string.site_manager_delete_dialog_message_format, domains[0]);
        } else {
            message = res.getString(R.string.site_manager_delete_dialog_message_plural_format, domains.length);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.site_manager_delete_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends selection mode before deleting. The domains array was built
                        // already, so clearing the checked items in onDone does not change what
                        // gets deleted.
                        siteManagerActionModeCallback.complete();
                        doDelete(domains);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    private void doEdit(final String domain, SiteData siteData) {
        SiteDataDialog dialog = new SiteDataDialog(this, domain, siteData);
        dialog.setOnSaveListener(new SiteDataDialog.OnSaveListener() {
            public void onSave(SiteData newSiteData) {
                SiteDataStore.save(SiteManagerActivity.this, domain, newSiteData);
                // Only redraws with the same adapter. Each rebound row calls setDomain, which
                // reloads its SiteData from the store.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();

        sp10 = LayoutUtil.spToPx(this, 10);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by density gives the width in dp. For example, 1080 px at density 3.0 is
        // 360 dp, which is not wide, while 1600 px at 2.0 is 800 dp, which is wide.
        wideDisplay = dm.widthPixels / dm.density >= 550;

        setContentView(R.layout.activity_site_manager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupActionBar();

        listView = (ListView) findViewById(R.id.list_view);

        // Must come after listView is found, because updateData sets the adapter on it.
        updateData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode a tap edits the row, and the instanceof check skips the
                // empty-list label, which is a plain TextView. In multiple-choice mode the
                // ListView has already toggled the row's check before this listener runs, so only
                // the count is refreshed.
                if (siteManagerActionModeCallback == null) {
                    if (view instanceof SiteItemView) {
                        SiteItemView siteItemView = (SiteItemView) view;
                        doEdit(siteItemView.domain, siteItemView.siteData);
                    }
                } else {
                    siteManagerActionModeCallback.setSelectionCount(listView.getCheckedItemCount());
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row shown for an empty list cannot start or join a selection.
                if (adapter.getDomainCount() == 0) {
                    return true;
                }
                if (siteManagerActionModeCallback == null) {
                    // Must be set before any check is toggled, because setItemChecked does nothing
                    // in CHOICE_MODE_NONE.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    siteManagerActionModeCallback = new SiteManagerActionModeCallback(SiteManagerActivity.this);
                    siteManagerActionModeCallback.setOnActionListener(new SiteManagerActionModeCallback.OnActionListener() {
                        @Override
                        public void onDelete() {
                            // getCheckedItemIds works only with stable ids, and here each id
                            // equals its position because getItemId returns the index.
                            long[] ids = listView.getCheckedItemIds();
                            String[] domains = new String[ids.length];
                            for (int i = 0; i < ids.length; ++i) {
                                domains[i] = adapter.getDomain(ids[i]);
                            }
                            doDeleteConfirm(domains);
                        }

                        @Override
                        public void onDone() {
                            long[] ids = listView.getCheckedItemIds();
                            for (long id : ids) {
                                // Casting the id back to an int gives the position, since ids are
                                // positions.
                                listView.setItemChecked((int) id, false);
                            }

                            siteManagerActionModeCallback = null;
                            adapter.notifyDataSetChanged();

                            // The switch back to CHOICE_MODE_NONE is posted, so it runs after this
                            // callback returns. The field is already null by then, so later taps
                            // edit again.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                                }
                            });
                        }
                    });
                    ActionMode actionMode = startSupportActionMode(siteManagerActionModeCallback);
                    if (actionMode == null) {
                        return true;
                    }
                }
                // The long press toggles its own row, including the row that started the mode, and
                // the shown count follows.
                listView.setItemChecked(position, !listView.isItemChecked(position));
                siteManagerActionModeCallback.setSelectionCount(listView.getCheckedItemCount());

                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean newWideDisplay = dm.widthPixels / dm.density >= 550;
        // Only crossing the 550 dp threshold triggers a rebuild, because row text sizes are fixed
        // when rows are built. updateData installs a new adapter, so rows are built again with the
        // new sizes.
        if (wideDisplay != newWideDisplay) {
            wideDisplay = newWideDisplay;
            // Skips the rebuild while no adapter has been set yet.
            if (adapter != null) {
                updateData();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A new adapter is built instead of calling notifyDataSetChanged, because the domain list is
     * read from the store only in the Adapter constructor.
     */
    private void updateData() {
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    /**
     * Holds a snapshot of the domains taken at construction, with each position used as its item
     * id. With no domains it reports one row, the empty-list label.
     */
    private class Adapter extends BaseAdapter {
        private final String[] domains;

        private Adapter() {
            domains = SiteDataStore.getDomains(SiteManagerActivity.this);
        }

        @Override
        public int getCount() {
            // For example, zero domains gives a count of 1 so the placeholder shows, and five
            // domains gives 5.
            return domains.length == 0 ? 1 : domains.length;
        }

        /**
         * Returns the real number of domains, unlike getCount, so callers can tell the placeholder
         * row apart.
         */
        public int getDomainCount() {
            return domains.length;
        }

        @Override
        public Object getItem(int i) {
            return domains.length == 0 ? "" : domains[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Indexes the snapshot directly, because an id from getItemId is a position.
         */
        public String getDomain(long id) {
            return domains[(int) id];
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (domains.length == 0) {
                // The placeholder is built new on every call and is never recycled.
                TextView label = new TextView(SiteManagerActivity.this);
                label.setText(R.string.site_manager_value_empty);
                label.setTextSize(24);
                label.setTypeface(Typefaces.LIGHT);
                label.setPadding(sp10, sp10, sp10, sp10);
                return label;
            } else {
                // Within one adapter every row is either the placeholder or a SiteItemView, so a
                // recycled view here can be cast.
                SiteItemView siteItemView = view == null ? new SiteItemView() : (SiteItemView) view;
                siteItemView.setDomain(domains[i]);
                return siteItemView;
            }
        }
    }

    /**
     * Row for one domain: a name label followed by a strip of three StateView badges. setDomain
     * clears the cached data, shows loading badges and starts a thread that loads SiteData.
     * renderRunnable then redraws the row on the UI thread.
     */
    private class SiteItemView extends LinearLayout {
        private final LinearLayout stateContainer;
        private final StateView modeView;
        private final StateView experienceView;
        private final StateView filterView;
        private final TextView nameView;
        /**
         * A single Runnable instance lets removeCallbacks drop a render that is still queued
         * before another is posted.
         */
        private final Runnable renderRunnable = new Runnable() {
            @Override
            public void run() {
                renderData();
            }
        };
        /**
         * Written by setDomain on the UI thread and read again by the loader thread to spot a
         * rebound row.
         */
        private String domain;
        private SiteData siteData;

        private SiteItemView() {
            super(SiteManagerActivity.this);

            setPadding(sp10, sp10, sp10, sp10);
            setBackgroundResource(R.drawable.bg_listview_item);

            nameView = new TextView(SiteManagerActivity.this);
            nameView.setTextSize(wideDisplay ? 18 : 15);
            nameView.setTypeface(Typefaces.LIGHT);
            nameView.setLayoutParams(LayoutUtil.linear(true, false, 3));
            addView(nameView);

            stateContainer = new LinearLayout(SiteManagerActivity.this);
            stateContainer.setHorizontalFadingEdgeEnabled(true);
            stateContainer.setLayoutParams(LayoutUtil.linear(true, false, 2));
            addView(stateContainer);

            modeView = new StateView(SiteManagerActivity.this);
            modeView.setTextLarge(wideDisplay);
            stateContainer.addView(modeView);

            experienceView = new StateView(SiteManagerActivity.this);
            experienceView.setTextLarge(wideDisplay);
            experienceView.setLayoutParams(LayoutUtil.linearWithMargins(false, sp10 / 2, 0, 0, 0));
            stateContainer.addView(experienceView);

            filterView = new StateView(SiteManagerActivity.this);
            filterView.setText(R.string.site_view_filter_short);
            filterView.setColor(res.getColor(R.color.md_red_400), 0);
            filterView.setActive(true);
            filterView.setTextLarge(wideDisplay);
            filterView.setLayoutParams(LayoutUtil.linearWithMargins(false, sp10 / 2, 0, 0, 0));
            stateContainer.addView(filterView);

            // siteData is still null here, so the row first shows the loading state.
            renderData();
        }

        private void renderData() {
            // Read once into a local so that a load finishing during rendering cannot switch the
            // data partway through.
            SiteData data = siteData;
            if (data == null) {
                modeView.setText(R.string.state_view_loading);
                modeView.setColor(0xFF4F4F4F, 0);
                modeView.setActive(true);

                experienceView.setText(R.string.state_view_loading);
                experienceView.setColor(0xFF4F4F4F, 0);
                experienceView.setActive(true);

                // The filter badge stays hidden until data is loaded, because its text and color
                // are fixed and only its visibility varies.
                filterView.setVisibility(View.GONE);
            } else {
                boolean desktop = data.isDesktopMode();
                modeView.setText(data.isDesktopMode() ? R.string.site_view_mode_desktop : R.string.site_view_mode_mobile);
                if (desktop) {
                    modeView.setColor(res.getColor(R.color.md_indigo_400), 0);
                } else {
                    modeView.setColor(res.getColor(R.color.md_deep_purple_400), 0);
                }
                modeView.setActive(true);

                Experience experience = data.getExperience();
                // If the Experience value matches no case, both ids stay 0 and the experience
                // badge keeps its previous text and color.
                int experienceTextId = 0;
                int experienceColorId = 0;
                switch (experience) {
                    case HIFI:
                        experienceTextId = R.string.site_view_experience_hifi;
                        experienceColorId = R.color.md_teal_800;
                        break;
                    case LOFI:
                        experienceTextId = R.string.site_view_experience_lofi;
                        experienceColorId = R.color.md_green_400;
                        break;
                    case MINIMUM:
                        experienceTextId = R.string.site_view_experience_minimum;
                        experienceColorId = R.color.md_orange_800;
                        break;
                }
                if (experienceTextId != 0) {
                    experienceView.setText(experienceTextId);
                    experienceView.setColor(res.getColor(experienceColorId), 0);
                    experienceView.setActive(true);
                }

                filterView.setVisibility(data.isContentFilter() ? View.VISIBLE : View.GONE);
            }
        }

        private void loadData() {
            // Runs on the background thread started by setDomain. Rendering is posted to the UI
            // thread. A row rebound to another domain meanwhile leaves siteData to that domain's
            // load.
            String loadDomain = domain;
            SiteData loadedData = SiteDataStore.load(SiteManagerActivity.this, loadDomain);
            if (!loadDomain.equals(domain)) {
                return;
            }
            siteData = loadedData;
            // Drops any render still pending before posting a new one, so the row renders once per
            // completed load.
            uiHandler.removeCallbacks(renderRunnable);
            uiHandler.post(renderRunnable);
        }

        private void setDomain(String domain) {
            // Cleared first so that a recycled row shows loading badges instead of the previous
            // domain's data.
            siteData = null;

            this.domain = domain;
            renderData();

            nameView.setText(domain);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            };
            new Thread(r).start();
        }
    }
}
