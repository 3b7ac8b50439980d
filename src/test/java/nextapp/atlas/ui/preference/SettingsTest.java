/*
 * Robolectric tests of the settings screen and how its results reach the browser. They cover
 * choosing a search provider and using it for typed words, the home URL dialog, stored values left
 * untouched when nothing changes, and the upgrade entry with and without Plus. They also check
 * that each entry opens its screen or dialog and that chosen filter lists are stored. Preferences
 * are tapped through clickPreference, which finds the settings list row holding the preference and
 * clicks it by position. Tests that start from the browser take the intent it started for result,
 * build settings from it, and hand the result back with receiveResult. Billing is reset after each
 * test.
 */
package nextapp.atlas.ui.preference;

import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import java.util.Arrays;
import java.util.Collections;
import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.atlas.iab.PaidBilling;
import nextapp.atlas.testing.AppTesting;
import nextapp.atlas.ui.ClearDataDialog;
import nextapp.atlas.ui.CookieClearDialog;
import nextapp.atlas.ui.MainBrowserActivity;
import nextapp.atlas.ui.filter.FilterSelectDialog;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void resetBilling() throws ReflectiveOperationException {
        PaidBilling.reset();
    }

    @Test
    public void searchProviderChosenInSettingsIsUsedForTypedWords() {
        AppTesting.completeSetup();
        // Typed words would fetch the provider's suggestions from its own host, off this machine.
        AppTesting.preferences().edit().putBoolean("searchSuggestions", false).commit();
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        // The menu starts settings for a result; the captured intent is used to build the real
        // activity so the result can be handed back later.
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

        // The provider dialog holds a Spinner, and the entry whose text equals Bing's name string
        // is selected.
        clickPreference(settings, "searchProvider");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class).get(0);
        String bing = settings.getString(R.string.search_provider_name_bing);
        // Every matching entry is selected in turn, so if names repeated the last one would win.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (bing.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Back finishes with RESULT_ID_SETTINGS_UPDATE because a setting changed; compare the test
        // with no change, which gets RESULT_CANCELED.
        settings.onBackPressed();
        assertEquals(Atlas.RESULT_ID_SETTINGS_UPDATE, shadowOf(settings).getResultCode());
        // Delivers the settings result to the browser as the system would, so the new provider is
        // in place before the search.
        shadowOf(browser).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();

        // Typed words go to the chosen provider, so the loaded URL starts with Bing's query form
        // and the first word.
        AppTesting.enterLocation(browser, "red apples");
        String loaded = shadowOf(AppTesting.webViews(browser).get(0)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://www.bing.com?q=red"));
    }

    @Test
    public void homeUrlTypedInTheDialogIsStoredAndReportedAsText() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A one-element array lets the lambda keep the value the listener was given.
        Object[] reported = new Object[1];
        settings.findPreference("homeUrl").setOnPreferenceChangeListener((preference, newValue) -> {
            reported[0] = newValue;
            return true;
        });

        clickPreference(settings, "homeUrl");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText entry = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        EditorInfo keyboard = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the field's input type, whose class
        // part must be TYPE_CLASS_TEXT.
        entry.onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        entry.setText("https://example.org/start");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The listener gets the typed String, and Settings reads the same URL back.
        assertEquals("https://example.org/start", reported[0]);
        assertEquals("https://example.org/start", new Settings(settings).getHomeUrl());
    }

    @Test
    public void openingWithNothingStoredKeepsSettingsDefaultsAndReportsNoChange() {
        // Settings on the application context, described before and after the activity opens, so
        // any change to a stored value would show.
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        String before = describe(settings);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Nothing was changed, so back reports RESULT_CANCELED.
        activity.onBackPressed();

        assertEquals(before, describe(settings));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void upgradeEntryWithoutPlusOpensThePlusPage() {
        AppTesting.completeSetup();
        MainBrowserActivity browser = AppTesting.startBrowser(null).get();
        shadowOf(browser).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // Without Plus the window limit entry is disabled.
        assertFalse(settings.findPreference("windowLimit").isEnabled());

        // Tapping upgrade finishes settings with RESULT_ID_OPEN_UPGRADE; once the browser gets
        // that result it loads atlas:plus.
        clickPreference(settings, "upgrade");
        assertTrue(settings.isFinishing());
        assertEquals(Atlas.RESULT_ID_OPEN_UPGRADE, shadowOf(settings).getResultCode());
        shadowOf(browser).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();

        assertEquals("atlas:plus", shadowOf(AppTesting.webViews(browser).get(0)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = {PaidBilling.Store.class, PaidBilling.StoreKey.class}, instrumentedPackages = "nextapp.atlas.iab")
    public void withPlusTheUpgradeEntryIsGoneAndTheWindowLimitCanBeSet() {
        AppTesting.completeSetup();
        AppTesting.startBrowser(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // With Plus the upgrade entry is removed rather than disabled, and the window limit entry
        // is enabled.
        assertNull(settings.findPreference("upgrade"));
        assertTrue(settings.findPreference("windowLimit").isEnabled());
    }

    @Test
    public void entriesOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each key paired with the activity class name it should start; of these, only setup is
        // started with EXTRA_ENABLE_EARLY_EXIT set to true.
        String[][] entries = {
                {"about", Atlas.ACTIVITY_ABOUT},
                {"bookmarkImport", Atlas.ACTIVITY_BOOKMARK_IMPORT},
                {"cookieViewer", Atlas.ACTIVITY_COOKIE_VIEWER},
                {"geolocationSettings", Atlas.ACTIVITY_GEOLOCATION_SETTINGS},
                {"log", "nextapp.atlas.ui.LogActivity"},
                {"setup", Atlas.ACTIVITY_SETUP}};
        for (String[] entry : entries) {
            clickPreference(settings, entry[0]);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            // The key serves as the message, so a failure names the entry.
            assertEquals(entry[0], entry[1], intent.getComponent().getClassName());
            assertEquals(entry[0], entry[0].equals("setup"), intent.getBooleanExtra(Atlas.EXTRA_ENABLE_EARLY_EXIT, false));
        }

        // These two entries open dialogs of their own classes instead of starting activities.
        clickPreference(settings, "clearData");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ClearDataDialog);
        clickPreference(settings, "clearCookies");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof CookieClearDialog);
    }

    @Test
    public void filterListsChosenInTheDialogAreStored() {
        AppTesting.completeSetup();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        clickPreference(activity, "contentFilterSources");
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof FilterSelectDialog);
        // Clicking the first Switch in the filter dialog picks the first default filter list, and
        // confirming stores it.
        find(dialog.getWindow().getDecorView(), Switch.class).get(0).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.onBackPressed();

        Settings settings = new Settings(activity);
        // The one stored source is the URL string of the first DefaultFilter, taken from its urlId
        // resource, and filtering is turned on.
        String first = activity.getString(DefaultFilter.values()[0].urlId);
        assertEquals(Collections.singletonList(first), settings.getFilterSources());
        assertTrue(settings.isFilterEnabled());
        assertEquals(Atlas.RESULT_ID_SETTINGS_UPDATE, shadowOf(activity).getResultCode());
    }

    /** Clicks the entry of the settings list that shows the preference, as a tap does. */
    private static void clickPreference(SettingsActivity activity, String key) {
        // Idling first lets pending list updates settle before the adapter is searched.
        idle();
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity: the adapter item must be the very Preference that
            // findPreference returns.
            if (adapter.getItem(i) == preference) {
                // A null view is passed; the click reaches the list's item listener with the row's
                // position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // No row holds the preference, so the test fails with the key in the message.
        fail("No entry " + key);
    }

    private static String describe(Settings s) {
        // Joins these settings' values, including all four combinations of the user-agent flags,
        // into one string so that two snapshots compare in a single assertEquals.
        return Arrays.asList(s.getHomeUrl(), s.getSearchProviderId(), s.getLocationBarSearchMode(), s.getExitMode(),
                s.getHistoryExpiration(), s.getPrivateBrowserShutdownTimeout(), s.getWindowLimit(),
                s.getJavaScriptFilterMode(), s.getUserAgent(false, false), s.getUserAgent(true, false),
                s.getUserAgent(false, true), s.getUserAgent(true, true), s.isActionBarHideEnabled(),
                s.isActionBarControlPanelOptionEnabled(), s.isActionBarWindowCountIndicatorEnabled(),
                s.isExternalAppSupportEnabled(), s.isFilterWaitEnabled(), s.isLocationBarKeyboardSuggestionsEnabled(),
                s.isPlusBookmarkVisible(), s.isTextZoomPinchGestureEnabled(), s.isSearchSuggestionsEnabled()).toString();
    }
}
