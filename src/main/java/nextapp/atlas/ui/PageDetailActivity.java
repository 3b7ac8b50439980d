/*
 * Shows details of one page in four swipeable tabs: info, performance, resources and page source.
 * Every tab fragment reads the same PageDetail, stored as a serialized extra in the launching
 * intent. The two table tabs share a base that builds a scrolling InfoTable and fills it only when
 * a detail exists. The resources tab lists resource URLs and can hand one back to the caller to
 * open. The source tab fetches the page text on a background thread and swaps it in on the UI
 * thread when done.
 */
package nextapp.atlas.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.Source;
import nextapp.atlas.model.PageDetail;
import nextapp.atlas.ui.widget.TextDocumentView;
import nextapp.maui.text.StringUtil;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.widget.InfoTable;

/**
 * Hosts the tabbed pager; the toolbar's up arrow closes the activity.
 */
public class PageDetailActivity extends AppCompatActivity {
    
    /**
     * Supplies the four tab fragments and their titles; the TabLayout builds its tabs from it.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;
    
    private ViewPager viewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Must run after the adapter is set, because the TabLayout reads page count and titles
        // from it.
        tabLayout.setupWithViewPager(viewPager);
        
        setupActionBar();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow, turned on in setupActionBar, simply closes this screen rather than
            // navigating to a parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * The action bar can be null if the theme supplies none, so the up arrow is only enabled when
     * one exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /**
     * Maps pager positions 0 to 3 to the info, performance, resources and source tabs.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new InfoFragment();
                    break;
                case 1:
                    fragment = new PerformanceFragment();
                    break;
                case 2:
                    fragment = new ResourcesFragment();
                    break;
                case 3:
                    fragment = new SourceFragment();
                    break;
                // Not reached while getCount returns 4; it keeps a non-null fragment for any other
                // position.
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }
        
        @Override
        public int getCount() {
            // Has to match the cases handled in getItem and getPageTitle.
            return 4;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale, so casing follows its
            // language rules.
            Locale locale = Locale.getDefault();
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.page_detail_tab_info).toUpperCase(locale);
                    break;
                case 1:
                    title = getString(R.string.page_detail_tab_performance).toUpperCase(locale);
                    break;
                case 2:
                    title = getString(R.string.page_detail_tab_resources).toUpperCase(locale);
                    break;
                case 3:
                    title = getString(R.string.page_detail_tab_source).toUpperCase(locale);
                    break;
                default:
                    title = null;
                    break;
            }
            return title;
        }
    }
    
    /**
     * Downloads and shows the page source; the view and the fetch survive tab views being
     * destroyed and recreated.
     */
    public static class SourceFragment extends AbstractFragment {
    
        /**
         * Built once per fragment instance and reused, so a recreated view does not trigger a
         * second download.
         */
        private FrameLayout contentLayout;
        
        /**
         * Created when the fragment is constructed on the UI thread, so posts from the worker
         * thread run there.
         */
        private final Handler uiHandler = new Handler();
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The first call creates the container and starts the fetch; later calls return the
            // same container.
            if (contentLayout == null) {
                contentLayout = new FrameLayout(activity);
                doRetrieveSource();
            } else {
                // A view can have only one parent, so the kept container is detached from its old
                // parent before being returned again.
                ViewGroup parent = (ViewGroup) contentLayout.getParent();
                if (parent != null) {
                    parent.removeView(contentLayout);
                }
            }
            
            return contentLayout;
        }
    
