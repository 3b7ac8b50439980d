/*
 * Runs a four-page first-run setup screen: a ViewPager with tabs shows a greeting, a
 * content-filter chooser, usage tips and a start page. The activity holds the chosen filter source
 * list and a flag saying whether that list must be written out, and both survive instance-state
 * saving. FilterFragment passes each new choice up through the activity's OnUpdateListener.
 * StartFragment's button calls onFinish, which writes the filters only if flagged, marks setup
 * complete, sets the result code and closes. Each page builds its views in code through
 * ContentLayout, which stacks views vertically and tracks the top margin for the next one.
 */
package nextapp.atlas.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.atlas.ui.filter.FilterSelectDialog;
import nextapp.atlas.ui.filter.FilterStatusView;
import nextapp.atlas.ui.widget.MaterialCircle;
import nextapp.atlas.ui.widget.MaterialShadow;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * Holds the setup state for its pages, which are static nested fragments that reach it through the
 * shared listener and, for the filter list, by casting their host activity to this class.
 */
public class SetupActivity extends AppCompatActivity {
    /**
     * The filter sources shown and edited during setup; onFilterSourcesChange replaces the
     * reference rather than changing the collection.
     */
    private Collection<String> filterSources;
    /**
     * True when filterSources must be written on finish: set when defaults stand in for an empty
     * stored list, and on every report from the filter dialog, even if the selection is unchanged.
     */
    private boolean filterSourcesUpdated = false;

    private SectionsPagerAdapter sectionsPagerAdapter;

    private ViewPager viewPager;

    /**
     * While false, the back button does nothing, so setup ends through the start page's button.
     */
    private boolean enableEarlyExit;

    /**
     * Channel from the page fragments back to the activity.
     */
    private interface OnUpdateListener {
        void onFilterSourcesChange(Collection<String> filterSources);
        void onFinish();

    }

    /**
     * One instance is handed to every ContentFragment; being an anonymous inner class, it writes
     * the activity's fields directly.
     */
    private final OnUpdateListener onUpdateListener = new OnUpdateListener() {
        @Override
        public void onFinish() {
            // save runs first so the result code is already set when finish closes the activity.
            save();
            finish();
        }

        @Override
        public void onFilterSourcesChange(Collection<String> filterSources) {
            filterSourcesUpdated = true;
            SetupActivity.this.filterSources = filterSources;
        }
    };

