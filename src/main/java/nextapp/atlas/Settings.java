/*
 * Wraps the app's shared preferences file behind typed getters and setters; the file is named
 * after the package with a "_preferences" suffix and opened in multi-process mode. Many values are
 * stored as strings and parsed into ints or enum constants, and a missing or unparsable value
 * falls back to a fixed default. Each setter that edits preferences also stamps KEY_LAST_UPDATE
 * with the current time before committing. Filter source lists are stored as newline-joined
 * strings through fromStringCollection and toStringCollection. The private-browsing flag lives in
 * a separate file under the app's State directory.
 */
package nextapp.atlas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.maui.device.FileFetch;

public class Settings {

    /**
     * getExitMode matches each constant's id against the integer parsed from the "exitMode" string
     * preference.
     */
    public enum ExitMode {
        DISABLED(0),
        FINISH(1),
        TERMINATE(2),
        DIALOG(3);

        private final int id;

        ExitMode(int id) {
            this.id = id;
        }
    }

    public enum JavaScriptFilterMode {
        NEVER("never"),
        FILTER("filter"),
        ALWAYS("always");

        private final String id;

        /**
         * Returns null for an unknown or null id, because no constant's id equals null;
         * getJavaScriptFilterMode turns that null into FILTER.
         */
        public static JavaScriptFilterMode forId(String id) {
            for (JavaScriptFilterMode mode : JavaScriptFilterMode.values()) {
                if (mode.id.equals(id)) {
                    return mode;
                }
            }
            return null;
        }

        JavaScriptFilterMode(String id) {
            this.id = id;
        }
    }

    static final String KEY_LAST_UPDATE = "_lastUpdate";

    /**
     * The back-behavior close and exit getters below return BACK_BEHAVIOR_DOUBLE regardless of
     * preferences.
     */
    public final static int BACK_BEHAVIOR_IGNORED = 0;
    public final static int BACK_BEHAVIOR_SINGLE = 1;
    public final static int BACK_BEHAVIOR_DOUBLE = 2;

    static final String KEY_TEST_FULL = "testFull";