        /**
         * The cookie is read on the calling thread, then a worker thread fetches the page and
         * posts the result back. With no detail, nothing is fetched and the container stays empty.
         */
        private void doRetrieveSource() {
            final PageDetail detail = getDetail();
            if (detail != null) {
                final String cookie;
                // Private browsing sends no cookie, so the fetch does not use the stored session.
                if (detail.privateBrowsing) {
                    cookie = null;
                } else {
                    cookie = CookieManager.getInstance().getCookie(detail.url);
                }
                
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed desktop-browser user-agent string is sent with the request; a
                        // null result means the fetch failed.
                        final List<String> source = Source.getUrl(detail.url, "Mozilla/5.0 (X11; Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.141 Safari/537.36", cookie);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread; either outcome replaces whatever the
                                // container holds.
                                if (source == null) {
                                    displayError();
                                } else {
                                    displaySource(source);
                                }
                            }
                        });
                    }
                });
                
                t.start();
            }
            
        }
    
        /**
         * Shows a message naming the page URL. It is only reached after doRetrieveSource found a
         * non-null detail.
         */
        private void displayError() {
            PageDetail detail = getDetail();
            TextView errorText = new TextView(activity);
            errorText.setText(activity.getString(R.string.source_error_generic, detail.url));
            
            contentLayout.removeAllViews();
            contentLayout.addView(errorText);
        }
    
        /**
         * Shows the source lines in a fixed-width font, replacing any earlier content.
         */
        private void displaySource(List<String> source) {
            TextDocumentView docView = new TextDocumentView(activity);
            docView.setFixedFont(true);
            docView.setLines(source);
            contentLayout.removeAllViews();
            contentLayout.addView(docView);
        }
    }
    
    /**
     * Lists the URLs of the resources the page loaded. Tapping one asks whether to open it in the
     * browser.
     */
    public static class ResourcesFragment extends AbstractFragment {
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            final PageDetail detail = getDetail();
            // 10sp converted to pixels: it gives horizontal row padding, and half of it (5sp)
            // gives vertical padding.
            final int sp10 = LayoutUtil.spToPx(activity, 10);
    
            ListView resourceListView = new ListView(activity);
    
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    // No detail or no metrics means no resources to list.
                    return detail == null || detail.metrics == null ? 0 : detail.metrics.getResourceListSize();
                }
                
                @Override
                public Object getItem(int position) {
                    return detail.metrics.getResourceListUrl(position);
                }
                
                @Override
                public long getItemId(int position) {
                    return position;
                }
                
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView;
                    String url = (String) getItem(position);
                    boolean filtered = detail.metrics.isResourceFiltered(url);
                    // Rows are reused when possible; only new rows get the padding and the
                    // two-line ellipsized layout.
                    if (convertView instanceof TextView) {
                        textView = (TextView) convertView;
                    } else {
                        textView = new TextView(activity);
                        textView.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
                        textView.setMaxLines(2);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                            
                    // The colour is set on every bind, 0 for unfiltered URLs, so a reused row
                    // never keeps the highlight of a filtered one.
                    textView.setBackgroundColor(filtered ? 0x3faf0000 : 0);
                    textView.setText(url);
                    return textView;
                }
            };
            
            resourceListView.setAdapter(adapter);
            resourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String url = (String) adapter.getItem(position);
        
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.page_detail_resource_dialog_title).setMessage(url)
                            .setPositiveButton(R.string.page_detail_resource_dialog_option_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the chosen URL back as this activity's result, then
                                    // finishes so the caller can act on it.
                                    Atlas.setResultOpenUrl(activity, url, true);
                                    activity.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).create().show();
                }
            });
            
            return resourceListView;
        }
    }
    
    /**
     * Shows the URL and title, then load metrics, or a notice when the page has no metrics.
     */
    public static class PerformanceFragment extends AbstractTableFragment {
        
        @Override
        void renderData(InfoTable table, PageDetail detail) {
            table.addTextItem(R.string.page_detail_prompt_url, detail.url);
            table.addTextItem(R.string.page_detail_prompt_title, detail.title);
            
            table.addHeading(R.string.page_detail_heading_performance);
            if (detail.metrics == null) {
                table.addTextItem(R.string.page_detail_status_no_metrics);
            } else {
                int initialResourceCount = detail.metrics.getInitialResourceCount();
                int initialFilteredResourceCount = detail.metrics.getInitialFilteredResourceCount();
                int resourceCount = detail.metrics.getResourceCount();
                int filteredResourceCount = detail.metrics.getFilteredResourceCount();
            
                boolean finished = detail.metrics.isFinished();
                addBoolean(table, R.string.page_detail_prompt_loading_complete, finished);
                // A negative initial count means no initial-render figures exist, so that
                // subsection is left out.
                if (initialResourceCount >= 0) {
                    table.addSubheading(R.string.page_detail_heading_initial_load_render_resources);
                    table.addTextItem(R.string.page_detail_prompt_retrieved_resources, String.valueOf(initialResourceCount));
                    table.addTextItem(R.string.page_detail_prompt_filtered_resources, String.valueOf(initialFilteredResourceCount));
                }
                table.addSubheading(R.string.page_detail_heading_total_resources);
                table.addTextItem(R.string.page_detail_prompt_retrieved_resources, String.valueOf(resourceCount));
                table.addTextItem(R.string.page_detail_prompt_filtered_resources, String.valueOf(filteredResourceCount));
                long loadTime = detail.metrics.getLoadTime();
                // A negative load time is treated as unknown and not shown.
                if (loadTime >= 0) {
                    table.addTextItem(R.string.page_detail_prompt_load_time, activity.getString(R.string.format_time_ms, loadTime));
                }
                long filterTime = detail.metrics.filterTime;
                // Filter time is divided by a million before the millisecond format, so it is held
                // in nanoseconds: 3,500,000 shows as 3 ms, with integer division dropping the
                // remainder.
                table.addTextItem(R.string.page_detail_prompt_filter_time, activity.getString(R.string.format_time_ms, filterTime / 1000 / 1000));
                table.addTextItem(R.string.page_detail_prompt_rx_bytes, StringUtil.formatBytes(detail.metrics.getRx(), false));
                table.addTextItem(R.string.page_detail_prompt_tx_bytes, StringUtil.formatBytes(detail.metrics.getTx(), false));
            }
        }
    }
    
    /**
     * Shows URL, title, browsing settings and one numbered block per content filter.
     */
    public static class InfoFragment extends AbstractTableFragment {

        @Override
        void renderData(InfoTable table, PageDetail detail) {
            table.addTextItem(R.string.page_detail_prompt_url, detail.url);
            table.addTextItem(R.string.page_detail_prompt_title, detail.title);
            
            table.addHeading(R.string.page_detail_heading_configuration);
            // The experience value is shown through its own string form; its javascript and images
            // flags get separate yes/no rows.
            table.addTextItem(R.string.page_detail_prompt_experience, String.valueOf(detail.experience));
            addBoolean(table, R.string.page_detail_prompt_javascript, detail.experience.javascript);
            addBoolean(table, R.string.page_detail_prompt_load_images, detail.experience.images);
            addBoolean(table, R.string.page_detail_prompt_desktop_mode, detail.desktopMode);
            addBoolean(table, R.string.page_detail_prompt_private_browsing, detail.privateBrowsing);
            
            table.addHeading(R.string.page_detail_heading_content_filtering);
            // Filters are numbered from 1 in their headings, in collection order.
            int i = 1;
            for (PageDetail.FilterDetail filterDetail: detail.filterDetailCollection) {
                table.addSubheading(getResources().getString(R.string.page_detail_heading_filter_format, i));
                // A filter counts as enabled exactly when it has a name.
                addBoolean(table, R.string.page_detail_prompt_enabled, filterDetail.filterName != null);
                table.addTextItem(R.string.page_detail_prompt_filter, filterDetail.filterName);
                table.addTextItem(R.string.page_detail_prompt_rule_count, String.valueOf(filterDetail.filterRuleCount));
                table.addTextItem(R.string.page_detail_prompt_last_update, StringUtil.formatDateTimeAbsoluteAndRelative(activity, filterDetail.filterLastUpdate, true));
                i++;
            }
        }
    }
    
    /**
     * Base for the info and performance tabs: builds a scrolling InfoTable, then lets the subclass
     * fill it.
     */
    public abstract static class AbstractTableFragment extends AbstractFragment {
        
        /**
         * Only called with a non-null detail, so implementations need not check for null.
         */
        abstract void renderData(InfoTable table, PageDetail detail);

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int sp10 = LayoutUtil.spToPx(activity, 10);
            PageDetail pageDetail = getDetail();
    
            ScrollView scrollView = new ScrollView(activity);
            InfoTable table = new InfoTable(activity);
            // Label and value columns share width in a 20:30 ratio.
            table.setColumnWeighting(20, 30);
            table.setBackgroundLight(true);
            table.setPadding(sp10, 0, sp10, 0);
            scrollView.addView(table);
    
            if (pageDetail != null) {
                renderData(table, pageDetail);
            }
            
            return scrollView;
        }
        
        /**
         * Resolves the yes or no text here and passes it to InfoTable as a string.
         */
        void addBoolean(InfoTable table, String text, boolean yes) {
            table.addTextItem(text, activity.getString(yes ? R.string.generic_yes: R.string.generic_no));
        }

        /**
         * Passes the label and the yes or no resource ids straight to InfoTable, which looks them
         * up itself.
         */
        void addBoolean(InfoTable table, int text, boolean yes) {
            table.addTextItem(text, yes ? R.string.generic_yes : R.string.generic_no);
        }
    }
    
    /**
     * Caches the host activity and reads the page detail from its intent.
     */
    public static abstract class AbstractFragment extends Fragment {
        
        protected FragmentActivity activity;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Stored in onCreate, so getDetail and every use of activity must come after this, as
            // in onCreateView.
            activity = getActivity();
        }
        
        /**
         * Returns null when the intent carries no extras at all. Otherwise it returns the
         * serializable page-detail extra, which is null if that key is absent.
         */
        PageDetail getDetail() {
            Intent intent = activity.getIntent();
            Bundle extras = intent.getExtras();
            return extras == null ? null: (PageDetail) extras.getSerializable("nextapp.atlas.EXTRA.PAGE_DETAIL");
        }
    }
    
}
