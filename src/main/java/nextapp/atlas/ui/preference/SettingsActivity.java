package nextapp.atlas.ui.preference;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.Collection;

import nextapp.atlas.AppSettings;
import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.ui.ClearDataDialog;
import nextapp.atlas.ui.CookieClearDialog;
import nextapp.atlas.ui.filter.FilterSelectDialog;

/**
 * Settings screen, editing the default shared preferences that Settings reads. Any change while it
 * is open makes the result RESULT_ID_SETTINGS_UPDATE; the upgrade entry returns
 * RESULT_ID_OPEN_UPGRADE instead.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Also sees what Settings, the filter dialog and setup write, since they use the same
     * preferences file.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            setResult(Atlas.RESULT_ID_SETTINGS_UPDATE);
        }
    };

    private final Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("upgrade".equals(key)) {
                setResult(Atlas.RESULT_ID_OPEN_UPGRADE);
                finish();
            } else if ("contentFilterSources".equals(key)) {
                doFilterSelect();
            } else if ("clearData".equals(key)) {
                new ClearDataDialog(SettingsActivity.this).show();
            } else if ("clearCookies".equals(key)) {
                new CookieClearDialog(SettingsActivity.this).show();
            } else if ("cookieViewer".equals(key)) {
                openActivity(Atlas.ACTIVITY_COOKIE_VIEWER, false);
            } else if ("geolocationSettings".equals(key)) {
                openActivity(Atlas.ACTIVITY_GEOLOCATION_SETTINGS, false);
            } else if ("bookmarkImport".equals(key)) {
                openActivity(Atlas.ACTIVITY_BOOKMARK_IMPORT, false);
            } else if ("setup".equals(key)) {
                openActivity(Atlas.ACTIVITY_SETUP, true);
            } else if ("log".equals(key)) {
                // Atlas names no constant for the log viewer.
                openActivity("nextapp.atlas.ui.LogActivity", false);
            } else if ("about".equals(key)) {
                openActivity(Atlas.ACTIVITY_ABOUT, false);
            } else {
                return false;
            }
            return true;
        }
    };

    private void doFilterSelect() {
        final Settings settings = new Settings(this);
        FilterSelectDialog dialog = new FilterSelectDialog(this);
        dialog.setFilterSources(settings.getFilterSources());
        dialog.setOnUpdateListener(new FilterSelectDialog.OnUpdateListener() {
            @Override
            public void onUpdate(Collection<String> sources) {
                // An empty selection turns the filter off.
                settings.setFilterSources(sources);
            }
        });
        dialog.show();
    }

    private void openActivity(String className, boolean earlyExit) {
        Intent intent = new Intent();
        intent.setClassName(this, className);
        if (earlyExit) {
            intent.putExtra(Atlas.EXTRA_ENABLE_EARLY_EXIT, true);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app theme has no action bar; this screen uses a plain framework one for its title.
        setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflating writes the XML defaults of unset keys; that happens before the listener is
        // registered, so it does not count as a change.
        addPreferencesFromResource(R.xml.preferences);

        String[] keys = { "upgrade", "contentFilterSources", "clearData", "clearCookies", "cookieViewer",
                "geolocationSettings", "bookmarkImport", "setup", "log", "about" };
        for (String key : keys) {
            findPreference(key).setOnPreferenceClickListener(clickListener);
        }

        // The browser uses the window limit only with Plus (a fixed 4 otherwise); the upgrade
        // entry is shown only without it.
        boolean plusEnabled = AppSettings.getModuleStatePlus(this).available;
        findPreference("windowLimit").setEnabled(plusEnabled);
        if (plusEnabled) {
            getPreferenceScreen().removePreference(findPreference("upgrade"));
        }

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