    @Override
    public void onBackPressed() {
        if (enableEarlyExit) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the extra counts, not its value.
        enableEarlyExit = getIntent().hasExtra("nextapp.atlas.EXTRA.ENABLE_EARLY_EXIT");

        // A screen re-created after a configuration change or process restore keeps the choice
        // made so far.
        if (savedInstanceState != null) {
            filterSources = savedInstanceState.getStringArrayList("filterSources");
            filterSourcesUpdated = savedInstanceState.getBoolean("filterSourcesUpdated");
        }
        // Null on a first launch or when the saved bundle had no list. For example, if stored
        // settings return an empty list, the defaults are loaded and flagged so that they are
        // written on finish.
        if (filterSources == null) {
            Settings settings = new Settings(this);
            filterSources = settings.getFilterSources();
            if (filterSources == null || filterSources.size() == 0) {
                filterSources = DefaultFilter.getDefaultSources(this);
                filterSourcesUpdated = true;
            }
        }

        setContentView(R.layout.activity_setup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        // Pages are created on demand by the adapter, and the tab strip takes its labels from
        // getPageTitle.
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because Bundle.putStringArrayList takes that type, while
        // filterSources may be any Collection.
        outState.putStringArrayList("filterSources", new ArrayList<String>(filterSources));
        outState.putBoolean("filterSourcesUpdated", filterSourcesUpdated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the filter list only when it was defaulted or changed, so a list read unchanged from
     * settings is not written back.
     */
    private void save() {
        Settings settings = new Settings(this);
        if (filterSourcesUpdated) {
            settings.setFilterSources(filterSources);
        }
        // Setup is marked complete whether or not the filters changed. The caller then receives
        // RESULT_ID_SETTINGS_UPDATE.
        settings.setInitialSetupComplete();
        setResult(Atlas.RESULT_ID_SETTINGS_UPDATE);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Final page with a large round button between expanding spaces weighted 1 above and 2 below,
     * so one third of the free height goes above the button and two thirds below. Scrolling is off
     * because a ScrollView lets its child take its content height, which leaves the weighted
     * spaces no height to share.
     */
    public static class StartFragment extends ContentFragment {
        @Override
        protected boolean isScrollEnabled() {
            return false;
        }

        @Override
        protected void createContent() {
            Context context = getActivity();

            contentLayout.addTitle(R.string.setup_start_main_title);
            contentLayout.addExpandingSpace(1);

            MaterialCircle startButton = new MaterialCircle(context);
            startButton.setShadow(MaterialShadow.Z3);
            // The circle's size is ten times the pixel size of 10sp, so 100sp.
            startButton.setSize(10 * sp10);
            startButton.setText(R.string.setup_start_button_text);
            startButton.setTypeface(Typefaces.CONDENSED);
            startButton.setTextSize(20f);
            startButton.setTextColor(Color.BLACK);
            startButton.setColor(Color.WHITE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onUpdateListener is the activity's, set in SectionsPagerAdapter.getItem and
                    // again in onCreateView for a fragment the framework re-creates.
                    if (onUpdateListener != null) {
                        onUpdateListener.onFinish();
                    }
                }
            });

            contentLayout.addItemView(startButton, Gravity.CENTER_HORIZONTAL, false);
            contentLayout.addExpandingSpace(2);
        }
    }

    /**
     * Tips page with sample state badges. Each block builds a row of StateViews that all have
     * weight 1, so they share the row width evenly; for example, the three badges in the second
     * block each take a third, less their margins.
     */
    public static class QuickTipsFragment extends ContentFragment {
        @Override
        protected void createContent() {
            contentLayout.addTitle(R.string.setup_quick_tips_main_title);
            contentLayout.addTextWithIcon(R.string.setup_quick_tips_slideout_right, R.drawable.ic_control_panel_white_24dp);
            contentLayout.addExtraSpace();

            {
                // A LinearLayout is horizontal by default, so the badges sit side by side.
                LinearLayout container = new LinearLayout(activity);
                StateView stateView = new StateView(activity, R.string.site_view_mode_desktop,
                        res.getColor(R.color.md_indigo_800), res.getColor(R.color.md_indigo_a200), true);
                stateView.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                stateView.setActive(true);
                container.addView(stateView);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false, 1);
                // Half of sp10 on each side gives a full sp10 gap between neighbouring badges.
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateView.setLayoutParams(layoutParams);
                StateView stateViewMobile = new StateView(activity, R.string.site_view_mode_mobile,
                        res.getColor(R.color.md_deep_purple_800), res.getColor(R.color.md_deep_purple_a200), true);
                stateViewMobile.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                stateViewMobile.setActive(true);
                layoutParams = LayoutUtil.linear(true, false, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateViewMobile.setLayoutParams(layoutParams);
                container.addView(stateViewMobile);
                contentLayout.addItemView(container);
                contentLayout.addText(R.string.setup_quick_tips_desktop_mobile);
                contentLayout.addExtraSpace();
            }

            {
                LinearLayout container = new LinearLayout(activity);
                StateView stateView = new StateView(activity, R.string.site_view_experience_hifi,
                        res.getColor(R.color.md_teal_800), res.getColor(R.color.md_teal_a700), true);
                stateView.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                stateView.setActive(true);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateView.setLayoutParams(layoutParams);
                container.addView(stateView);

                // The stateView variable is reused once the previous badge is in the container,
                // because the container keeps its own reference.
                stateView = new StateView(activity, R.string.site_view_experience_lofi,
                        res.getColor(R.color.md_green_800), res.getColor(R.color.md_green_a700), true);
                stateView.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                stateView.setActive(true);
                layoutParams = LayoutUtil.linear(true, false, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateView.setLayoutParams(layoutParams);
                container.addView(stateView);

                stateView = new StateView(activity, R.string.site_view_experience_minimum,
                        res.getColor(R.color.md_amber_800), res.getColor(R.color.md_amber_a200), true);
                stateView.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                stateView.setActive(true);
                layoutParams = LayoutUtil.linear(true, false, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateView.setLayoutParams(layoutParams);
                container.addView(stateView);

                contentLayout.addSubtitle(R.string.setup_quick_tips_experience);
                contentLayout.addItemView(container);
                contentLayout.addText(R.string.setup_quick_tips_experience_hifi);
                contentLayout.addText(R.string.setup_quick_tips_experience_lofi);
                contentLayout.addText(R.string.setup_quick_tips_experience_minimum);
                contentLayout.addExtraSpace();
            }

            {
                // A single badge with weight 1 takes the whole row width.
                LinearLayout container = new LinearLayout(activity);
                StateView stateView = new StateView(activity, R.string.site_view_filter,
                        res.getColor(R.color.md_red_800), res.getColor(R.color.md_red_a100), true);
                stateView.setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false, 1);
                layoutParams.leftMargin = layoutParams.rightMargin = sp10 / 2;
                stateView.setLayoutParams(layoutParams);
                stateView.setActive(true);
                container.addView(stateView);
                contentLayout.addItemView(container);
                contentLayout.addText(R.string.setup_quick_tips_content_filter);
            }

            contentLayout.addSubtitle(R.string.setup_quick_tips_save_title);
            contentLayout.addText(R.string.setup_quick_tips_save_description);
        }
    }

    /**
     * Filter page: shows the current sources in a status view that opens a selection dialog when
     * tapped.
     */
    public static class FilterFragment extends ContentFragment {
        /**
         * Set by SectionsPagerAdapter.getItem, before the view is created. A fragment the
         * framework re-creates itself takes the activity's when its view is created.
         */
        private Collection<String> filterSources;

        @Override
        protected void createContent() {
            if (filterSources == null) {
                // The cast requires the host activity to be a SetupActivity.
                filterSources = ((SetupActivity) activity).filterSources;
            }
            contentLayout.addTitle(R.string.setup_content_filter_main_title);
            contentLayout.addText(R.string.setup_content_filter_message_1);
            contentLayout.addText(R.string.setup_content_filter_message_2);
            contentLayout.addExtraSpace();
            contentLayout.addSubtitle(R.string.setup_content_filter_choose_prompt);

            final FilterStatusView statusView = new FilterStatusView(getActivity());
            statusView.setFilters(filterSources);
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterSelectDialog dialog = new FilterSelectDialog(getActivity());
                    // The dialog starts from the fragment's current list, so reopening it shows
                    // the latest choice.
                    dialog.setFilterSources(filterSources);
                    dialog.setOnUpdateListener(new FilterSelectDialog.OnUpdateListener() {
                        @Override
                        public void onUpdate(Collection<String> sources) {
                            // The fragment keeps its own reference and also informs the activity,
                            // so the status view, later dialogs and the value saved on finish all
                            // use the new list.
                            filterSources = sources;
                            statusView.setFilters(sources);
                            if (onUpdateListener != null) {
                                onUpdateListener.onFilterSourcesChange(sources);
                            }
                        }
                    });
                    dialog.show();
                }
            });

            contentLayout.addText(R.string.setup_content_filter_choose_direction_above);
            contentLayout.addItemView(statusView);
            contentLayout.addText(R.string.setup_content_filter_choose_direction_below);
        }
    }

