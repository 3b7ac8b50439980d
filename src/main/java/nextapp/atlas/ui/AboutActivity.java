/*
 * Shows the about screen as three swipeable tabs: install and license details, third-party
 * libraries, and the license text. onCreate binds a SectionsPagerAdapter to the ViewPager and
 * links the TabLayout to it, and the adapter creates one fragment per position on demand. Each
 * fragment builds its content in code, as a ScrollView around a padded InfoTable or LicenseView,
 * rather than from a layout file. The toolbar's up arrow, enabled in setupActionBar, closes the
 * activity.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import nextapp.atlas.AppSettings;
import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.widget.InfoTable;

/**
 * Activity for the 'about' screen.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Base class for each page.
     */
    public abstract static class AbstractFragment extends Fragment {
        /**
         * Captured in onCreate; the fragments below call getActivity() again in onCreateView
         * instead of reading this field.
         */
        protected FragmentActivity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = getActivity();
        }
    }

    public static class InfoFragment extends AbstractFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            
            // 10 sp converted to pixels, used as padding on all four sides.
            int margin = LayoutUtil.spToPx(activity, 10);
            // Treated as a millisecond timestamp: it is formatted as a date and shown as the trial
            // expiry only when positive.
            long fullFinish = AppSettings.getFullFinish(activity);

            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = null;
            try {
            // If the lookup fails, packageInfo stays null and the three install rows are skipped,
            // but the rest of the table is still built.
            packageInfo = pm.getPackageInfo(activity.getApplication().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
              Log.e("nextapp.atlas", "Unexpected error, can't retrieve package information for own package.", ex);
            }

            ScrollView scrollView = new ScrollView(activity);
            InfoTable infoTable = new InfoTable(activity);
            infoTable.setPadding(margin, margin, margin, margin);
            infoTable.setColumnWeighting(20, 30);
            infoTable.setBackgroundLight(true);
            scrollView.addView(infoTable);
        
            infoTable.addHeading(R.string.about_header_install);
            if (packageInfo != null) {
                infoTable.addTextItem(R.string.about_prompt_version, packageInfo.versionName);
                infoTable.addTextItem(R.string.about_prompt_version_id, String.valueOf(packageInfo.versionCode));
                // lastUpdateTime is formatted twice, with the locale's medium date format and its
                // time format, and the two are joined by a space.
                infoTable.addTextItem(R.string.about_prompt_install_date, DateFormat.getMediumDateFormat(activity).format(packageInfo.lastUpdateTime)
                        + " " + DateFormat.getTimeFormat(activity).format(packageInfo.lastUpdateTime));
            }
            AppSettings.ModuleState plusState = AppSettings.getModuleStatePlus(activity);
            int modeId;
            // INSTALLED maps to the paid label, INSTALLED_TRIAL to the beta label, and every other
            // state falls to the free label.
            switch (plusState) {
                case INSTALLED: {
                    modeId = R.string.about_value_mode_paid;
                    break;
                }
                case INSTALLED_TRIAL: {
                    modeId = R.string.about_value_mode_beta;
                    break;
                }
                default: {
                    modeId = R.string.about_value_mode_free;
                    break;
                }
            }

            infoTable.addTextItem(R.string.about_prompt_mode, modeId);
            // Display the license type if a key is present or the paid version is installed.
            AppSettings.PlusKeyType plusKeyType = AppSettings.getPlusKeyType();
            // The license row is added when a key type exists or the full module is installed;
            // either condition alone is enough.
            if (plusKeyType != null || plusState == AppSettings.ModuleState.INSTALLED) {
                infoTable.addTextItem(R.string.about_prompt_license_type, String.valueOf(plusKeyType));
            }
            // Both conditions are needed: a positive end time does not show the expiry unless the
            // module is in trial state.
            if (fullFinish > 0L && plusState == AppSettings.ModuleState.INSTALLED_TRIAL) {
                String dateText = DateFormat.getMediumDateFormat(activity).format(fullFinish) + " "
                        + DateFormat.getTimeFormat(activity).format(fullFinish);
                infoTable.addTextItem(R.string.about_prompt_expiration, getString(R.string.about_value_format_expiration, dateText));
            }
            infoTable.addTextItem(R.string.about_copyright);            

            return scrollView;
        }
    }
    
    public static class LibraryFragment extends AbstractFragment {

        /**
         * A non-static inner class, so startActivity in its click handler resolves to the
         * enclosing fragment's method. As a LinearLayout with the default horizontal orientation,
         * it places a small label to the left of the content text.
         */
        private class ItemLabel extends LinearLayout {
            
            public ItemLabel(Context context, int label, final String content, boolean uri) {
                super(context);
                int margin = LayoutUtil.spToPx(context, 10);
                
                TextView labelText = new TextView(context);
                LinearLayout.LayoutParams labelTextLayout = LayoutUtil.linear(false, false);
                // Half the margin on the right separates the label from its value.
                labelTextLayout.setMargins(0, 0, margin / 2, 0);
                labelText.setLayoutParams(labelTextLayout);
                labelText.setText(label);
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                addView(labelText);
                
                TextView contentText = new TextView(context);
                contentText.setText(content);

                // Link rows are coloured and, when tapped, open the content string as a URI
                // through an ACTION_VIEW intent; content is final so the listener can capture it.
                if (uri) {
                    contentText.setTextColor(context.getResources().getColor(R.color.text_link));
                    contentText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                            startActivity(intent);
                        }
                    });
                }
                
                addView(contentText);
            }
        }
        
        /**
         * Adds a subheading, then one row each for site, developer, license and purpose. license
         * is a string resource resolved here, and the download row is appended only when
         * downloadSite is non-null.
         */
        private void addLibrary(InfoTable infoTable, String name, String developer, String site, int license, String purpose, String downloadSite) {
            FragmentActivity activity = getActivity();
            
            infoTable.addSubheading(name);
            // The first argument is null because each ItemLabel carries its own label text.
            infoTable.addItem((View) null, new ItemLabel(activity, R.string.about_prompt_site, site, true));
            infoTable.addItem((View) null, new ItemLabel(activity, R.string.about_prompt_developer, developer, false));
            infoTable.addItem((View) null, new ItemLabel(activity, R.string.about_prompt_license, getString(license), false));
            infoTable.addItem((View) null, new ItemLabel(activity, R.string.about_prompt_purpose, purpose, false));
            if (downloadSite != null) {
                infoTable.addItem((View) null, new ItemLabel(activity, R.string.about_prompt_download, downloadSite, true));
            }
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            FragmentActivity activity = getActivity();
            
            int margin = LayoutUtil.spToPx(activity, 10);

            ScrollView scrollView = new ScrollView(activity);
            InfoTable infoTable = new InfoTable(activity);
            infoTable.setPadding(margin, margin, margin, margin);
            infoTable.setBackgroundLight(true);
            scrollView.addView(infoTable);
            
            infoTable.addHeading(R.string.about_header_libraries);
            infoTable.addTextItem(getString(R.string.about_libraries_description));
            
            // Every entry below passes null as downloadSite, so no download rows appear.
            addLibrary(infoTable, "Aho Corasick Implementation", "Alex Rivera",
                    "https://aho-corasick.example/java/", R.string.about_license_bsd, "Aho Corasick Data Structure", null);
            addLibrary(infoTable, "Android Platform", "Open Handset Alliance / Google, Inc.",
                    "http://android.com", R.string.about_license_apache, "Mobile Platform", null);
            addLibrary(infoTable, "Android Split Pane Layout", "Sam Taylor", 
                    "https://split-pane-layout.example/", R.string.about_license_apache, "UI Widget", null);
            addLibrary(infoTable, "Easylist", "The EasyList authors",
                    "https://easylist.adblockplus.org/", R.string.about_license_ccsa_gpl, "Default content and privacy protection filters.  NOTE: not distributed directly within Atlas.", null);
            addLibrary(infoTable, "JSoup", "Chris Morgan",
                    "http://jsoup.org/", R.string.about_license_mit, "HTML Parser", null);
            
            return scrollView;
        }
    }

    public static class LicenseFragment extends AbstractFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            int margin = LayoutUtil.spToPx(activity, 10);

            ScrollView scrollView = new ScrollView(activity);
            // The LicenseView gets the padding, while the ScrollView lets long license text
            // scroll.
            LicenseView licenseView = new LicenseView(getActivity());
            licenseView.setPadding(margin, margin, margin, margin);
            scrollView.addView(licenseView);
            return scrollView;
        }
    }

    /**
     * Non-static, so getString in getPageTitle resolves against the activity. getItem, getCount
     * and getPageTitle must agree on the same three positions when a tab is added or removed.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new InfoFragment();
                case 1:
                    return new LibraryFragment();
                case 2:
                    return new LicenseFragment();
            }
            // Positions outside 0 to 2 get an empty Fragment; getCount keeps the pager from asking
            // for them.
            return new Fragment();
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale locale = Locale.getDefault();
            String title = null;
            switch (position) {
                case 0:
                    // Titles are upper-cased using the default locale, so case rules follow the
                    // user's language.
                    title = getString(R.string.about_tab_info).toUpperCase(locale);
                    break;
                case 1:
                    title = getString(R.string.about_tab_library).toUpperCase(locale);
                    break;
                case 2:
                    title = getString(R.string.about_tab_license).toUpperCase(locale);
                    break;
            }
            // Null for any position other than 0, 1 or 2.
            return title;
        }
    }

    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the toolbar, container and tabs ids looked up below.
        setContentView(R.layout.activity_page_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Runs after setSupportActionBar so the toolbar is the action bar being configured.
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home and simply finishes the activity,
            // returning to whatever screen launched it.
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
    
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Guarded because getSupportActionBar can return null.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