    /**
     * The code is the value stored in the user agent preferences and the key in userAgentMap;
     * DEFAULT has a null fixedAgentString, while every other constant carries a full agent string.
     */
    public static enum UserAgent {
        DEFAULT("default", null),
        MOBILE_IPAD("ipad", "Mozilla/5.0 (iPad; CPU OS 9_2_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13D15 Safari/601.1"),
        MOBILE_IPHONE("iphone", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_2 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13C75 Safari/601.1"),
        DESKTOP_OSX_CHROME("osx_chrome", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/601.4.4 (KHTML, like Gecko) Version/9.0.3 Safari/601.4.4"),
        DESKTOP_WINDOWS_FIREFOX("windows_firefox", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0"),
        DESKTOP_WINDOWS_CHROME("windows_chrome", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");

        public final String fixedAgentString;

        private final String code;

        UserAgent(String code, String fixedAgentString) {
            this.code = code;
            this.fixedAgentString = fixedAgentString;
        }
    }

    private static final Map<String, UserAgent> userAgentMap;

    static {
        // Built once from every constant's code and wrapped as unmodifiable, so getUserAgent gets
        // a constant-time lookup.
        Map<String, UserAgent> m = new HashMap<String, UserAgent>();
        for (UserAgent uac: UserAgent.values()) {
            m.put(uac.code, uac);
        }
        userAgentMap = Collections.unmodifiableMap(m);
    }

    /**
     * Joins elements with newlines, e.g. ["a", "b"] gives "a\nb". A leading empty element adds no
     * separator, so ["", "x"] gives "x". Returns null for a null collection, and also when the
     * joined text is empty, such as a collection of only empty strings.
     */
    public static String fromStringCollection(Collection<String> sc) {
        if (sc == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : sc) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(s);
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Reverses fromStringCollection by splitting on newlines; a null string gives an immutable
     * empty set, and an element that itself contained a newline comes back as several elements.
     */
    public static Collection<String> toStringCollection(String s) {
        Collection<String> output;
        if (s == null) {
            return Collections.emptySet();
        }
        String[] array = s.split("\n");
        output = new ArrayList<String>(array.length);
        for (String comp : array) {
            output.add(comp);
        }
        return output;
    }

    private final Context context;
    private final SharedPreferences preferences;

    public Settings(Context context) {
        this.context = context;
        // The file name matches the platform's default preferences file for the package.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public ExitMode getExitMode() {
        // Stored as a string: "2" maps to TERMINATE, while a missing value, "7" or "abc" all fall
        // through to FINISH.
        String v = preferences.getString("exitMode", null);
        if (v != null) {
            try {
                int id = Integer.parseInt(v);
                for (ExitMode value : ExitMode.values()) {
                    if (value.id == id) {
                        return value;
                    }
                }
            } catch (NumberFormatException nfe) {
              //Ignored
            }
        }
        return ExitMode.FINISH;
    }

    public int getBackBehaviorClose() {
        return BACK_BEHAVIOR_DOUBLE;
    }

    public int getBackBehaviorExit() {
        return BACK_BEHAVIOR_DOUBLE;
    }

    public int getHistoryExpiration() {
        int days = 30;
        try {
            // 30 is kept both when the key is absent and when the stored text is not an integer.
            days = Integer.parseInt(preferences.getString("historyExpiration", "30"));
        } catch (NumberFormatException nfe) {
           //Ignored
        }
        return days;
    }

    /**
     * Zero means no cached filter update is recorded; setFilterSources removes this key and
     * setCachedFilterUpdate sets it.
     */
    public long getFilterCacheUpdateTime() {
        return preferences.getLong("filterCacheUpdateTime", 0L);
    }

    public Collection<String> getFilterCacheSources() {
        String s = preferences.getString("filterCacheSources", null);
        return toStringCollection(s);
    }

    public Collection<String> getFilterSources() {
        String s = preferences.getString("filterSources", null);
        return toStringCollection(s);
    }

    @SuppressLint("DefaultLocale")
    public String getHomeUrl() {
        String s = preferences.getString("homeUrl", null);
        if (s == null) {
            s = "atlas:bookmarks";
        } else {
            s = s.trim();
            String scheme = s.toLowerCase();
            if (!scheme.startsWith("about:") &&
                    !scheme.startsWith("atlas:") &&
                    !scheme.startsWith("http:") &&
                    !scheme.startsWith("https:")) {
                s = "http://" + s;
            }
        }
        return s;
    }

    public JavaScriptFilterMode getJavaScriptFilterMode() {
        // A missing value and an unrecognised value both give FILTER.
        String s = preferences.getString("jsFilter", null);
        if (s == null) {
            return JavaScriptFilterMode.FILTER;
        }
        JavaScriptFilterMode jsfm = JavaScriptFilterMode.forId(s);
        if (jsfm == null) {
            jsfm = JavaScriptFilterMode.FILTER;
        }
        return jsfm;
    }

    public long getLastUpdate() {
        return preferences.getLong(KEY_LAST_UPDATE, 0L);
    }

    public LocationBarSearchMode getLocationBarSearchMode() {
        // Constants are matched by their value field, and a string that matches none falls back to
        // AUTO, the same as the default.
        String s = preferences.getString("locationBarSearchMode", LocationBarSearchMode.AUTO.value);
        if (s != null) {
            for (LocationBarSearchMode mode : LocationBarSearchMode.values()) {
                if (mode.value.equals(s)) {
                    return mode;
                }
            }
        }
        return LocationBarSearchMode.AUTO;
    }

    public int getPrivateBrowserShutdownTimeout() {
        // 300 is used when the key is unset or its text is not an integer.
        int timeout = 300;
        String s = preferences.getString("privateBrowsingShutdownTimeout", null);
        if (s != null) {
            try {
                timeout = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                //Ignored
            }
        }
        return timeout;
    }

    public UserAgent getUserAgent(boolean desktop, boolean privateBrowser) {
        // In private browsing, the private key for desktop or mobile is read first, and the
        // regular key is used when it is unset. For example, private desktop with only
        // "userAgentDesktop" set to "ipad" yields MOBILE_IPAD, and an unknown code yields DEFAULT.
        String s = null;
        if (privateBrowser) {
            String key = desktop ? "userAgentPrivateDesktop" : "userAgentPrivateMobile";
            s = preferences.getString(key, null);
        }
        if (s == null) {
            String key = desktop ? "userAgentDesktop" : "userAgentMobile";
            s = preferences.getString(key, null);
        }
        UserAgent ua;
        if (s == null) {
            ua = UserAgent.DEFAULT;
        } else {
            ua = userAgentMap.get(s);
            if (ua == null) {
                ua = UserAgent.DEFAULT;
            }
        }
        return ua;
    }

    public String getSearchProviderId() {
        // Defaults to "google" when unset.
        return preferences.getString("searchProvider", "google");
    }

    public int getWindowLimit() {
        String s = preferences.getString("windowLimit", null);
        // 32 is used when the key is unset or its text is not an integer.
        int windowLimit = 32;
        if (s != null) {
            try {
                windowLimit = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                //Ignored
            }
        }
        return windowLimit;
    }

    public boolean isActionBarHideEnabled() {
        return preferences.getBoolean("actionBarHide", true);
    }

    public boolean isActionBarControlPanelOptionEnabled() {
        return preferences.getBoolean("actionBarControlPanelOption", true);
    }

    public boolean isActionBarWindowCountIndicatorEnabled() {
        return preferences.getBoolean("actionBarWindowCountIndicator", true);
    }

    public boolean isExternalAppSupportEnabled() {
        // Defaults to true when the key is unset.
        if(preferences.getBoolean("externalAppSupport", true)){
            return true;
        }
        return false;
    }

    public boolean isFilterEnabled() {
        // Defaults to true when unset; setFilterSources rewrites this flag from whether any
        // sources remain.
        if (preferences.getBoolean("filter", true)) {
            return true;
        }
        return false;
    }

    public boolean isFilterWaitEnabled() {
        return preferences.getBoolean("filterWait", true);
    }

    public boolean isFullscreenEnabled() {
        return preferences.getBoolean("fullscreen", false);
    }

    public boolean isInitialSetupComplete() {
        return preferences.getBoolean("initialSetupComplete", false);
    }

    public boolean isLocationBarKeyboardSuggestionsEnabled() {
        return preferences.getBoolean("locationBarKeyboardSuggestions", false);
    }

    public boolean isPlusBookmarkVisible() {
        return preferences.getBoolean("plusBookmarkVisible", true);
    }

    public boolean isPlusWelcomeComplete() {
        return preferences.getBoolean("plusWelcomeComplete", false);
    }

    public boolean isPrivateBrowserActive() {
        // The flag is a file rather than a preference, and counts as active only when its first
        // line is exactly "1", as written by setPrivateBrowserActive.
        File f = new File(context.getDir("State", Context.MODE_PRIVATE), "private_browser");
        String flag = FileFetch.firstLine(f);
        return "1".equals(flag);
    }

    public boolean isTextZoomPinchGestureEnabled() {
        return preferences.getBoolean("textZoomPinchGesture", true);
    }

    public boolean isSearchSuggestionsEnabled() {
        return preferences.getBoolean("searchSuggestions", true);
    }

    public boolean isSiteSpecificSettingsEnabled() {
        return preferences.getBoolean("siteSpecificSettings", false);
    }

    public void setFilterSources(Collection<String> sc) {
        // A null or all-empty collection stores null and turns the filter flag off. The cached
        // sources and their timestamp are removed, so a cache built from the old list is not kept
        // against the new one.
        String s = fromStringCollection(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("filterSources", s);
        editor.putBoolean("filter", s != null);
        editor.remove("filterCacheSources");
        editor.remove("filterCacheUpdateTime");
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }

    public void setCachedFilterUpdate(Collection<String> sc) {
        String s = fromStringCollection(sc);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("filterCacheSources", s);
        // Each currentTimeMillis call is separate, so this time and KEY_LAST_UPDATE can differ by
        // a few milliseconds.
        editor.putLong("filterCacheUpdateTime", System.currentTimeMillis());
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
    }

    public void setFullscreenEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("fullscreen", enabled);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Only ever sets the flag to true; no method here clears it.
     */
    public void setInitialSetupComplete() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("initialSetupComplete", true);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
    }

    public void setPlusWelcomeComplete() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("plusWelcomeComplete", true);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
    }

    public void setPrivateBrowserActive(boolean active) {
        try {
            File f = new File(context.getDir("State", Context.MODE_PRIVATE), "private_browser");
            // Writes "1" or "0"; an IOException is logged and not rethrown, so callers get no
            // failure signal.
            FileFetch.writeFile(f, active ? "1" : "0");
        } catch (IOException ioe) {
            Log.e("nextapp.atlas", "Failed to store state flag.", ioe);
        }
    }

    public void setSiteSpecificSettingsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("siteSpecificSettings", enabled);
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
        editor.commit();
    }
}