    /**
     * Welcome page. Three expanding spaces of equal weight 4 split the leftover height evenly:
     * above the title, below the title, and below the messages, above the license line. Spacers
     * are turned off, so items get no top margins from nextSpacer, and the only fixed gap is the
     * addSpace between the two messages.
     */
    public static class HelloFragment extends ContentFragment {
        @Override
        protected boolean isScrollEnabled() {
            return false;
        }

        @Override
        protected void createContent() {
            contentLayout.useSpacers = false;

            contentLayout.addExpandingSpace(4);

            contentLayout.addSupertitle(R.string.setup_hello_main_title);

            contentLayout.addExpandingSpace(4);

            // An indent of 6 gives a left padding of six times sp10, so 60sp.
            contentLayout.addSubtitle(R.string.setup_hello_message_1, 6);
            contentLayout.addSpace();
            contentLayout.addSubtitle(R.string.setup_hello_message_2, 6);

            contentLayout.addExpandingSpace(4);

            // addText returns its TextView, so the license line can be restyled and made tappable
            // to open the license dialog.
            TextView licenseView = contentLayout.addText(R.string.setup_license_message);
            licenseView.setTypeface(Typefaces.CONDENSED, Typeface.ITALIC);
            licenseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LicenseView.showAsDialog(getActivity());
                }
            });
        }
    }

    /**
     * Base for the pages. onCreateView fills in activity, resources, sp10 and a new ContentLayout
     * before calling createContent, so subclasses may use those fields only from createContent on.
     */
    public abstract static class ContentFragment extends Fragment {
        protected Activity activity;
        protected ContentLayout contentLayout;
        protected Resources res;
        /**
         * Pixel size of 10sp on this display, the unit for all padding and margins on the pages.
         */
        protected int sp10;

        protected OnUpdateListener onUpdateListener;

        /**
         * Pages whose layout relies on weighted spaces return false, because inside a ScrollView
         * the weights get no height to share.
         */
        protected boolean isScrollEnabled() {
            return true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            activity = getActivity();
            // A fragment the framework re-creates does not come through
            // SectionsPagerAdapter.getItem, so the activity's listener is taken here.
            onUpdateListener = ((SetupActivity) activity).onUpdateListener;
            res = activity.getResources();
            sp10 = LayoutUtil.spToPx(activity, 10);
            // A new layout is built each time the view is created, so the page's content is
            // rebuilt whenever the fragment's view is re-created.
            this.contentLayout = new ContentLayout(activity);

            createContent();

            View output;
            if (isScrollEnabled()) {
                ScrollView scrollView = new ScrollView(activity);
                output = scrollView;

                scrollView.addView(contentLayout);
            } else {
                output = contentLayout;
            }

            return output;
        }

        protected abstract void createContent();
    }

    /**
     * An inner class, not a static one, so it can read the activity's filterSources and
     * onUpdateListener.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment output;
            switch(position) {
                case 0:
                    output = new HelloFragment();
                    break;
                case 1:
                    FilterFragment filterFragment = new FilterFragment();
                    // Hands the fragment the activity's current list reference.
                    filterFragment.filterSources = filterSources;
                    output = filterFragment;
                    break;
                case 2:
                    output = new QuickTipsFragment();
                    break;
                case 3:
                    output = new StartFragment();
                    break;
                default:
                    output = new Fragment();
            }

            // The blank default Fragment has no listener field, hence the type check.
            if (output instanceof ContentFragment) {
                ((ContentFragment) output).onUpdateListener = onUpdateListener;
            }

            return output;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String output = null;
            final Locale locale = Locale.getDefault();

            switch (position) {
                case 0:
                    output = getString(R.string.setup_hello_tab_title).toUpperCase(locale);
                    break;
                case 1:
                    output = getString(R.string.setup_content_filter_tab_title).toUpperCase(locale);
                    break;
                case 2:
                    output = getString(R.string.setup_quick_tips_tab_title).toUpperCase(locale);
                    break;
                case 3:
                    output = getString(R.string.setup_start_tab_title).toUpperCase(locale);
                    break;
            }

            return output;
        }
    }

    /**
     * A vertical stack with sp10 padding that tracks nextSpacer, the top margin for the next item.
     * Content items use nextSpacer as their margin, when useSpacers is on, and then set it to
     * sp10. addExtraSpace raises it to twice sp10, and the two space views reset it to 0.
     */
    private static class ContentLayout extends LinearLayout {
        private final int sp10;
        /**
         * When false, every margin taken from nextSpacer is 0. The two title methods also test
         * this flag.
         */
        private boolean useSpacers = true;
        private int nextSpacer = 0;

        private ContentLayout(Context context) {
            super(context);

            sp10 = LayoutUtil.spToPx(context, 10);

            setPadding(sp10, sp10, sp10, sp10);

            setOrientation(VERTICAL);
        }

        /**
         * Adds no view and only raises the next item's margin. For example, with sp10 at 30px, the
         * next addText gets a 60px top margin instead of 30px.
         */
        private void addExtraSpace() {
            nextSpacer = sp10 * 2;
        }

        /**
         * Resets nextSpacer to 0 so the next item adds no margin on top of this fixed sp10 gap.
         */
        private void addSpace() {
            nextSpacer = 0;
            View addedView = new View(getContext());
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
            layoutParams.height = sp10;
            addedView.setLayoutParams(layoutParams);
            addView(addedView);
        }

        /**
         * The weight sets this space's share of the leftover height, measured against the other
         * expanding spaces on the same page.
         */
        private void addExpandingSpace(int weight) {
            nextSpacer = 0;
            View addedView = new View(getContext());
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, true, weight);
            addedView.setLayoutParams(layoutParams);
            addView(addedView);
        }

        private void addSupertitle(int textId) {
            TextView addedView = new TextView(getContext());
            addedView.setTypeface(Typefaces.THIN);
            addedView.setTextSize(40f);
            addedView.setText(textId);
            // Titles use a fixed margin of twice sp10 whenever any spacing is pending, not the
            // pending amount itself. For example, right after an expanding space nextSpacer is 0,
            // so no margin is added, while after a text item the margin is twice sp10.
            addedView.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers && nextSpacer != 0 ? (sp10 * 2) : 0));
            addView(addedView);
            nextSpacer = sp10;
        }

        private void addTitle(int textId) {
            TextView addedView = new TextView(getContext());
            addedView.setTypeface(Typefaces.LIGHT);
            addedView.setTextSize(25f);
            addedView.setText(textId);
            addedView.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers && nextSpacer != 0 ? (sp10 * 2) : 0));
            addView(addedView);
            nextSpacer = sp10;
        }

        private void addSubtitle(int textId) {
            addSubtitle(textId, 1);
        }

        private void addSubtitle(int textId, int indent) {
            TextView addedView = new TextView(getContext());
            addedView.setTypeface(Typefaces.LIGHT);
            addedView.setTextSize(20f);
            // The indent is counted in units of sp10; the one-argument form uses 1.
            addedView.setPadding(sp10 * indent, 0, 0, 0);
            addedView.setText(textId);
            addedView.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers ? nextSpacer : 0));
            addView(addedView);
            nextSpacer = sp10;
        }

        private TextView addText(int textId) {
            return addText(textId, 2);
        }

        private TextView addText(int textId, int lead) {
            TextView addedView = new TextView(getContext());
            addedView.setText(textId);
            addedView.setTextSize(15f);
            // The lead is counted in units of sp10; the one-argument form uses 2, so 20sp.
            addedView.setPadding(sp10 * lead, 0, 0, 0);
            addedView.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers ? nextSpacer : 0));
            addView(addedView);
            nextSpacer = sp10;
            return addedView;
        }

        private void addButton(int textId, OnClickListener onClickListener) {
            Button addedView = new Button(getContext());
            addedView.setText(textId);
            addedView.setOnClickListener(onClickListener);
            // Centred horizontally and given the pending margin, but it leaves nextSpacer as it
            // was.
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linearWithTopMargin(false, useSpacers ? nextSpacer : 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            addedView.setLayoutParams(layoutParams);
            addView(addedView);
        }

        private void addItemView(View view) {
            // Replaces any padding the caller set on the view with a left padding of twice sp10.
            view.setPadding(sp10 * 2, 0, 0, 0);
            view.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers ? nextSpacer : 0));
            addView(view);
            nextSpacer = sp10;
        }

        private void addItemView(View view, int gravity, boolean padding) {
            // The flag chooses a left padding of twice sp10 or none, and the gravity positions the
            // view across the stack's width; StartFragment uses this to centre its button.
            view.setPadding(padding ? (sp10 * 2) : 0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linearWithTopMargin(true, useSpacers ? nextSpacer : 0);
            layoutParams.gravity = gravity;
            view.setLayoutParams(layoutParams);
            addView(view);
            nextSpacer = sp10;
        }

        private void addTextWithIcon(int textId, int iconId) {
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(sp10 * 2, 0, 0, 0);
            layout.setLayoutParams(LayoutUtil.linearWithTopMargin(true, useSpacers ? nextSpacer : 0));

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(iconId);
            // A semi-transparent black background behind the icon.
            imageView.setBackgroundColor(0x8f000000);
            imageView.setPadding(sp10 / 2, sp10 / 3, sp10 / 2, sp10 / 3);
            layout.addView(imageView);

            TextView textView = new TextView(context);
            textView.setText(textId);
            textView.setTextSize(15f);
            // The text is padded away from the icon by twice sp10.
            textView.setPadding(sp10 * 2, 0, 0, 0);
            layout.addView(textView);

            addView(layout);

            nextSpacer = sp10;
        }

        /**
         * A checkbox centred horizontally that reports changes to the given listener; like
         * addButton, it leaves nextSpacer unchanged.
         */
        private void addCheckbox(int textId, boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            CheckBox addedView = new CheckBox(getContext());
            addedView.setText(textId);
            addedView.setChecked(checked);
            addedView.setOnCheckedChangeListener(onCheckedChangeListener);
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linearWithTopMargin(false, useSpacers ? nextSpacer : 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            addedView.setLayoutParams(layoutParams);
            addView(addedView);
        }
    }
}
